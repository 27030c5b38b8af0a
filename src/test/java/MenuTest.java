/*
 * Drives the main menu's settings, play, gallery, help and key-sequence paths on one game shared
 * by the class. Results are checked through static fields, private fields read by reflection and a
 * repainted snapshot.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Each test starts and ends on the main menu. */
public class MenuTest {
    private static GameCore core;

    @BeforeClass
    public static void startGame() throws Exception {
        core = GameHost.startAtMainMenu();
    }

    @Test
    public void settingsTurnSoundOffAndOnAndResetProgress() throws Exception {
        GameHost.choose(3);
        GameHost.waitScreen(3);
        int volume = ImageLoader.getVolume();
        // Sets the selection directly to item 4. Right turns the volume to 0, and a second right
        // restores the old volume, or 3 if it started at 0.
        GameHost.menu().selectedIndex = 4;
        GameHost.press(GameHost.RIGHT);
        assertEquals(0, ImageLoader.getVolume());
        GameHost.press(GameHost.RIGHT);
        assertEquals(volume == 0 ? 3 : volume, ImageLoader.getVolume());
        RideGameScreen.instance.trackScores[5] = 12000;
        // Item 5 clears the seeded score at once. The test then waits for the dirty flag to drop
        // and checks that the save record exists while the settings screen stays up.
        GameHost.choose(5);
        assertEquals(0, RideGameScreen.instance.trackScores[5]);
        // the reset is saved with the progress on the next frame
        GameHost.waitFor(() -> !RideGameScreen.instance.dirty, 2000);
        assertNotNull(ImageLoader.loadRecord("ridesave"));
        assertEquals(3, GameHost.screen());
        GameHost.toMainMenu();
    }

    @Test
    public void worldsAndBikesBeyondProgressStayLocked() throws Exception {
        RideGameScreen.instance.tutorialDone = true;
        GameHost.choose(1);
        GameHost.waitScreen(12);
        GameHost.choose(2);
        GameHost.waitScreen(13);
        assertEquals(0, RideGameScreen.gameMode);
        // Item 1 on screen 13 does not open. The screen stays and a dialog animates until fire
        // closes it, after which item 0 opens screen 15 for the first world.
        GameHost.choose(1);
        Thread.sleep(300);
        assertEquals(13, GameHost.screen());
        assertTrue(GameHost.screens().isDialogAnimating());
        GameHost.press(GameHost.FIRE);
        assertFalse(GameHost.screens().isDialogAnimating());
        GameHost.menu().selectedIndex = 0;
        GameHost.press(GameHost.FIRE);
        GameHost.waitScreen(15);
        assertEquals(0, RideGameScreen.instance.worldIndex);
        // the cross bike needs a career award
        GameHost.press(GameHost.RIGHT);
        // Right leaves the mode at 0, and fire there shows a message on screen 15 that a second
        // fire closes. Left then selects mode 1, which fire takes to map 36.
        assertEquals(0, RideGameScreen.mode);
        GameHost.press(GameHost.FIRE);
        Thread.sleep(300);
        assertEquals(15, GameHost.screen());
        GameHost.press(GameHost.FIRE);
        GameHost.press(GameHost.LEFT);
        assertEquals(1, RideGameScreen.mode);
        GameHost.press(GameHost.FIRE);
        GameHost.waitScreen(36);
        GameHost.toMainMenu();
    }

    @Test
    public void theGalleryPagesThroughTheAwards() throws Exception {
        GameHost.choose(7);
        GameHost.waitScreen(16);
        // The private rowIndex starts at 0 and right moves it to 1. Two lefts go back to 0 and
        // then wrap to 20.
        assertEquals(0, GameHost.field(GameHost.screens(), "rowIndex"));
        GameHost.press(GameHost.RIGHT);
        assertEquals(1, GameHost.field(GameHost.screens(), "rowIndex"));
        GameHost.press(GameHost.LEFT);
        GameHost.press(GameHost.LEFT);
        assertEquals(20, GameHost.field(GameHost.screens(), "rowIndex"));
        GameHost.toMainMenu();
    }

    @Test
    public void helpOpensAsADialogScreen() throws Exception {
        GameHost.choose(4);
        // Help is item 4, on screen 23. The snapshot repaints the frame off screen and saves it as
        // help.png, and the pixel at (8, 160) is compared without its alpha byte.
        GameHost.waitScreen(23);
        // the dialog's frame is drawn over the middle of the screen
        assertEquals(3740165, GameHost.snapshot("help").getRGB(8, 160) & 0xFFFFFF);
        GameHost.toMainMenu();
    }

    @Test
    public void theKeySequenceShowsTheCheatPopup() throws Exception {
        // Ten key presses typed on the main menu. The popup must appear with cheatActivated set,
        // then close by itself within four seconds.
        int[] keys = {55, 56, 54, 51, 50, 50, 52, 51, 50, 56};
        for (int i = 0; i < keys.length; i++) {
            GameHost.press(keys[i]);
        }
        assertNotNull(GameHost.field(GameHost.screens(), "popupMenu"));
        assertEquals(true, GameHost.field(GameHost.screens(), "cheatActivated"));
        GameHost.waitFor(() -> GameHost.field(GameHost.screens(), "popupMenu") == null, 4000);
        assertNull(GameHost.field(GameHost.screens(), "popupMenu"));
    }
}
