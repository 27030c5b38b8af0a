/*
 * Drives the game through GameHost from a first start, past both splash screens to the language
 * menu, then checks ImageLoader's platform helpers: language and settings persistence, text lookup
 * and formatting, key mapping, softkey order and resource lookup. Every test shares the one
 * started game held in core, so a test that changes shared state such as the difficulty sets it
 * back to 0.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class PlatformTest {
    /**
     * Set once in startFirstTime and reused by every test, so the game keeps its state between
     * tests.
     */
    private static GameCore core;

    @BeforeClass
    public static void startFirstTime() throws Exception {
        core = GameHost.start();
        GameHost.waitScreen(24);
        // FIRE leaves screen 24 for screen 25, and the second FIRE leaves 25 for the language
        // menu.
        GameHost.press(GameHost.FIRE);
        GameHost.waitScreen(25);
        GameHost.press(GameHost.FIRE);
        // a first start asks for the language
        GameHost.waitScreen(7);
    }

    @Test
    public void theChosenLanguageShowsAndIsKeptWithTheVolume() throws Exception {
        GameHost.choose(1);
        GameHost.waitScreen(0);
        assertEquals("de", ImageLoader.getLanguageCode());
        assertEquals("Spielen", ImageLoader.getText(25));
        // settings: volume up to the top, then back to the main menu, which saves them
        GameHost.choose(3);
        GameHost.waitScreen(3);
        GameHost.press(GameHost.RIGHT);
        GameHost.press(GameHost.RIGHT);
        GameHost.press(GameHost.RIGHT);
        assertEquals(5, ImageLoader.getVolume());
        GameHost.press(GameHost.RIGHT_SOFTKEY);
        GameHost.waitScreen(0);
        // The saved record holds the bytes 1, 5 and 0, the 5 being the volume just raised.
        assertArrayEquals(new byte[]{1, 5, 0}, ImageLoader.loadRecord("settings"));
        // a new start reads them back
        ImageLoader.setVolume(1);
        ImageLoader.setDifficulty(0);
        GameScreen restarted = new GameScreen(core, RideGameScreen.fontSmall, RideGameScreen.fontLarge, null);
        assertEquals(5, ImageLoader.getVolume());
        assertEquals("de", ImageLoader.getLanguageCode());
        // The language menu is not offered again once a settings record exists.
        assertEquals(false, restarted.hasMenu(7));
    }

    @Test
    public void textsAreLookedUpAndFormatted() {
        ImageLoader.setDifficulty(0);
        assertEquals("Lap {0}", ImageLoader.getText(82));
        assertEquals("Lap 3", ImageLoader.format(ImageLoader.getText(82), new String[]{"3"}));
        assertEquals("2 of 5", ImageLoader.format("{0} of {1}", new String[]{"2", "5"}));
        // An unknown id gives an empty string rather than null.
        assertEquals("", ImageLoader.getText(99999));
        // The texts switch to German while getDifficulty still returns 0.
        ImageLoader.previewDifficulty("de");
        assertEquals("Runde 3", ImageLoader.format(ImageLoader.getText(82), new String[]{"3"}));
        assertEquals(0, ImageLoader.getDifficulty());
        ImageLoader.setDifficulty(0);
    }

    @Test
    public void gameKeysMapToTheKeypadDigits() {
        // Game actions map to the ASCII codes of keypad digits, for example 50 for '2' on UP,
        // while any other code, even a negative one, comes back unchanged.
        assertEquals(50, ImageLoader.getKeyChar(core.getKeyCode(Canvas.UP)));
        assertEquals(56, ImageLoader.getKeyChar(core.getKeyCode(Canvas.DOWN)));
        assertEquals(52, ImageLoader.getKeyChar(core.getKeyCode(Canvas.LEFT)));
        assertEquals(54, ImageLoader.getKeyChar(core.getKeyCode(Canvas.RIGHT)));
        assertEquals(53, ImageLoader.getKeyChar(core.getKeyCode(Canvas.FIRE)));
        assertEquals(Canvas.KEY_NUM7, ImageLoader.getKeyChar(Canvas.KEY_NUM7));
        assertEquals(Canvas.KEY_STAR, ImageLoader.getKeyChar(Canvas.KEY_STAR));
        assertEquals(-6, ImageLoader.getKeyChar(-6));
    }

    @Test
    public void softkeysKeepTheirOrderAndSide() {
        ImageLoader.clearSoftkeys();
        ImageLoader.setSoftkey(15, 1);
        ImageLoader.setSoftkey(13, 3);
        // A repeated id keeps its first slot, so 15 stays at index 0 and 13 at index 1.
        ImageLoader.setSoftkey(15, 3);
        assertEquals(0, ImageLoader.getSoftkeyIndex(15));
        assertEquals(1, ImageLoader.getSoftkeyIndex(13));
        assertEquals(-1, ImageLoader.getSoftkeyIndex(9));
        // pressSoftkey returns the id in that slot and records it as selected; after clearSoftkeys
        // it returns -1.
        assertEquals(13, ImageLoader.pressSoftkey(1));
        assertEquals(13, ImageLoader.getSelectedSoftkey());
        assertEquals(15, ImageLoader.pressSoftkey(0));
        ImageLoader.clearSoftkeys();
        assertEquals(-1, ImageLoader.pressSoftkey(0));
    }

    @Test
    public void resourcesByIdAndNone() {
        // Ids -1 and 65538 give no image while 65537 gives one; findResource finds 16 but not 7.
        assertNull(ImageLoader.getImage(-1));
        assertNotNull(ImageLoader.getImage(65537));
        assertNull(ImageLoader.getImage(65538));
        assertNotNull(ImageLoader.findResource(16));
        assertNull(ImageLoader.findResource(7));
    }
}
