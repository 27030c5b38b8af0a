/*
 * Tests the link pages reached through main menu item 5 on screen 26, and two option screens,
 * using one game started once for the whole class. Each page test leaves on the main menu so that
 * the next test can open the pages again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

/** The link pages from the main menu's More item, and the options module stand-in. */
public class LinkTest {
    private static GameCore core;

    @BeforeClass
    public static void startGame() throws Exception {
        core = GameHost.startAtMainMenu();
    }

    private static void openLinkPages() throws Exception {
        GameHost.choose(5);
        GameHost.waitScreen(26);
        // Waits until the page menu exists before reading the page count and links.
        GameHost.waitFor(() -> LevelData.activeMenu != null, 2000);
        assertEquals(2, LevelData.pageCount);
        assertEquals("http://localhost/", LevelData.links[0]);
    }

    @Test
    public void pagesTurnAndALinkOpensThroughTheHost() throws Exception {
        openLinkPages();
        // Right from page 0 goes to page 1 and then wraps back to 0. Left wraps the other way, so
        // the page is 0 again before fire.
        GameHost.press(GameHost.RIGHT);
        assertEquals(1, LevelData.currentPage);
        GameHost.press(GameHost.RIGHT);
        assertEquals(0, LevelData.currentPage);
        GameHost.press(GameHost.LEFT);
        assertEquals(1, LevelData.currentPage);
        GameHost.press(GameHost.LEFT);
        // choosing the page's link hands it to the host and leaves the pages
        GameHost.press(GameHost.FIRE);
        GameHost.waitScreen(0);
        assertEquals("http://localhost/", LevelData.selectedLink);
        assertNull(LevelData.pages);
    }

    @Test
    public void theNoLinkEntryShowsItsOwnMenuAndReturns() throws Exception {
        openLinkPages();
        GameHost.press(GameHost.RIGHT);
        // Fire on page 1 switches the shown page to -2. A second fire brings page 1 back without
        // leaving screen 26.
        GameHost.press(GameHost.FIRE);
        Thread.sleep(200);
        assertEquals(-2, LevelData.shownPage);
        GameHost.press(GameHost.FIRE);
        Thread.sleep(200);
        assertEquals(1, LevelData.shownPage);
        assertEquals(26, GameHost.screen());
        // back leaves the pages
        GameHost.press(GameHost.RIGHT_SOFTKEY);
        GameHost.waitScreen(0);
    }

    @Test
    public void aLinkThatFailsShowsTheFailMenu() throws Exception {
        openLinkPages();
        // Forces the current page to -1 directly. The sleep gives the game frames to show it as
        // shownPage -1, which fire then closes.
        LevelData.currentPage = -1;
        Thread.sleep(300);
        assertEquals(-1, LevelData.shownPage);
        GameHost.press(GameHost.FIRE);
        GameHost.waitScreen(0);
    }

    @Test
    public void theOptionsModuleStaysHiddenAndItsScreensLeaveAtOnce() throws Exception {
        // Reads the menu's private present array and expects its first entry to be false. update()
        // on screens 28 and 30 returns at once with -2 and -3.
        assertFalse(((boolean[]) GameHost.field(GameHost.menu(), "present"))[0]);
        assertEquals(-2, GameHost.screens().update(28, 40));
        assertEquals(-3, GameHost.screens().update(30, 40));
    }
}
