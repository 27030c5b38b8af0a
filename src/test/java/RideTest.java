import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rides started from the menus as a player does; each test starts and ends on the main menu. */
public class RideTest {
    /**
     * The fields are shared by all tests, so each test has to return to the main menu for the next
     * one to start right.
     */
    private static GameCore core;
    private static RideGameScreen ride;

    @BeforeClass
    public static void startGame() throws Exception {
        core = GameHost.startAtMainMenu();
        ride = RideGameScreen.instance;
    }

    /** Rides the map's selected track: waits for the countdown to end. */
    private static void rideSelected() throws Exception {
        GameHost.press(GameHost.FIRE);
        GameHost.waitScreen(31);
        // A countdown dialog opens first, FIRE closes it, and the ride counts as running once
        // finishedFlag clears.
        GameHost.waitFor(() -> ride.dialogOpen, 3000);
        GameHost.press(GameHost.FIRE);
        GameHost.waitFor(() -> !(Boolean) GameHost.field(ride, "finishedFlag"), 6000);
    }

    /** Closes the new best and award dialogs that come before the results. */
    private static void toResultsDialog() throws Exception {
        // At most ten presses are made, so a ride that never reaches state 1 fails the assert
        // instead of looping.
        for (int i = 0; i < 10 && (Integer) GameHost.field(ride, "screenState") != 1; i++) {
            GameHost.press(GameHost.FIRE);
        }
        assertEquals(1, GameHost.field(ride, "screenState"));
    }

    private static GameScene bike() throws Exception {
        return (GameScene) GameHost.field(ride, "bikeController");
    }

    private static int totalScore() throws Exception {
        return (Integer) GameHost.field(ride, "totalScore");
    }

    @Test
    public void aFirstRideIsTheTutorialWithItsCheckpoints() throws Exception {
        // Clearing the flag makes item 2 lead to the tutorial ride whatever earlier tests did.
        ride.tutorialDone = false;
        GameHost.choose(1);
        GameHost.waitScreen(12);
        GameHost.choose(2);
        GameHost.waitScreen(31);
        assertEquals(3, RideGameScreen.gameMode);
        GameHost.rideToResults(60000);
        toResultsDialog();
        // all eight checkpoints were passed and the end dialog says so
        assertEquals(8, GameHost.field(ride, "menuItemIndex"));
        assertTrue(ride.tutorialDone);
        GameHost.press(GameHost.LEFT_SOFTKEY);
        GameHost.waitScreen(12);
        GameHost.toMainMenu();
    }

    @Test
    public void aSingleRaceScoresJumpsAndStoresTheBestScore() throws Exception {
        // With the best cleared, this ride must set a new best, so screenState 2 comes before the
        // results.
        ride.trackScores[0] = 0;
        GameHost.toMap(2);
        assertEquals(0, RideGameScreen.trackIndex);
        rideSelected();
        GameHost.waitFor(() -> bike().frontWheel.position.getX() > 620, 15000);
        // the jump off the ramp at 400 scored on landing
        int jump = (Integer) GameHost.field(ride, "maxFlip");
        assertTrue(jump > 4);
        // Ten points per unit of maxFlip, so a jump of 5 gives at least 50.
        assertTrue(totalScore() >= jump * 10);
        GameHost.rideToResults(40000);
        assertTrue(ride.trackScores[0] > totalScore());
        // The save is only read once dirty has cleared, that is, once the write is done.
        GameHost.waitFor(() -> !ride.dirty, 2000);
        assertNotNull(ImageLoader.loadRecord("ridesave"));
        // new best first, then the results with retry and back to the map
        assertEquals(2, GameHost.field(ride, "screenState"));
        toResultsDialog();
        assertEquals(0, ImageLoader.getSoftkeyIndex(36));
        GameHost.press(GameHost.RIGHT_SOFTKEY);
        GameHost.waitScreen(36);
        GameHost.toMainMenu();
    }

    @Test
    public void deadlyGroundEndsTheRide() throws Exception {
        // Unlocking track 1 lets RIGHT on the map select it.
        ride.trackUnlocked[1] = true;
        GameHost.toMap(2);
        GameHost.press(GameHost.RIGHT);
        // track 1 starts with the pit whose floor is deadly
        assertEquals(1, RideGameScreen.trackIndex);
        rideSelected();
        // braking on the ramp so that the bike rolls off its edge into the pit
        GameHost.waitFor(() -> bike().frontWheel.position.getX() > 350, 15000);
        core.keyPressed(GameHost.DOWN);
        GameHost.waitFor(() -> bike().frontWheel.position.getX() > 405, 15000);
        core.keyReleased(GameHost.DOWN);
        GameHost.rideToResults(15000);
        assertEquals(0, bike().position);
        assertEquals((byte) 0, GameHost.field(ride, "playState"));
        GameHost.toMainMenu();
    }

    @Test
    public void timeTrialRecordsLapsAndRacesTheGhost() throws Exception {
        GameHost.toMap(3);
        assertEquals(2, RideGameScreen.stageCount);
        rideSelected();
        GameHost.rideToResults(40000);
        assertTrue(ride.stageTimes[0] > 0);
        // a sample about every tile moved, in the second segment too: at most one per tile column
        ScrollingLevel level = (ScrollingLevel) GameHost.field(ride, "currentTrack");
        // With mapWidthTiles 100, this allows at most 200 samples over the two segments.
        assertTrue((Integer) GameHost.field(level, "recordedCount")
                <= 2 * (Integer) GameHost.field(level, "mapWidthTiles"));
        // The next stage plays back the recorded run.
        GameHost.press(GameHost.LEFT_SOFTKEY);
        GameHost.waitFor(() -> ride.dialogOpen, 3000);
        assertEquals(1, RideGameScreen.stageIndex);
        GameHost.press(GameHost.FIRE);
        level = (ScrollingLevel) GameHost.field(ride, "currentTrack");
        assertEquals(true, GameHost.field(level, "isPlayback"));
        GameHost.rideToResults(40000);
        assertTrue(ride.stageTimes[1] > 0);
        GameHost.press(GameHost.LEFT_SOFTKEY);
        assertEquals(2, ride.currentScreen);
        GameHost.press(GameHost.LEFT_SOFTKEY);
        GameHost.waitScreen(36);
        GameHost.toMainMenu();
    }

    @Test
    public void aCareerRideClearsItsTrackAndMovesOn() throws Exception {
        ride.tutorialDone = true;
        GameHost.choose(1);
        GameHost.waitScreen(12);
        GameHost.choose(1);
        GameHost.waitScreen(65536);
        GameHost.press(GameHost.FIRE);
        GameHost.waitScreen(36);
        assertEquals(6, RideGameScreen.gameMode);
        GameHost.press(GameHost.FIRE);
        rideSelected();
        GameHost.rideToResults(40000);
        toResultsDialog();
        assertTrue(ride.trackUnlocked[0]);
        GameHost.press(GameHost.LEFT_SOFTKEY);
        GameHost.waitScreen(36);
        assertEquals(1, ride.currentSegment);
        assertTrue(ride.hasSavedGame);
        // a restart reads the run back from the record store, its count of rounds too
        GameHost.waitFor(() -> !ride.dirty, 2000);
        // This is reached by reflection. It is zeroed so that the 1 read afterwards can only come
        // from the store.
        Field rounds = RideGameScreen.class.getDeclaredField("stuntA");
        rounds.setAccessible(true);
        rounds.setInt(ride, 0);
        ride.loadProgress();
        assertEquals(1, rounds.getInt(ride));
        assertEquals(RideGameScreen.trackIndex, 1);
        // the sixth ride of a world ends it and opens the next one
        ride.currentSegment = 5;
        rideSelected();
        GameHost.rideToResults(40000);
        toResultsDialog();
        assertEquals(1, ride.worldIndex);
        assertEquals(1, ride.maxWorld);
        assertEquals(0, ride.currentSegment);
        GameHost.press(GameHost.LEFT_SOFTKEY);
        GameHost.waitScreen(36);
        BattleScreen map = (BattleScreen) GameHost.field(GameHost.screens(), "battleScreen");
        assertEquals(1, map.level);
        // the new world opens with its route's text
        assertTrue(map.dialogOpen);
        GameHost.press(GameHost.FIRE);
        GameHost.toMainMenu();
    }

    @Test
    public void boostAndPauseDuringARide() throws Exception {
        GameHost.toMap(2);
        rideSelected();
        // FIRE during a ride starts the boost, which drains energy over the sleep.
        GameHost.press(GameHost.FIRE);
        assertTrue(bike().boosting);
        int energy = (Integer) GameHost.field(ride, "boostEnergy");
        Thread.sleep(500);
        assertTrue((Integer) GameHost.field(ride, "boostEnergy") < energy);
        GameHost.press(GameHost.LEFT_SOFTKEY);
        GameHost.waitScreen(9);
        // The time and position at the pause are kept so the resumed ride can be shown not to go
        // back.
        long paused = RideGameScreen.elapsedTime;
        int x = bike().frontWheel.position.getX();
        GameHost.choose(0);
        GameHost.waitScreen(31);
        // the ride goes on from where it was
        assertFalse(ride.dialogOpen);
        assertTrue(RideGameScreen.elapsedTime >= paused);
        assertTrue(bike().frontWheel.position.getX() >= x);
        GameHost.press(GameHost.LEFT_SOFTKEY);
        GameHost.waitScreen(9);
        // once a ride has been entered, a key on a menu still changes what the host shows
        int[] before = GameHost.display();
        GameHost.press(GameHost.DOWN);
        Thread.sleep(300);
        assertFalse(Arrays.equals(before, GameHost.display()));
        GameHost.choose(5);
        GameHost.waitScreen(0);
    }
}
