/*
 * Tests the route map on screen 36, reached from the menus in single race, career and records
 * modes, by pressing keys and reading the public state of the ride and battle screens. Every test
 * shares one game instance. Progress fields such as trackUnlocked and maxWorld are therefore set
 * directly before a map opens and put back afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The route map of each mode, entered from the menus; each test ends on the main menu. */
public class MapTest {
    private static GameCore core;
    private static RideGameScreen ride;

    @BeforeClass
    public static void startGame() throws Exception {
        core = GameHost.startAtMainMenu();
        ride = RideGameScreen.instance;
        // Marks the tutorial done on the shared ride screen before any test enters a ride.
        ride.tutorialDone = true;
    }

    /** Closes the ride's start message and quits through the pause menu. */
    private static void quitRide() throws Exception {
        // Ride screen 31 opens with a dialog. Fire closes it, the left softkey opens pause screen
        // 9, and item 5 there leads back to main menu 0.
        GameHost.waitScreen(31);
        GameHost.waitFor(() -> ride.dialogOpen, 3000);
        GameHost.press(GameHost.FIRE);
        GameHost.press(GameHost.LEFT_SOFTKEY);
        GameHost.waitScreen(9);
        GameHost.choose(5);
        GameHost.waitScreen(0);
    }

    private static BattleScreen battle() throws Exception {
        return (BattleScreen) GameHost.field(GameHost.screens(), "battleScreen");
    }

    @Test
    public void aSingleRaceMovesAlongClearedSegmentsOnly() throws Exception {
        // route 0 of world 1 runs over lines 0 to 5; lines 0 and 1 are cleared
        ride.trackUnlocked[0] = true;
        ride.trackUnlocked[1] = true;
        GameHost.toMap(2);
        assertEquals(0, ride.currentSegment);
        GameHost.press(GameHost.RIGHT);
        assertEquals(1, ride.currentSegment);
        assertEquals(1, RideGameScreen.trackIndex);
        GameHost.press(GameHost.RIGHT);
        assertEquals(1, ride.currentSegment);
        GameHost.press(GameHost.LEFT);
        assertEquals(0, ride.currentSegment);
        // down goes to route 1, whose first line is line 6
        GameHost.press(GameHost.DOWN);
        assertEquals(1, ride.currentRoute);
        assertEquals(6, RideGameScreen.trackIndex);
        assertEquals(1, RideGameScreen.levelIndex);
        // no world past the progress: world 1 stays
        GameHost.press(GameHost.DOWN);
        // While maxWorld is 0, down from route 1 leaves the battle level at 0. After maxWorld is
        // raised to 1, down switches to world index 1, whose first line is 33.
        assertEquals(0, battle().level);
        ride.maxWorld = 1;
        GameHost.press(GameHost.DOWN);
        assertEquals(1, battle().level);
        assertEquals(1, ride.worldIndex);
        assertEquals(33, RideGameScreen.trackIndex);
        GameHost.press(GameHost.FIRE);
        GameHost.waitScreen(31);
        assertEquals(1, ride.worldIndex);
        quitRide();
        // Puts maxWorld back to 0 so the other tests sharing the game see only the first world.
        ride.maxWorld = 0;
    }

    @Test
    public void theCareerMapOpensOnItsRouteAndRidesItsFirstSegment() throws Exception {
        ride.trackUnlocked[0] = false;
        GameHost.choose(1);
        GameHost.waitScreen(12);
        GameHost.choose(1);
        // Career mode passes through screen 65536 on its way to the map, instead of screens 13 and
        // 15.
        GameHost.waitScreen(65536);
        GameHost.press(GameHost.FIRE);
        GameHost.waitScreen(36);
        // a new world opens with its route's text; right picks the other route
        assertTrue(battle().dialogOpen);
        GameHost.press(GameHost.FIRE);
        Thread.sleep(200);
        assertTrue(!battle().dialogOpen);
        GameHost.press(GameHost.RIGHT);
        assertEquals(1, ride.currentRoute);
        assertEquals(6, RideGameScreen.trackIndex);
        GameHost.press(GameHost.LEFT);
        assertEquals(0, RideGameScreen.trackIndex);
        GameHost.press(GameHost.FIRE);
        quitRide();
    }

    @Test
    public void theRecordsViewShowsRoutesAndBestScores() throws Exception {
        ride.levelScores[0] = 4321;
        ride.trackScores[0] = 1234;
        ride.trackUnlocked[0] = true;
        GameHost.choose(2);
        GameHost.waitScreen(22);
        GameHost.choose(1);
        // Item 1 of screen 22 opens the map in mode 2 at segment -1, where the best lap is
        // levelScores[0]. Moving right to segment 0 shows trackScores[0] as the battle bonus.
        GameHost.waitScreen(36);
        assertEquals(2, RideGameScreen.gameMode);
        assertEquals(-1, ride.currentSegment);
        assertEquals(4321, ride.getBestLap());
        GameHost.press(GameHost.RIGHT);
        assertEquals(0, ride.currentSegment);
        assertEquals(1234, battle().bonus);
        GameHost.press(GameHost.LEFT);
        assertEquals(-1, ride.currentSegment);
        // records have only a back softkey: fire rides nothing
        GameHost.press(GameHost.FIRE);
        Thread.sleep(300);
        assertEquals(36, GameHost.screen());
        // The back softkey returns to screen 22, and toMainMenu backs out from there.
        GameHost.press(GameHost.RIGHT_SOFTKEY);
        GameHost.waitScreen(22);
        GameHost.toMainMenu();
    }
}
