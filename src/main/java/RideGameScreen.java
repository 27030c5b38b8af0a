/*
 * Runs one riding game session with MIDP graphics. It loads packed track layouts, builds a
 * ScrollingLevel and a GameScene for the chosen track, advances them from tick every frame, draws
 * the scene and HUD in paint, and walks the player through result and award dialogs. enterScreen
 * must be called with 0, then 1, then 2, because each step uses what the previous one built; 3
 * opens the dialog and starts the countdown. handleKeyEvent mostly records static press and
 * release flags, which tick turns into held states at the start of a frame and clears at its end.
 * Scores, tiers and unlocks persist through saveProgress and loadProgress.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The constructor publishes the instance in the static instance field. Much per-run state, such as
 * the clock, boost energy, key flags and play state, lives in static fields that every method
 * reads directly, so a second instance would share and overwrite them.
 */
public final class RideGameScreen {
    /**
     * Record name under which saveProgress writes the progress bytes through ImageLoader and
     * loadProgress reads them back.
     */
    private static String saveStoreName = "ridesave";
    /**
     * handleKeyEvent sets this on a key 5 press or on a soft key event that counts as back. Only
     * clearKeyFlags clears it, so it stays true across frames until a dialog or result screen
     * consumes it.
     */
    private static boolean fireHeld;
    /**
     * These held states are rebuilt at the start of every tick from the press flags and
     * lastKeyDown. Input handling never writes them directly.
     */
    private static boolean brakeHeld;
    private static boolean accelHeld;
    public static boolean leftHeld;
    private static boolean rightHeld;
    public static boolean upHeld;
    private static boolean downHeld;
    /**
     * Raw code of the last soft key event (type 3), or -1 for none. tick reads it once, and
     * clearPendingInput then resets it.
     */
    private int pendingKeyCode = -1;
    /**
     * Screen being updated and painted: 0 is the ride, 1 the results dialogs, and 2 the final mode
     * 1 summary.
     */
    public int currentScreen;
    /**
     * Pending screen switch, where -1 means none. showScreen sets it together with currentScreen.
     * The next tick only clears it, clears input and refreshes the soft keys, then returns, so one
     * frame passes before game logic runs on the new screen. Its initial value 0 makes the very
     * first tick do the same.
     */
    private int nextScreen;
    private int frameAccumulator;
    /**
     * Holds one layout per track, 99 in all, filled by enterScreen(0). Index 0 of each array holds
     * the count of codes that follow it, the same shape in which the mode 3 layout is built.
     */
    private short[][] trackLayouts;
    /**
     * Per-track completion flags. They are set when a mode 6 round ends without failing and are
     * kept in the saved record.
     */
    protected boolean[] trackUnlocked = new boolean[99];
    private static long finishTime;
    /**
     * trackIndex picks the layout and the trackScores slot, and levelIndex picks the levelScores
     * slot. gameMode selects the rules; the code handles the values 0, 1, 3 and 6.
     */
    public static int trackIndex;
    public static int levelIndex;
    public static byte gameMode;
    /**
     * Whether a mode 6 run is in progress. While it is true, entering screen 0 keeps the run
     * counters instead of starting a new run.
     */
    protected boolean hasSavedGame;
    /**
     * Snapshot of the mode 6 run, copied in setPlayState after each round and restored by
     * applyLoadedState. savedPoints carries stuntA, savedTime carries lapsCount and savedBest
     * carries lapsBest.
     */
    private int savedWorld;
    private int savedRoute;
    private int savedSegment;
    private int savedPoints;
    private int savedBest;
    private int savedTime;
    /**
     * Set by setStartTarget with a whole-unit x. startTargetY advances in 8-unit steps to pay
     * boost energy as the rear wheel moves on. startTargetX stays put, so the total distance can
     * be measured and scored once the wheels stop slipping.
     */
    private boolean hasStartTarget;
    private int startTargetX;
    private int startTargetY;
    public int medalIndex;
    /**
     * Best roundScore per track, in 99 slots. medalForScore turns a slot into the medal shown in
     * the dialogs.
     */
    public int[] trackScores;
    /**
     * Best run totals. getBestLap reads them at worldIndex * 6 + currentRoute, so the 18 slots
     * cover three worlds of six routes.
     */
    public int[] levelScores = new int[18];
    /**
     * Highest lapsBest reached at the end of a mode 6 run. It is static and saved with the
     * progress record.
     */
    public static int bestScore;
    private ScrollingLevel currentTrack;
    private GameScene bikeController;
    private Sprite flagSprite;
    private boolean flagVisible;
    /**
     * Three exhaust emitters. They spawn particles every boosting frame, and tick places them
     * behind the rear link.
     */
    public Sprite wheelSpriteRear;
    public Sprite wheelSpriteFront;
    public Sprite wheelSpriteBack;
    private Sprite cursorSprite;
    private Sprite pedalSprite;
    Sprite wheelSprite;
    Sprite bodySprite;
    Sprite seatSprite;
    Sprite handleSprite;
    Sprite frameSprite;
    private Sprite lineSprite;
    private Sprite bikerSprite;
    /**
     * Index into FrameTables.tutorialTexts of the hint last shown. In mode 3, setPlayState picks
     * its closing text by whether this is below 8.
     */
    private int menuItemIndex;
    /**
     * True while a mode 3 hint is open. During that time tick holds the clock back and skips
     * physics until fire dismisses the hint.
     */
    public boolean popupActive;
    /**
     * Set when the mode 3 results are shown. It is saved with the progress and cleared by
     * resetAll.
     */
    protected boolean tutorialDone;
    /**
     * Message shown over the ride. It expires 2000 ms of game time after messageStartTime. While
     * messageSticky is set, a non-forced message waits in queuedMessage, a single slot that any
     * later message overwrites.
     */
    private long messageStartTime;
    private String messageText;
    private String queuedMessage;
    private boolean messageSticky;
    /**
     * World 0 to 2 of the current track. It picks the music, sky colors and physics tweaks, and
     * mode 6 advances it when a world is cleared.
     */
    public int worldIndex;
    /**
     * Variant passed to GameScene and used to index FrameTables.bridgeFrames. Entering screen 0 in
     * mode 3 forces it to 1.
     */
    public static int mode = 1;
    public static int stageIndex;
    /**
     * The last constructed screen. tick reads instance.finishedFlag through it.
     */
    public static RideGameScreen instance;
    /**
     * True from the frame the track rejects the front wheel position until 2000 ms of wall time
     * later, when the results open. restartLevel and enterScreen also clear it.
     */
    public static boolean levelFinished;
    /**
     * Frame length in ms after clamping. A delta of 0 becomes 40, and anything from 80 up becomes
     * 80, so one slow frame cannot push the physics too far.
     */
    public static int frameDelta;
    /**
     * tick treats this as the wall-clock start of the frame in ms. It sleeps so the frame lasts 40
     * ms from this time. The end-of-run blink and delay use it because the game clock is held
     * still then.
     */
    public static long nowTime;
    /**
     * Game clock in ms. It advances by frameDelta outside the results screen once the countdown
     * has reached 0, is held back while dialogs, the countdown or the end of a run are shown, and
     * is capped at 5999999.
     */
    public static long elapsedTime;
    /**
     * Feeds currentTrack.updateGhostMarker. It is seeded from the clock once per level and, in
     * mode 1, advanced with every frame.
     */
    private static long scoreTimer;
    private boolean firstFrame = true;
    // frame time in 16.16 fixed-point seconds
    private static int frameStep;
    public static int trackHeight;
    public static final int[] speedColors = {7486976, 15236864, 15004659};
    /**
     * Mode 1 difference in ms between this stage's time and the best earlier stage at the same
     * split. Positive means slower; 0 means no comparison and hides the mark.
     */
    private long distanceBalance;
    /**
     * Split times in ms, per stage and segment index. The balance sums start at index 1, so slot 0
     * is never summed.
     */
    private long[][] splitTimes;
    private static int screenHeight;
    /**
     * Game time of the last boost key input. Boost switches off once 10000 ms pass after it.
     */
    private long lastInputTime;
    /**
     * totalScore gathers in-run points. At the results, roundScore adds timeBonus, bonusA (the
     * tiers of categories 0 to 2) and bonusC (100 per clean landing). bonusB holds the mode 6
     * tiers of categories 3 to 6 and only goes into lapsCount.
     */
    private int totalScore;
    private int roundScore;
    private int timeBonus;
    private int bonusA;
    private int bonusB;
    private int bonusC;
    /**
     * Sum of roundScore over rounds. It is compared against levelScores[levelIndex] when a mode 6
     * world or run ends.
     */
    protected int runTotal;
    private boolean trackBest;
    /**
     * Boost meter from 0 to 15000, capped on each physics frame and set to 3000 at level start.
     * Boosting needs more than 200 and then drains one unit per ms.
     */
    private static int boostEnergy;
    /**
     * jumpCount counts landings with a positive tiltState, and flipCount counts clean landings,
     * which set bonusC.
     */
    private static int jumpCount;
    private static int flipCount;
    /**
     * Pulse over the footer bar. flashAlpha climbs to 255 and back to 0 flashCycles times (2) in
     * flashColor, then boostFlash turns itself off.
     */
    private boolean boostFlash;
    private int flashAlpha;
    private int flashCycles = 2;
    private boolean flashRising = true;
    private int flashColor;
    public static TextRenderer fontSmall;
    public static TextRenderer fontLarge;
    /**
     * Countdown banner parts: a left cap, a middle strip, and a three-frame strip for the
     * countdown numbers.
     */
    private Image hudLeftImage;
    private Image hudMidImage;
    private Image hudRightImage;
    /**
     * True during the start countdown. showScreen(0) sets it, and it clears once countdownValue
     * drops below 0. While set, it blocks boosting and the flag and exhaust particles.
     */
    private boolean finishedFlag;
    /**
     * The countdown starts at 3 and drops by one each time countdownTimer passes 1000 ms.
     */
    private int countdownValue;
    private long countdownTimer;
    /**
     * Banner scroll state. hudBaseX is the track scroll when the banner was first drawn and
     * hudCurX the current scroll. Once the banner has moved off the left edge it stays hidden
     * until resetHudState.
     */
    private boolean hudReady;
    private boolean hudVisible = true;
    private int hudBaseX = 0;
    private int hudCurX = 0;
    private Image trackBgImage;
    private Image hillImage;
    private Image wheelImage;
    private Image bikeImage;
    private Image flagImage;
    private Image cursorImage;
    private Image pedalImage;
    private Image handleImage;
    private Image seatImage;
    private Image bodyImage;
    private Image frameImage;
    /**
     * Toggled by '*' followed by 0. While it is true, crash() does nothing.
     */
    private static boolean showDebug = false;
    /**
     * Set when a mode 6 round first makes isModeUnlocked(0) true. The next category 6 award dialog
     * then adds a line and clears it.
     */
    private boolean crashWarned;
    /**
     * Round stunt tallies. flipTotal and maxFlip come from tiltState at landings, maxAir and stunt
     * from the start-target distance, and wheelieCount from segment 4 contacts. stuntA, airTotal,
     * stuntB and stuntC are the mode 6 run totals fed from them.
     */
    private int flipTotal;
    private int airTotal;
    private int lastAirValue;
    private int maxFlip;
    private int stunt;
    private int stuntB;
    private int maxAir;
    private int wheelieCount;
    private int stuntC;
    private int stuntA;
    /**
     * -1 while riding, 0 for a failed run, and 2 for a finished run. In mode 6 it is 3 when a
     * world's last segment is cleared and 4 when the last world is.
     */
    private static byte playState;
    /**
     * Mode 1 best stage time in ms and the stage that set it. They are reset to Integer.MAX_VALUE
     * and -1 only at stage 0, so they carry across the stages of one session.
     */
    private int bestTime;
    private int bestStage;
    /**
     * Number of stages, forced to 1 outside mode 1.
     */
    public static int stageCount;
    /**
     * Mode 1 finish time per stage, holding Long.MAX_VALUE for a failed stage.
     */
    public long[] stageTimes;
    /**
     * Last segment index for which a split was taken. A new split is recorded whenever the track's
     * segmentIndex differs from it.
     */
    private int splitIndex;
    /**
     * summaryRequested is set by soft key 15 once the mode 6 run is over (playState 4).
     * summaryShown marks that the summary dialog has appeared.
     */
    private boolean summaryRequested;
    /**
     * True while a wheel stays on segment type 4, so each contact pays only once. It clears when
     * both wheels have left that segment.
     */
    private boolean landedFlag;
    /**
     * Game times of the last bursts. For 500 ms after one, its emitter spawns 25 particles per
     * frame.
     */
    private int pedalBurstTime;
    private int bikerBurstTime;
    /**
     * Shared by the end-of-run message blink and the boost-ready blink, each toggling every 400
     * ms.
     */
    private long lastBlinkTime;
    private boolean blinkState;
    /**
     * True on each frame the track rejects the front wheel position. It ends the run and stops the
     * boost drain.
     */
    private boolean crashed;
    /**
     * Last key codes from handleKeyEvent. tick and the results screen treat a nonzero lastKeyDown
     * as a fresh press.
     */
    private static int lastKeyUp;
    private static int lastKeyDown;
    /**
     * Press flags are set on key down. Release flags are set on key up but applied only at the end
     * of tick, so a key pressed and released within one frame is still seen as held for that
     * frame.
     */
    private static boolean leftPressed;
    private static boolean upPressed2;
    private static boolean downPressed;
    private static boolean fireRepeat;
    private static boolean upReleased;
    private static boolean leftReleased;
    private static boolean upReleased2;
    private static boolean downReleased;
    private static boolean fireReleased;
    private static boolean softKeyReleased;
    private static boolean fireFrame;
    private static long crashTime;
    /**
     * Mode 6 segment within the current world, starting at -1. setPlayState advances it after each
     * round that did not fail, and it is checked against 5 when a round ends.
     */
    public int currentSegment = -1;
    /**
     * Route within the world, restored from the save. Together with worldIndex it indexes
     * levelScores in getBestLap.
     */
    public int currentRoute;
    /**
     * Set by '*', after which the next key press runs a shortcut and clears it. If it is still set
     * when the results are computed, roundScore becomes 25000.
     */
    private boolean doubleTapArmed;
    /**
     * lapsCount sums round scores and bonusB within a mode 6 world. lapsBest adds each finished
     * world's lapsCount and is the run total.
     */
    private int lapsCount;
    private int lapsBest;
    /**
     * Substate of results screen 1: 0 shows queued awards, 1 the round summary and 2 a new track
     * best.
     */
    private int screenState;
    private Dialog dialog;
    /**
     * Highest world reached in mode 6, saved as a single byte.
     */
    protected byte maxWorld;
    private boolean summaryShown;
    private Image bgImage;
    /**
     * Set by updateSoftKeys when soft key 1 on the current screen should make tick return 5
     * (pendingPause) or 6 (pendingResume).
     */
    private boolean pendingPause;
    private boolean pendingResume;
    /**
     * A back press is either a key 5 press or soft key index 0.
     */
    private boolean backPressed;
    /**
     * One-shot flag that makes showScreen(0) skip starting the music, then clears.
     */
    private boolean skipDialog;
    private int frameCounter;
    /**
     * Set whenever any value that saveProgress writes has changed.
     */
    protected boolean dirty;
    /**
     * True while the dialog takes input and is painted. tick then forwards the frame time to it
     * and freezes the game clock.
     */
    protected boolean dialogOpen;
    private static Image blankImage;
    /**
     * Digit strip of 13 equal glyphs. digitBuffer holds up to 14 decimal digits for drawNumber.
     */
    private Image digitImage;
    private byte digitHeight;
    private byte digitWidth;
    private byte[] digitBuffer;
    /**
     * Positions passed to every dialog.show call. dialogX comes from the bottom of the HUD bar and
     * dialogY from the footer height.
     */
    private int dialogX;
    private int dialogY;
    private Image hudIconA;
    private Image hudPanelLeft;
    private Image hudPanelFill;
    private Image hudBarLeft;
    private Image hudBarFill;
    private Image hudIconB;
    private Image speedBarFill;
    private Image footerLeft;
    private Image footerFill;
    private Image boostIcon;
    private Image boostFill;
    private Image boostFillEnd;
    /**
     * HUD layout in pixels, computed once per level in enterScreen(2) from the image sizes.
     */
    private int hudPanelX;
    private int hudPanelY;
    private int hudIconAX;
    private int hudIconAY;
    private int hudScoreX;
    private int hudScoreY;
    private int hudBarY;
    private int hudIconBY;
    private int hudTimeX;
    private int hudTimeY;
    private int speedBarWidth;
    private int speedBarX;
    private int speedBarY;
    private int speedBarHeight;
    private int footerX;
    private int boostX;
    private int boostBarX;
    private int boostBarY;
    private int boostBarFullWidth;
    private int boostBarHeight;
    /**
     * Tilt impulse after a hard landing or hazard. For fadeLeft ms, tick applies fadeStep (16.16)
     * to updateTilt each frame and suppresses pedaling.
     */
    private boolean fadeActive;
    private long fadeLeft;
    private long fadeStep;
    /**
     * Highest tier reached per category, 7 in all, with -1 for none. The mode 6 categories pay
     * only when a round beats this value.
     */
    private int[] bestLevelReached;
    /**
     * Tier unlock flags for 7 categories by 3 tiers, stored at category * 3 + tier. Only resetAll
     * and the constructor set them back to false.
     */
    protected boolean[] unlockedFlags;
    /**
     * Ascending thresholds per category. 0 is the best start-target distance, 1 the best tilt and
     * 2 the segment 4 contacts. Then come the mode 6 run totals: 3 stunt, 4 air, 5 contacts and 6
     * rounds won in a row.
     */
    protected static final int[][] levelThresholds = {{40, 60, 80}, {50, 60, 75}, {5, 10, 15}, {1500, 3000, 5000},
            {1000, 2000, 3000}, {25, 50, 100}, {5, 10, 15}};
    /**
     * Reward per category and tier, matching levelThresholds. finishAttempt formats it into the
     * award text.
     */
    protected static final int[][] levelRewards = {{500, 1000, 1500}, {1000, 1500, 2000}, {2000, 3500, 5000},
            {15000, 30000, 50000}, {20000, 40000, 70000}, {10000, 25000, 60000}, {5000, 20000, 30000}};
    /**
     * Two stacks of 8 filled in step: stack 0 holds categories and stack 1 holds tiers.
     */
    private int[][] stackBuffers;
    private int[] stackTops;

    /**
     * Publishes the fonts and this instance in static fields, then prepares trackScores and clears
     * the unlock flags. bestLevelReached starts at 0 until a new mode 6 run or resetAll sets it to
     * -1.
     */
    public RideGameScreen(TextRenderer smallFont, TextRenderer largeFont) {
        this.bestLevelReached = new int[7];
        this.unlockedFlags = new boolean[21];
        fontSmall = smallFont;
        fontLarge = largeFont;
        instance = this;
        initScores();
    }

    /**
     * Clears the mode 6 snapshot and marks that no run is in progress.
     */
    public final void resetTurnCounters() {
        this.savedSegment = 0;
        this.savedWorld = 0;
        this.savedRoute = 0;
        this.savedPoints = 0;
        this.savedTime = 0;
        this.savedBest = 0;
        this.hasSavedGame = false;
    }

    /**
     * Prepares a screen in stages. 0 clears per-level state and loads the layouts, 1 builds the
     * sprites and the level, 2 applies world settings and the HUD layout, and 3 opens the dialog
     * and starts the countdown. Every call then bumps frameCounter and clears levelFinished and
     * the message.
     */
    public final void enterScreen(int screen) {
        // worldIndex as it was on entry. Mode 3 may zero worldIndex below, but the level
        // constructors and loadLayers receive this value.
        int previousWorld = this.worldIndex;
        if (screen == 0) {
            this.currentTrack = null;
            ImageLoader.stopMusic();
            this.popupActive = false;
            this.messageText = null;
            stageIndex = 0;
            resetLevelState();
            resetHudState();
            // A mode 3 run always uses world 0 and bike variant 1.
            if (gameMode == 3) {
                this.worldIndex = 0;
                mode = 1;
            }
            // A mode 6 run starts only when none is saved; otherwise the restored counters carry
            // on. bestLevelReached goes to -1, so each mode 6 category pays again from its first
            // tier.
            if (gameMode == 6 && !this.hasSavedGame) {
                this.hasSavedGame = true;
                this.lapsBest = 0;
                this.lapsCount = 0;
                this.worldIndex = 0;
                this.stuntA = 0;
                this.airTotal = 0;
                this.stuntB = 0;
                this.stuntC = 0;
                for (int i = 0; i < this.bestLevelReached.length; i++) {
                    this.bestLevelReached[i] = -1;
                }
                this.dirty = true;
            }
            // Layouts are re-read on every entry. A read error leaves the later slots null.
            this.trackLayouts = new short[99][];
            DataInputStream stream = null;
            try {
                stream = new DataInputStream(new ByteArrayInputStream(ImageLoader.getResourceBytes(5898242)));
                // each layout is stored as its length followed by that many shorts
                for (int i = 0; i < 99; i++) {
                    // For example, the stored shorts 2, a, b become the array {2, a, b}.
                    short length = stream.readShort();
                    short[] layout = new short[length + 1];
                    layout[0] = length;
                    for (int j = 1; j < layout.length; j++) {
                        layout[j] = stream.readShort();
                    }
                    this.trackLayouts[i] = layout;
                }
            } catch (Exception e) {
            } finally {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        } else if (screen == 1) {
            // Images are loaded only when null, so they are reused across levels until
            // releaseResources clears them.
            if (this.bgImage == null) {
                this.bgImage = ImageLoader.getImage(327681);
            }
            // A fresh controller is built on every entry, so no physics state carries over from
            // the previous ride.
            this.bikeController = new GameScene(mode);
            this.bikeController.setBoosting(false);
            // Only mode 1 runs several stages. Its time and split arrays are sized from
            // stageCount, with four split slots per stage.
            if (gameMode != 1) {
                stageCount = 1;
            }
            if (gameMode == 1) {
                this.stageTimes = new long[stageCount];
                this.distanceBalance = 0L;
                this.splitTimes = new long[stageCount][4];
            }
            if (this.trackBgImage == null) {
                this.trackBgImage = ImageLoader.getImage(4849679);
            }
            if (this.flagImage == null) {
                this.flagImage = ImageLoader.getImage(4849678);
            }
            this.flagSprite = new Sprite(this.flagImage);
            this.flagSprite.setVelocity(new FixedVector(0, -3));
            this.flagSprite.flags = 0;
            this.flagVisible = false;
            if (this.hillImage == null) {
                this.hillImage = ImageLoader.getImage(FrameTables.hintFrames[this.worldIndex]);
            }
            // cursorSprite is the landing dust emitter. tick moves it, re-aims it and refills it
            // on every landing.
            this.cursorSprite = new Sprite(this.hillImage);
            this.cursorSprite.flags = 4096;
            this.cursorSprite.setVelocity(new FixedVector(0, -3));
            this.cursorSprite.acceleration = new FixedVector(327680L, 131072L);
            this.cursorSprite.setSpawnParams((byte) 1, (byte) 25);
            if (this.cursorImage == null) {
                this.cursorImage = ImageLoader.getImage(4849680);
            }
            // pedalSprite and bikerSprite emit the bursts started by placeHillSprite and
            // placeBikerSprite. lineSprite emits the pickup burst in applyPowerup.
            this.pedalSprite = new Sprite(this.trackBgImage);
            this.pedalSprite.flags = 1024;
            this.pedalSprite.setVelocity(new FixedVector(0, -1));
            this.pedalSprite.acceleration = new FixedVector(458752L, 65536L);
            this.pedalSprite.setSpawnParams((byte) 1, (byte) 50);
            this.bikerSprite = new Sprite(this.cursorImage);
            this.bikerSprite.flags = 1024;
            this.bikerSprite.setVelocity(new FixedVector(0, -1));
            this.bikerSprite.acceleration = new FixedVector(458752L, 65536L);
            this.bikerSprite.setSpawnParams((byte) 1, (byte) 20);
            if (this.pedalImage == null) {
                this.pedalImage = ImageLoader.getImage(4849666);
            }
            this.lineSprite = new Sprite(this.pedalImage);
            this.lineSprite.flags = 1024;
            if (this.wheelImage == null) {
                this.wheelImage = ImageLoader.getImage(4849667);
            }
            if (this.handleImage == null) {
                this.handleImage = ImageLoader.getImage(4849668);
            }
            // Exhaust emitters: front and back share wheelImage, while rear uses handleImage. tick
            // sets their velocity and position on each boosting frame.
            this.wheelSpriteFront = new Sprite(this.wheelImage);
            this.wheelSpriteFront.flags = 0;
            this.wheelSpriteFront.setVelocity(new FixedVector(1, 0));
            this.wheelSpriteFront.acceleration = new FixedVector(0, 0);
            this.wheelSpriteFront.setSpawnParams((byte) 0, (byte) 10);
            this.wheelSpriteBack = new Sprite(this.wheelImage);
            this.wheelSpriteBack.flags = 0;
            this.wheelSpriteBack.setVelocity(new FixedVector(1, 0));
            this.wheelSpriteBack.acceleration = new FixedVector(0, 0);
            this.wheelSpriteBack.setSpawnParams((byte) 0, (byte) 10);
            this.wheelSpriteRear = new Sprite(this.handleImage);
            this.wheelSpriteRear.flags = 0;
            this.wheelSpriteRear.setVelocity(new FixedVector(1, 0));
            this.wheelSpriteRear.acceleration = new FixedVector(0, 0);
            this.wheelSpriteRear.setSpawnParams((byte) 0, (byte) 8);
            if (this.bikeImage == null) {
                this.bikeImage = ImageLoader.getImage(FrameTables.bridgeFrames[mode]);
            }
            if (this.seatImage == null) {
                this.seatImage = ImageLoader.getImage(4849669);
            }
            if (this.bodyImage == null) {
                this.bodyImage = ImageLoader.getImage(4849670);
            }
            if (this.frameImage == null) {
                this.frameImage = ImageLoader.getImage(4849671);
            }
            // Five crash debris pieces drawn over trackBgImage. crash() gives each piece a random
            // velocity.
            this.wheelSprite = new Sprite(this.trackBgImage, this.bikeImage);
            this.wheelSprite.flags = 16384;
            this.wheelSprite.acceleration = new FixedVector(0L, 0L);
            this.wheelSprite.setSpawnParams((byte) 1, (byte) 20);
            this.bodySprite = new Sprite(this.trackBgImage, this.bikeImage);
            this.bodySprite.flags = 16384;
            this.bodySprite.acceleration = new FixedVector(0L, 0L);
            this.bodySprite.setSpawnParams((byte) 1, (byte) 20);
            this.seatSprite = new Sprite(this.trackBgImage, this.seatImage);
            this.seatSprite.flags = 16384;
            this.seatSprite.acceleration = new FixedVector(0L, 0L);
            this.seatSprite.setSpawnParams((byte) 1, (byte) 30);
            this.handleSprite = new Sprite(this.trackBgImage, this.bodyImage);
            this.handleSprite.flags = 16384;
            this.handleSprite.acceleration = new FixedVector(0L, 0L);
            this.handleSprite.setSpawnParams((byte) 1, (byte) 30);
            this.frameSprite = new Sprite(this.trackBgImage, this.frameImage);
            this.frameSprite.flags = 16384;
            this.frameSprite.acceleration = new FixedVector(0L, 0L);
            this.frameSprite.setSpawnParams((byte) 1, (byte) 30);
            // Mode 3 uses a built-in three-code layout in the stored layout shape, while modes 0,
            // 1 and 6 use the loaded one. Any other mode leaves currentTrack null.
            if (gameMode == 3) {
                this.menuItemIndex = 0;
                this.currentTrack = new ScrollingLevel(new short[]{3, FrameTables.shortCodes[0], FrameTables.shortCodes[1], FrameTables.shortCodes[0]}, previousWorld);
            } else if (gameMode == 0 || gameMode == 1 || gameMode == 6) {
                this.currentTrack = new ScrollingLevel(this.trackLayouts[trackIndex], previousWorld);
            }
        } else if (screen == 2) {
            // Kart.reset comes first so the world tweaks below start from defaults and never pile
            // up across levels.
            Kart.reset();
            switch (this.worldIndex) {
                case 0:
                    ScrollingLevel.skyColor = 14933260;
                    ScrollingLevel.lowerBandColor = 171390211;
                    ScrollingLevel.upperBandColor = 171262464;
                    ScrollingLevel.skyTopColor = 3618051;
                    ScrollingLevel.skyBottomColor = 5264133;
                    Kart.addDrag(-Kart.DEFAULT_DRAG / 6);
                    break;
                case 1:
                    ScrollingLevel.skyColor = 16762912;
                    ScrollingLevel.lowerBandColor = 12086534;
                    ScrollingLevel.upperBandColor = 8802593;
                    Kart.addGrip(Kart.DEFAULT_GRIP / 10);
                    break;
                case 2:
                    ScrollingLevel.skyColor = 5685175;
                    ScrollingLevel.lowerBandColor = 7111057;
                    ScrollingLevel.upperBandColor = 12047592;
                    // Unary minus binds before the shift. With a default grip of 100, -100 >> 3 is
                    // -13, one more than a plain division by 8 would remove.
                    Kart.addGrip(-Kart.DEFAULT_GRIP >> 3);
                    break;
                default:
                    break;
            }
            // Images must be loaded before objectSheet is measured. The scene is attached last,
            // after the viewport and layers are set.
            this.currentTrack.loadImages();
            screenHeight = ImageLoader.getHeight();
            trackHeight = this.currentTrack.objectSheet.getHeight();
            this.currentTrack.setTileSheet(this.currentTrack.hillImage);
            this.currentTrack.setViewport(ImageLoader.getWidth(), ImageLoader.getHeight());
            this.currentTrack.loadLayers(previousWorld);
            this.currentTrack.attachScene(this.bikeController);
            int screenW = ImageLoader.getWidth();
            int screenH = ImageLoader.getHeight();
            // The digit strip holds 13 equal glyphs: 0 to 9 are digits, 10 is the separator drawn
            // by drawTime, and 11 and 12 are the split marks. A 130-pixel strip gives 10-pixel
            // glyphs.
            this.digitBuffer = new byte[14];
            this.digitImage = ImageLoader.getImage(5439491);
            this.digitWidth = (byte) (this.digitImage.getWidth() / 13);
            this.digitHeight = (byte) this.digitImage.getHeight();
            if (blankImage == null) {
                blankImage = ImageLoader.getImage(-1);
            }
            if (this.hudIconA == null) {
                this.hudIconA = ImageLoader.getImage(5439500);
            }
            if (this.hudPanelLeft == null) {
                this.hudPanelLeft = ImageLoader.getImage(5439494);
            }
            if (this.hudPanelFill == null) {
                this.hudPanelFill = ImageLoader.getImage(5439495);
            }
            if (this.hudBarLeft == null) {
                this.hudBarLeft = ImageLoader.getImage(5439496);
            }
            if (this.hudBarFill == null) {
                this.hudBarFill = ImageLoader.getImage(5439497);
            }
            if (this.hudIconB == null) {
                this.hudIconB = ImageLoader.getImage(5439501);
            }
            if (this.speedBarFill == null) {
                this.speedBarFill = ImageLoader.getImage(5439492);
            }
            if (this.footerLeft == null) {
                this.footerLeft = ImageLoader.getImage(5439498);
            }
            if (this.footerFill == null) {
                this.footerFill = ImageLoader.getImage(5439499);
            }
            if (this.boostIcon == null) {
                this.boostIcon = ImageLoader.getImage(5439502);
            }
            if (this.boostFill == null) {
                this.boostFill = ImageLoader.getImage(5439493);
            }
            if (this.boostFillEnd == null) {
                this.boostFillEnd = ImageLoader.getImage(5439503);
            }
            if (this.hudLeftImage == null) {
                this.hudLeftImage = ImageLoader.getImage(5308420);
            }
            if (this.hudMidImage == null) {
                this.hudMidImage = ImageLoader.getImage(5308421);
            }
            if (this.hudRightImage == null) {
                this.hudRightImage = ImageLoader.getImage(5308422);
            }
            // The timer digits sit right of icon A and are centered on it vertically, and the
            // panel is centered on the digits. Example: icon height 20, digit height 10 and panel
            // height 16 give hudScoreY 2 + 10 - 5 = 7 and hudPanelY 7 - 3 = 4.
            this.hudIconAX = 2;
            this.hudIconAY = 2;
            int width = this.hudIconA.getWidth();
            int height = this.hudIconA.getHeight();
            byte digitH = this.digitHeight;
            this.hudScoreX = this.hudIconAX + width;
            this.hudScoreY = this.hudIconAY + (height >> 1) - (digitH >> 1);
            int panelHeight = this.hudPanelLeft.getHeight();
            this.hudPanelY = this.hudScoreY - (panelHeight - digitH >> 1);
            int barHeight = this.hudBarLeft.getHeight();
            this.hudBarY = this.hudPanelY + panelHeight + (barHeight >> 1);
            this.dialogX = this.hudBarY + barHeight;
            this.hudIconBY = this.hudPanelY;
            // Icon B sits at the right edge. The hudTime field starts six glyph widths left of it,
            // enough for drawNumber with six padded digits.
            this.hudPanelX = screenW - this.hudIconB.getWidth();
            this.hudTimeY = this.hudBarY - (digitH - barHeight >> 1);
            this.hudTimeX = this.hudPanelX - this.digitWidth * 6;
            // The speed bar image holds two frames side by side, empty and full, so one frame is
            // half its width.
            this.speedBarWidth = this.speedBarFill.getWidth() >> 1;
            this.speedBarHeight = this.speedBarFill.getHeight();
            this.speedBarX = this.hudScoreX + this.digitWidth * 6;
            this.speedBarY = 1;
            this.footerX = screenW - (screenW >> 2);
            this.boostX = 2;
            int iconWidth = this.boostIcon.getWidth();
            // The boost bar starts a third of the icon width into the icon and is aligned with the
            // icon's top.
            this.boostBarX = this.boostX + iconWidth / 3;
            this.boostBarY = screenH - this.boostIcon.getHeight();
            this.boostBarFullWidth = this.boostFill.getWidth();
            this.boostBarHeight = this.boostFill.getHeight();
            int endWidth = this.boostFillEnd.getWidth();
            // The footer panel starts after half the icon, the full bar and the end cap. This
            // replaces the quarter-screen value assigned above.
            this.footerX = (iconWidth >> 1) + this.boostBarX + this.boostBarFullWidth + endWidth;
            this.dialogY = screenH - this.boostBarY;
            System.currentTimeMillis();
            frameDelta = 0;
            // Award stacks are rebuilt empty on every level entry. They must exist before the
            // first results screen pushes to them.
            this.stackBuffers = new int[2][];
            this.stackTops = new int[2];
            resetStack(0);
            resetStack(1);
        } else if (screen == 3) {
            // The dialog is created only once. skipDialog keeps showScreen(0) from starting the
            // music, and the countdown then begins.
            ImageLoader.stopMusic();
            if (this.dialog == null) {
                this.dialog = new Dialog();
            }
            this.skipDialog = true;
            showScreen(0);
        }
        this.frameCounter++;
        levelFinished = false;
        this.lastBlinkTime = 0L;
        setMessage(null, true);
    }

    /**
     * Starts the reward burst at x, 8 units below a wheel: the front wheel when the rear is
     * grounded, otherwise the rear. tick keeps it spawning for 500 ms from pedalBurstTime.
     */
    private void placeHillSprite(int x) {
        this.pedalBurstTime = (int) elapsedTime;
        int y = this.bikeController.rearWheel.isGrounded() ? this.bikeController.frontWheel.position.getY() : this.bikeController.rearWheel.position.getY();
        this.pedalSprite.setPosition(x, y + 8);
        this.pedalSprite.lifetime = 50;
    }

    /**
     * Same as placeHillSprite, but for the penalty burst, timed by bikerBurstTime.
     */
    private void placeBikerSprite(int x) {
        this.bikerBurstTime = (int) elapsedTime;
        int y = this.bikeController.rearWheel.isGrounded() ? this.bikeController.frontWheel.position.getY() : this.bikeController.rearWheel.position.getY();
        this.bikerSprite.setPosition(x, y + 8);
        this.bikerSprite.lifetime = 50;
    }

    /**
     * Picks the flag trail from a zone value. 0 hides it, 1 and 2 choose its image, and any other
     * value leaves it as it was.
     */
    private void setFlagImage(int mode) {
        if (mode == 0) {
            this.flagVisible = false;
            return;
        }
        if (mode == 1) {
            this.flagSprite.image = this.flagImage;
            this.flagVisible = true;
            return;
        }
        if (mode == 2) {
            this.flagSprite.image = this.trackBgImage;
            this.flagVisible = true;
        }
    }

    /**
     * Switches at once and sets up the new screen. Because nextScreen stays set, the next tick
     * spends its frame completing the switch.
     */
    private void showScreen(int screen) {
        this.nextScreen = screen;
        switch (this.nextScreen) {
            case 0:
                // The world's music starts unless skipDialog asks to skip it once.
                if (!this.skipDialog) {
                    ImageLoader.playMusic(FrameTables.levelMusic[this.worldIndex], -1);
                } else {
                    this.skipDialog = false;
                }
                // Arms the start countdown and resets the clock. The dialog opened here must be
                // dismissed before the ride starts.
                this.finishedFlag = true;
                // Modes 0 and 6 show the track best and its medal, mode 1 shows the stage number
                // counted from 1, and the rest show the hint for the track's checkpointCount.
                if (gameMode != 0 && gameMode != 6) {
                    if (gameMode == 1) {
                        String[] args = {Integer.toString(stageIndex + 1)};
                        String text = ImageLoader.format(ImageLoader.getText(82), args);
                        this.dialog.show(ImageLoader.getText(77), text, null, this.dialogX, this.dialogY);
                    } else {
                        showMessageScreen(this.currentTrack.checkpointCount);
                    }
                } else {
                    this.medalIndex = medalForScore(this.trackScores[trackIndex]);
                    if (this.trackScores[trackIndex] > 0) {
                        this.dialog.show(ImageLoader.getText(77), new StringBuffer().append(ImageLoader.getText(79)).append(' ').append(this.medalIndex).append("\\n").append(ImageLoader.getText(80)).append(' ').append(this.trackScores[trackIndex]).append("\\n").append(ImageLoader.getText(65566)).toString(), loadTrackImage(this.medalIndex), this.dialogX, this.dialogY);
                    } else {
                        this.dialog.show(ImageLoader.getText(77), new StringBuffer().append(ImageLoader.getText(81)).append("\\n").append(ImageLoader.getText(65566)).toString(), loadTrackImage(this.medalIndex), this.dialogX, this.dialogY);
                    }
                }
                this.dialogOpen = true;
                this.countdownValue = 3;
                this.countdownTimer = 0L;
                elapsedTime = 0L;
                break;
            case 1:
                clearKeyFlags();
                ImageLoader.stopMusic();
                // Categories 0 to 2 are rated for every round outside mode 1 that did not fail.
                // Example: maxAir 55 against {40, 60, 80} reaches tier 0 and pays 500.
                if (gameMode != 1 && playState != 0) {
                    this.bonusA += awardBonus(0, this.maxAir);
                    this.bonusA += awardBonus(1, this.maxFlip);
                    this.bonusA += awardBonus(2, this.wheelieCount);
                }
                // stuntA counts mode 6 rounds won in a row, so a failed round resets it.
                if (gameMode == 6 && playState == 0) {
                    this.stuntA = 0;
                }
                if (gameMode == 6 && playState != 0) {
                    // oldState records whether the unlock was still missing. Flags only ever turn
                    // true here, so a change after the awards means this round unlocked it.
                    boolean oldState = !isModeUnlocked(0);
                    this.stuntA++;
                    this.stuntB += this.stunt;
                    this.airTotal += this.flipTotal;
                    this.stuntC += this.wheelieCount;
                    this.bonusB += awardBonus(6, this.stuntA);
                    this.bonusB += awardBonus(3, this.stuntB);
                    this.bonusB += awardBonus(4, this.airTotal);
                    this.bonusB += awardBonus(5, this.stuntC);
                    this.crashWarned = !isModeUnlocked(0) != oldState;
                }
                if (playState != 0) {
                    // Example: 4000 points, timeBonus 2800, bonusA 500 and bonusC 200 give a
                    // roundScore of 7500.
                    if (!this.doubleTapArmed) {
                        this.roundScore = this.totalScore + this.timeBonus + this.bonusA + this.bonusC;
                    } else {
                        this.roundScore = 25000;
                    }
                    this.runTotal += this.roundScore;
                }
                // lapsCount gains the round plus the mode 6 bonuses. At the end of a world or run
                // it also goes into lapsBest.
                if (playState != 0) {
                    this.lapsCount += this.roundScore + this.bonusB;
                }
                if (playState == 3 || playState == 4) {
                    this.lapsBest += this.lapsCount;
                }
                // trackScores keeps the best round per track outside mode 1. A new best opens its
                // own dialog before anything else.
                if (gameMode != 1 && playState != 0 && this.roundScore > this.trackScores[trackIndex]) {
                    this.trackBest = true;
                    this.trackScores[trackIndex] = this.roundScore;
                }
                if ((playState == 3 || playState == 4) && this.runTotal > this.levelScores[levelIndex]) {
                    this.levelScores[levelIndex] = this.runTotal;
                    this.dirty = true;
                }
                if (gameMode == 6 && playState != 0) {
                    if (!this.trackUnlocked[trackIndex]) {
                        this.trackUnlocked[trackIndex] = true;
                    }
                    this.dirty = true;
                }
                // Results order: a new track best (state 2) first, then queued awards (state 0),
                // then the summary (state 1). tick moves between them on fire.
                if (this.trackBest) {
                    setPlayState(2);
                    this.trackBest = false;
                    break;
                }
                if (!stackEmpty()) {
                    this.dirty = true;
                    setPlayState(0);
                    break;
                }
                setPlayState(1);
                break;
            case 2:
                // Mode 1 end screen. It shows the best stage time when any stage was finished, and
                // a fixed text otherwise.
                String text = ImageLoader.getText(136);
                if (this.bestStage != -1) {
                    String bestText = new StringBuffer().append(ImageLoader.format(new StringBuffer().append(ImageLoader.getText(101)).append(' ').toString(), new String[]{Integer.toString(this.bestStage + 1)})).append(formatTime(this.bestTime, true)).toString();
                    this.dialog.show(ImageLoader.getText(100), bestText, ImageLoader.getImage(5308417), this.dialogX, this.dialogY);
                } else {
                    this.dialog.show(ImageLoader.getText(100), text, null, this.dialogX, this.dialogY);
                }
                this.dialogOpen = true;
                break;
            default:
                break;
        }
        this.currentScreen = this.nextScreen;
    }

    /**
     * Runs one frame and returns 0, or a code for the caller: 1 and 3 for soft key codes 9 and 13,
     * 4 for soft key 15, and 5 or 6 for the pause and resume choices. Order within a frame:
     * pending switch, soft keys, clock, held states, fresh press, per-screen update, release
     * flags, soft keys, then a sleep to 40 ms.
     */
    public final int tick(int delta) {
        // A pending switch uses the whole frame, so input aimed at the old screen is dropped.
        if (this.nextScreen != -1) {
            this.currentScreen = this.nextScreen;
            this.nextScreen = -1;
            clearPendingInput();
            updateSoftKeys();
            return 0;
        }
        // Runs when a soft key event stored a code or a back press was seen. Pending input is
        // cleared first, so each event acts only once.
        if (this.pendingKeyCode != -1 || this.backPressed) {
            int key = this.pendingKeyCode;
            clearPendingInput();
            if (key == 9) {
                clearKeyFlags();
                return 1;
            }
            if (key == 13) {
                clearKeyFlags();
                return 3;
            }
            // Soft key 15 leaves the round with code 4. Once the mode 6 run is over, it asks for
            // the run summary instead.
            if (gameMode != 1 && ImageLoader.getSelectedSoftkey() == 15) {
                if (playState != 4) {
                    clearKeyFlags();
                    return 4;
                }
                this.summaryRequested = true;
            }
            // updateSoftKeys set pendingPause and pendingResume for the screen offering soft key
            // 1. Each yields its code once and is then cleared.
            if (this.pendingPause && ImageLoader.getSelectedSoftkey() == 1) {
                clearKeyFlags();
                this.pendingPause = false;
                return 5;
            }
            if (this.pendingResume && ImageLoader.getSelectedSoftkey() == 1) {
                clearKeyFlags();
                this.pendingResume = false;
                return 6;
            }
        }
        this.frameAccumulator += delta;
        frameDelta = delta;
        // Example: a 25 ms frame stays 25, a 120 ms stall is cut to 80, and a 40 ms frame gives
        // frameStep 2621, about 0.04 in 16.16.
        if (delta == 0) {
            frameDelta = 40;
        } else if (frameDelta >= 80) {
            frameDelta = 80;
        }
        frameStep = (frameDelta << 16) / 1000;
        // The clock runs only outside the results screen and once the countdown has reached 0.
        // 5999999 ms is 99:59.99, the most the two-digit minute field shows.
        if (this.currentScreen != 1 && this.countdownValue <= 0) {
            if ((elapsedTime += (long) frameDelta) > 5999999L) {
                elapsedTime = 5999999L;
            }
            if (gameMode == 1) {
                scoreTimer += (long) frameDelta;
            }
        }
        if (this.dialogOpen) {
            this.dialog.update(frameDelta);
        }
        // A key counts as held if its press flag is set or it was the last key down, so a quick
        // tap is still seen. Key 5 drives boost, 8 the tilt, and 6 and 4 steering; pedaling is on
        // whenever 8 is not held. rightHeld follows the same keys as downHeld.
        brakeHeld = fireRepeat || lastKeyDown == Canvas.KEY_NUM5;
        leftHeld = leftPressed || lastKeyDown == Canvas.KEY_NUM8;
        accelHeld = !leftHeld;
        upHeld = upPressed2 || lastKeyDown == Canvas.KEY_NUM6;
        downHeld = downPressed || lastKeyDown == Canvas.KEY_NUM4;
        rightHeld = downPressed || lastKeyDown == Canvas.KEY_NUM4;
        // A fresh press is handled once here. Screen 0 clears lastKeyDown right after, and results
        // screens clear it through setPlayState.
        if (lastKeyDown != 0) {
            switch (this.currentScreen) {
                case 0:
                    if (this.dialogOpen) {
                        // Either fire flag closes the countdown dialog.
                        if (fireHeld || fireFrame) {
                            this.dialogOpen = false;
                            this.dialog.close();
                        }
                    } else {
                        // Boost starts only with more than 200 energy, outside popups and the
                        // countdown. Holding key 5 then keeps renewing lastInputTime.
                        if (brakeHeld && boostEnergy > 200 && !this.bikeController.boosting && !this.popupActive && !this.finishedFlag) {
                            this.bikeController.setBoosting(true);
                            updateBoostLevel();
                            this.lastInputTime = elapsedTime;
                        }
                        if (brakeHeld && this.bikeController.boosting) {
                            this.lastInputTime = elapsedTime;
                        }
                    }
                    lastKeyDown = 0;
                    break;
                case 1:
                    switch (this.screenState) {
                        case 0:
                            if (fireHeld) {
                                // finishAttempt shows the next queued award. When none is left,
                                // the summary follows.
                                if (!finishAttempt()) {
                                    setPlayState(1);
                                }
                                clearKeyFlags();
                            }
                            break;
                        case 1:
                            if (fireHeld) {
                                // Fire on the summary: modes 0 and 6 replay the track after a
                                // failure, and mode 1 goes to the next stage or the final screen.
                                // After a mode 6 win or world end it only sets dirty.
                                if (gameMode == 0) {
                                    restartLevel();
                                } else if (gameMode == 6) {
                                    if (playState == 3) {
                                        this.dirty = true;
                                    } else if (playState == 4) {
                                        // After the mode 6 run has ended, fire shows the run
                                        // summary once, provided it was requested.
                                        if (this.summaryRequested && !this.summaryShown) {
                                            setPlayState(1);
                                            this.dirty = true;
                                        }
                                    } else if (playState == 0) {
                                        restartLevel();
                                    } else {
                                        this.dirty = true;
                                    }
                                } else if (gameMode == 1) {
                                    if (stageIndex < stageCount) {
                                        restartLevel();
                                    } else {
                                        showScreen(2);
                                    }
                                }
                                clearKeyFlags();
                                break;
                            }
                            // The right soft key leaves the results outside mode 3 and resets both
                            // summary flags.
                            if (lastKeyDown == GameCore.RIGHT_SOFTKEY && gameMode != 3) {
                                this.dirty = true;
                                lastKeyDown = 0;
                                this.summaryRequested = false;
                                this.summaryShown = false;
                            }
                            break;
                        case 2:
                            if (fireHeld) {
                                if (!stackEmpty()) {
                                    setPlayState(0);
                                } else {
                                    setPlayState(1);
                                }
                                clearKeyFlags();
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
        if (lastKeyUp != 0) {
            lastKeyUp = 0;
        }
        int step = frameDelta;
        switch (this.currentScreen) {
            case 0:
                if (!this.dialogOpen) {
                    // Ride controls run when the countdown is not active or has reached 0.
                    if (!this.finishedFlag || this.countdownValue <= 0) {
                        if (leftHeld) {
                            // Key 8 cancels boost and tilts the bike by one frame's worth of
                            // frameStep.
                            if (this.bikeController.boosting) {
                                this.bikeController.setBoosting(false);
                            }
                            this.bikeController.updateTilt((long) frameStep);
                        }
                        if (this.fadeActive) {
                            this.fadeLeft -= (long) frameDelta;
                            this.bikeController.updateTilt(this.fadeStep);
                            if (this.fadeLeft <= 0L) {
                                this.fadeActive = false;
                            }
                        }
                        // On the ground, 4 steers -1 and 6 steers +1, and with neither held the
                        // steering returns to 0. In the air only the rightHeld keys steer.
                        if (downHeld && this.bikeController.isGrounded()) {
                            this.bikeController.steer(frameStep, -1);
                        } else if (upHeld && this.bikeController.isGrounded()) {
                            this.bikeController.steer(frameStep, 1);
                        }
                        if (rightHeld && !this.bikeController.isGrounded()) {
                            this.bikeController.steer(frameStep, -1);
                        }
                        if (!downHeld && !upHeld && this.bikeController.isGrounded()) {
                            this.bikeController.steer(frameStep, 0);
                        }
                        // Pedaling stops during a fade. While both wheels are airborne in a
                        // running level, the flag trail spawns particles.
                        if (accelHeld && !this.fadeActive) {
                            this.bikeController.pedal((long) frameStep);
                            if (!instance.finishedFlag && !this.bikeController.frontWheel.grounded && !this.bikeController.rearWheel.grounded && !this.currentTrack.showResults) {
                                this.flagSprite.spawn();
                            }
                        }
                        // Seven exhaust particles per boosting frame: three from the rear emitter
                        // and two each from front and back.
                        if (this.bikeController.boosting && !this.currentTrack.showResults && !instance.finishedFlag) {
                            this.wheelSpriteRear.spawn();
                            this.wheelSpriteRear.spawn();
                            this.wheelSpriteRear.spawn();
                            this.wheelSpriteFront.spawn();
                            this.wheelSpriteFront.spawn();
                            this.wheelSpriteBack.spawn();
                            this.wheelSpriteBack.spawn();
                        }
                    }
                    // The block is labeled so the run-end branches can skip the rest of the update
                    // once the results screen has been started.
                    update: {
                        if (this.dialogOpen) {
                            // An open dialog freezes the clock by taking back this frame's time,
                            // never going below 0.
                            if ((elapsedTime -= (long) frameDelta) < 0L) {
                                elapsedTime = 0L;
                            }
                        } else {
                            // On entering a new segment in mode 1, the split for it is stored as
                            // the time since the earlier splits, and the balance against the best
                            // earlier stage is updated.
                            if (gameMode == 1 && this.splitIndex != this.currentTrack.segmentIndex) {
                                setMessage(ImageLoader.getText(137), false);
                                this.splitIndex = this.currentTrack.segmentIndex;
                                // Example: entering segment 2 at 50000 ms after a segment 1 split
                                // of 20000 stores 30000 in slot 2, which is still 0 when it is
                                // subtracted.
                                long split = elapsedTime;
                                for (int splitIdx = this.splitIndex; splitIdx > 0; splitIdx--) {
                                    split -= this.splitTimes[stageIndex][splitIdx];
                                }
                                this.splitTimes[stageIndex][this.splitIndex] = split;
                                int bestIdx = 0;
                                int sumTime = 0;
                                this.distanceBalance = 0L;
                                // The search starts with stage 0 as best and checks stages
                                // stageIndex-1 down to 1. Failed stages hold Long.MAX_VALUE, so a
                                // finished stage always wins over them.
                                for (int i = stageIndex - 1; i > 0; i--) {
                                    if (this.stageTimes[i] < this.stageTimes[bestIdx]) {
                                        bestIdx = i;
                                    }
                                }
                                if (stageIndex > 0) {
                                    // Example: best splits of 18000 and 29000 at split 2, with the
                                    // clock at 50000, give a balance of 3000, meaning slower.
                                    for (int i = 1; i < this.splitIndex + 1; i++) {
                                        sumTime = (int) (sumTime + this.splitTimes[bestIdx][i]);
                                    }
                                    this.distanceBalance = elapsedTime - sumTime;
                                }
                            }
                            // A message lives 2000 ms of game time. After that a queued message
                            // replaces it, or the message clears.
                            if (this.messageText != null && elapsedTime > this.messageStartTime + 2000L) {
                                if (this.queuedMessage != null) {
                                    this.messageSticky = false;
                                    setMessage(this.queuedMessage, false);
                                    this.queuedMessage = null;
                                } else {
                                    this.messageText = null;
                                    this.messageSticky = false;
                                }
                            }
                            // Once the run has ended, text 58 blinks every 400 ms of wall time,
                            // because the game clock is held still then.
                            if (levelFinished && nowTime - this.lastBlinkTime > 400L) {
                                this.lastBlinkTime = nowTime;
                                this.blinkState = !this.blinkState;
                                if (this.blinkState) {
                                    setMessage(ImageLoader.getText(58), true);
                                } else {
                                    setMessage(null, false);
                                }
                            }
                            // With boost available but unused, blinkState toggles every 400 ms of
                            // game time.
                            if (boostEnergy > 200 && !this.bikeController.boosting && elapsedTime - this.lastBlinkTime > 400L) {
                                this.lastBlinkTime = elapsedTime;
                                this.blinkState = !this.blinkState;
                            }
                            // Boost ends when its energy has run out or when 10000 ms pass without
                            // key 5; a negative meter is clamped to 0.
                            if (this.bikeController.boosting && boostEnergy < 0 || elapsedTime - this.lastInputTime > 10000L) {
                                if (boostEnergy < 0) {
                                    boostEnergy = 0;
                                }
                                this.bikeController.setBoosting(false);
                            }
                            // Drains one unit per ms, so a full 15000 lasts 15 s, and retunes the
                            // damping as the meter falls.
                            if (this.bikeController.boosting && boostEnergy >= 0 && !this.popupActive && !this.crashed) {
                                boostEnergy -= frameDelta;
                                updateBoostLevel();
                            }
                            // During the countdown the steering is held at 0 and the clock is kept
                            // back. Each 1000 ms lowers countdownValue: controls and the clock
                            // start at 0, about 3 s in, and finishedFlag clears a second later.
                            if (this.finishedFlag) {
                                this.countdownTimer += (long) frameDelta;
                                this.bikeController.steer(elapsedTime, 0);
                                if (this.countdownValue > 0 && elapsedTime > 0L) {
                                    elapsedTime -= (long) frameDelta;
                                }
                                if (this.countdownTimer > 1000L) {
                                    this.countdownValue--;
                                    this.countdownTimer = 0L;
                                    if (this.countdownValue < 0) {
                                        this.finishedFlag = false;
                                        setMessage(null, true);
                                    }
                                }
                            }
                            // A mode 3 hint freezes the clock while it is open. Fire closes it
                            // together with the dialog.
                            if (gameMode == 3 && this.popupActive) {
                                if (this.countdownValue > 0 && elapsedTime > 0L) {
                                    elapsedTime -= (long) frameDelta;
                                }
                                if (fireHeld || fireFrame) {
                                    this.popupActive = false;
                                    this.dialogOpen = false;
                                    fireRepeat = false;
                                    clearKeyFlags();
                                }
                            } else {
                                // Physics runs until the track starts its crash animation
                                // (showResults).
                                if (!this.currentTrack.showResults) {
                                    // simulate returns this frame's landing offset, or
                                    // Long.MAX_VALUE when nothing landed.
                                    long landingGap = this.bikeController.simulate(this.currentTrack, frameStep);
                                    if (this.hasStartTarget) {
                                        // Each 8 units the rear wheel moves past startTargetY pay
                                        // 40 energy, and startTargetY then jumps to the wheel,
                                        // dropping the remainder. Example: moving 20 units pays 80
                                        // energy.
                                        int startProgressX = this.bikeController.rearWheel.position.getX() - this.startTargetY;
                                        int startSteps;
                                        if ((startSteps = startProgressX / 8) > 0) {
                                            this.startTargetY = this.bikeController.rearWheel.position.getX();
                                            boostEnergy += startSteps * 40;
                                        }
                                        int startDistance;
                                        // A negative distance means the wheel has wrapped into the
                                        // next segment. The distance then adds the rest of the
                                        // previous segment width.
                                        if ((startDistance = this.bikeController.rearWheel.position.getX() - this.startTargetX) < 0) {
                                            startDistance = ScrollingLevel.segmentWidth - this.startTargetX + this.bikeController.rearWheel.position.getX();
                                        }
                                        int startProgress = startDistance / 8;
                                        // The attempt ends when both wheels stop slipping within
                                        // 200 steps, and more than 3 steps pay 5 points each.
                                        // Example: 96 units give 12 steps and 60 points.
                                        if (this.bikeController.frontWheel.slip == 0L && this.bikeController.rearWheel.slip == 0L && startProgress < 200) {
                                            this.hasStartTarget = false;
                                            if (startProgress > 3) {
                                                this.totalScore += startProgress * 5;
                                                this.stunt += startProgress;
                                                if (startProgress > this.maxAir) {
                                                    this.maxAir = startProgress;
                                                    setMessage(new StringBuffer().append(ImageLoader.getText(60)).append(' ').append(startProgress).append(ImageLoader.getText(57)).append("\\n").append("+").append(startProgress * 5).toString(), false);
                                                }
                                            }
                                        }
                                    }
                                    int airLevel;
                                    int airGain;
                                    // While grounded, every rise of the wheel gap over the last
                                    // value pays 25 energy, plus 40 more while boosting.
                                    if (this.bikeController.isGrounded() && (airGain = (airLevel = this.bikeController.getWheelGap()) - this.lastAirValue) > 0) {
                                        this.lastAirValue = airLevel;
                                        boostEnergy += airGain * 25;
                                        if (this.bikeController.boosting) {
                                            boostEnergy += airGain * 40;
                                        }
                                    }
                                    if (landingGap != Long.MAX_VALUE && !levelFinished) {
                                        // A positive tiltState on landing pays 10 points and 10
                                        // energy per unit and resets the gap base to 0.
                                        if (this.bikeController.tiltState > 0) {
                                            this.totalScore += this.bikeController.tiltState * 10;
                                            boostEnergy += this.bikeController.tiltState * 10;
                                            this.flipTotal += this.bikeController.tiltState;
                                            if (this.bikeController.tiltState > this.maxFlip) {
                                                this.maxFlip = this.bikeController.tiltState;
                                                setMessage(new StringBuffer().append(ImageLoader.getText(59)).append(' ').append(this.bikeController.tiltState).append(ImageLoader.getText(57)).append("\\n").append("+").append(this.bikeController.tiltState * 10).toString(), false);
                                            }
                                            jumpCount++;
                                            this.lastAirValue = 0;
                                        }
                                        // flatValue rates the landing from the 16.16 offset. An
                                        // offset of 0 gives 10, 6554 gives 9, and 32768 gives 3.
                                        long gapXAbs = absLong(landingGap);
                                        // landing quality: above 8 is a clean landing, lower values hurt more
                                        int flatValue;
                                        if ((flatValue = 10 - (int) (gapXAbs * 14L >> 16)) > 8) {
                                            setMessage(new StringBuffer().append(ImageLoader.getText(61)).append(' ').append(this.bikeController.tiltState).append(ImageLoader.getText(57)).append("\\n").append("+").append(this.bikeController.tiltState * 10).toString(), true);
                                            // A clean landing calls pedal with 196608, three
                                            // seconds in the units frameStep uses, and pays 20
                                            // energy per tilt unit.
                                            this.bikeController.pedal(196608L);
                                            boostEnergy += this.bikeController.tiltState * 20;
                                            flipCount++;
                                        } else if (this.bikeController.tiltState > 4) {
                                            if (flatValue > 7) {
                                                setFadeTimer(80L, 800L);
                                                this.bikeController.position = (int) (this.bikeController.position - (gapXAbs >> 6));
                                                this.flashColor = 16777215;
                                            } else if (flatValue > 6) {
                                                setFadeTimer(80L, 1200L);
                                                this.bikeController.position = (int) (this.bikeController.position - (gapXAbs >> 3));
                                                this.flashColor = 16777215;
                                            } else if (flatValue > 2) {
                                                setFadeTimer(120L, 1700L);
                                                this.bikeController.position = (int) (this.bikeController.position - (gapXAbs >> 2));
                                                this.flashColor = 16777215;
                                            } else if (flatValue > 0) {
                                                setFadeTimer(190L, 2000L);
                                                this.bikeController.position = (int) (this.bikeController.position - (gapXAbs >> 1));
                                                this.flashColor = 16777215;
                                            } else {
                                                setFadeTimer(330L, 2000L);
                                                this.bikeController.position = (int) (this.bikeController.position - gapXAbs);
                                                this.flashColor = 16777215;
                                            }
                                            this.boostFlash = true;
                                            placeBikerSprite(this.bikeController.frontWheel.position.getX());
                                            setFlagImage(this.bikeController.getZone());
                                        }
                                        // The dust count follows the rating, 25 - 2 * flatValue,
                                        // so a perfect landing gives 5 and a rating of 3 gives 19.
                                        this.cursorSprite.setSpawnParams((byte) 1, (byte) (25 - (flatValue << 1)));
                                        Kart landingWheel;
                                        // The dust starts at the front wheel unless that wheel is
                                        // grounded, otherwise at the rear. Its vertical velocity
                                        // is flipped and doubled, and its acceleration doubles the
                                        // horizontal part.
                                        if (!this.bikeController.frontWheel.isGrounded()) {
                                            landingWheel = this.bikeController.frontWheel;
                                        } else {
                                            landingWheel = this.bikeController.rearWheel;
                                        }
                                        this.cursorSprite.moveTo(landingWheel.position);
                                        FixedVector cvec = landingWheel.getVelocity();
                                        cvec.set(cvec.x, -cvec.y << 1);
                                        this.cursorSprite.setVelocity(cvec);
                                        this.cursorSprite.acceleration = new FixedVector(cvec.x << 1, cvec.y);
                                        for (int i = 0; i < 25; i++) {
                                            this.cursorSprite.spawn();
                                        }
                                        // The first landing on segment type 4 during one contact
                                        // pays 1500, counts toward category 2, and starts the
                                        // reward burst at the collected item.
                                        if (!this.landedFlag && (this.bikeController.frontWheel.segment == 4 || this.bikeController.rearWheel.segment == 4)) {
                                            this.landedFlag = true;
                                            this.totalScore += 1500;
                                            this.wheelieCount++;
                                            setFlagImage(this.bikeController.getZone());
                                            int checkpointX = this.bikeController.frontWheel.isGrounded() ? this.bikeController.rearWheel.position.getX() : this.bikeController.frontWheel.position.getX();
                                            placeHillSprite(this.currentTrack.collectItem(checkpointX));
                                        }
                                    }
                                    // Touching segment 4 without such a landing pays 1000 during a
                                    // start-target attempt. Otherwise it costs a fifth of trackEnd
                                    // and shows a red flash.
                                    if ((this.bikeController.frontWheel.segment == 4 || this.bikeController.rearWheel.segment == 4) && !this.landedFlag) {
                                        this.landedFlag = true;
                                        if (this.hasStartTarget) {
                                            this.totalScore += 1000;
                                            this.wheelieCount++;
                                            placeHillSprite(this.currentTrack.collectItem(this.bikeController.frontWheel.position.getX()));
                                        } else {
                                            setFadeTimer(250L, 2200L);
                                            this.bikeController.position -= this.bikeController.trackEnd / 5;
                                            setFlagImage(this.bikeController.getZone());
                                            this.flashColor = 16711680;
                                            this.boostFlash = true;
                                            placeBikerSprite(this.bikeController.frontWheel.position.getX());
                                        }
                                    }
                                    if (elapsedTime - this.pedalBurstTime < 500L) {
                                        for (int i = 0; i < 25; i++) {
                                            this.pedalSprite.spawn();
                                        }
                                    }
                                    if (elapsedTime - this.bikerBurstTime < 500L) {
                                        for (int i = 0; i < 25; i++) {
                                            this.bikerSprite.spawn();
                                        }
                                    }
                                    // The contact ends only when neither wheel is on segment 4.
                                    if (this.landedFlag && this.bikeController.frontWheel.segment != 4 && this.bikeController.rearWheel.segment != 4) {
                                        this.landedFlag = false;
                                    }
                                    if (boostEnergy > 15000) {
                                        boostEnergy = 15000;
                                    }
                                    // Segment type 1 empties the meter, which the check below
                                    // turns into a crash.
                                    if (this.bikeController.frontWheel.segment == 1 || this.bikeController.rearWheel.segment == 1) {
                                        this.bikeController.position = 0;
                                    }
                                    // Segment 3 at speed gives a short tilt impulse: the shortest
                                    // above a third of MAX_LEVEL, a longer one above a quarter.
                                    if (this.bikeController.frontWheel.segment == 3 || this.bikeController.rearWheel.segment == 3) {
                                        if (this.bikeController.getSpeed() > GameScene.MAX_LEVEL / 3) {
                                            setFadeTimer(20L, 20L);
                                        } else if (this.bikeController.getSpeed() > GameScene.MAX_LEVEL >> 2) {
                                            setFadeTimer(50L, 100L);
                                        }
                                    }
                                    // Segment 2 above a third of MAX_LEVEL drains frameDelta * 50
                                    // * speed / MAX_LEVEL per frame. Example: 40 ms at half of
                                    // MAX_LEVEL drains 1000.
                                    if ((this.bikeController.frontWheel.segment == 2 || this.bikeController.rearWheel.segment == 2) && this.bikeController.getSpeed() > GameScene.MAX_LEVEL / 3) {
                                        long impactDrain = frameDelta * 50 * this.bikeController.getSpeed() / GameScene.MAX_LEVEL;
                                        this.bikeController.position = (int) (this.bikeController.position - impactDrain);
                                        this.boostFlash = true;
                                        placeBikerSprite(this.bikeController.frontWheel.position.getX());
                                        setFlagImage(this.bikeController.getZone());
                                    }
                                    // position is the meter the footer bar draws as position /
                                    // trackEnd. When it reaches 0, the rider crashes.
                                    if (this.bikeController.position <= 0) {
                                        this.bikeController.position = 0;
                                        crash(elapsedTime);
                                    }
                                    if (this.flagVisible) {
                                        this.flagSprite.spawn();
                                    }
                                } else if (this.currentTrack.distanceSteps < 8) {
                                    if (this.currentTrack.showResults) {
                                        this.wheelSprite.moveTo(this.bikeController.frontWheel.position);
                                        this.bodySprite.moveTo(this.bikeController.rearWheel.position);
                                        this.seatSprite.moveTo(this.bikeController.frontWheel.position);
                                        this.handleSprite.moveTo(this.bikeController.rearLink.pointB);
                                        this.frameSprite.moveTo(this.bikeController.frontLink.pointB);
                                        this.wheelSprite.spawn();
                                        this.bodySprite.spawn();
                                        this.seatSprite.spawn();
                                        this.handleSprite.spawn();
                                        this.frameSprite.spawn();
                                    }
                                    this.currentTrack.updateProgress(elapsedTime);
                                } else if (this.currentTrack.distanceSteps == 8 && elapsedTime > this.currentTrack.progressTimer + 1500L) {
                                    playState = 0;
                                    if (gameMode == 1) {
                                        finishStage();
                                        break update;
                                    }
                                    finishTime = elapsedTime;
                                    showScreen(1);
                                    break update;
                                }
                                // The emitters below update in both the riding branch and the
                                // crash branch.
                                if (this.flagVisible) {
                                    this.flagSprite.moveTo(this.bikeController.frontLink.pointB);
                                    this.flagSprite.update();
                                }
                                this.cursorSprite.update();
                                this.pedalSprite.update();
                                this.bikerSprite.update();
                                this.lineSprite.update();
                                // Exhaust is aimed with 1.25 times the rear wheel's horizontal
                                // speed and starts 262144 (4.0 in 16.16) left of the rear link.
                                // The three streams sit 4 units apart vertically and differ by
                                // 32768 in vertical speed.
                                if (this.bikeController.boosting) {
                                    long rearWheelTop = this.bikeController.rearWheel.velocity.x + (this.bikeController.rearWheel.velocity.x >> 2);
                                    long rearTop = this.bikeController.rearLink.pointB.x - 262144L;
                                    long rearFlip = this.bikeController.rearLink.pointB.y - 174762L;
                                    this.wheelSpriteFront.setVelocity(new FixedVector(rearWheelTop, this.bikeController.rearWheel.velocity.y + 32768L));
                                    this.wheelSpriteBack.setVelocity(new FixedVector(rearWheelTop, this.bikeController.rearWheel.velocity.y - 32768L));
                                    this.wheelSpriteRear.setVelocity(new FixedVector(rearWheelTop, this.bikeController.rearWheel.velocity.y));
                                    this.wheelSpriteRear.moveTo(new FixedVector(rearTop, rearFlip));
                                    this.wheelSpriteFront.moveTo(new FixedVector(rearTop, rearFlip - 262144L));
                                    this.wheelSpriteBack.moveTo(new FixedVector(rearTop, rearFlip + 262144L));
                                    this.wheelSpriteRear.update();
                                    this.wheelSpriteFront.update();
                                    this.wheelSpriteBack.update();
                                }
                                this.wheelSprite.update();
                                this.bodySprite.update();
                                this.seatSprite.update();
                                this.handleSprite.update();
                                this.frameSprite.update();
                                // The run ends on the first frame the track rejects the front
                                // wheel position.
                                this.crashed = !this.currentTrack.handlePointer(this.bikeController.frontWheel.position);
                                if (this.crashed) {
                                    if (!levelFinished) {
                                        crashTime = nowTime;
                                        // On that frame the time is fixed, boost stops and the
                                        // bonuses are set. timeBonus is (90000 - time) / 10, never
                                        // below 0, so 62000 ms gives 2800. bonusC pays 100 per
                                        // clean landing.
                                        adjustTieTime();
                                        finishTime = elapsedTime;
                                        levelFinished = true;
                                        this.hasStartTarget = false;
                                        setMessage(null, false);
                                        this.bikeController.setBoosting(false);
                                        this.timeBonus = (int) (90000L - finishTime);
                                        this.timeBonus = this.timeBonus < 0 ? 0 : this.timeBonus;
                                        this.timeBonus /= 10;
                                        this.bonusC = flipCount * 100;
                                    } else {
                                        // While waiting, the clock is held still. After 2000 ms of
                                        // wall time the results open.
                                        if (elapsedTime < 5999999L) {
                                            elapsedTime -= (long) frameDelta;
                                        }
                                        if (nowTime > crashTime + 2000L) {
                                            levelFinished = false;
                                            // Modes other than 0 and 6 finish through finishStage,
                                            // which advances stageIndex before opening the
                                            // results.
                                            if (gameMode != 0 && gameMode != 6) {
                                                playState = 2;
                                                finishStage();
                                            } else {
                                                if (gameMode == 6 && playState != 0) {
                                                    // In mode 6 the route's last segment (5) ends the world. Worlds 0
                                                    // and 1 move on to the next world (state 3), and the
                                                    // last world ends the run (state 4).
                                                    if (this.currentSegment == 5) {
                                                        if (this.worldIndex < 2) {
                                                            playState = 3;
                                                        } else {
                                                            playState = 4;
                                                        }
                                                    } else {
                                                        playState = 2;
                                                    }
                                                } else {
                                                    playState = 2;
                                                }
                                                showScreen(1);
                                            }
                                        }
                                    }
                                    // scoreTimer is seeded from the clock once per level, since
                                    // resetLevelState sets firstFrame, and then drives the ghost
                                    // marker.
                                    if (this.firstFrame) {
                                        scoreTimer = elapsedTime;
                                        this.firstFrame = false;
                                    }
                                    this.currentTrack.updateGhostMarker(scoreTimer);
                                }
                            }
                        }
                    }
                    if (this.boostFlash) {
                        if (this.flashRising) {
                            // Alpha steps by 1000 / (1000 / step) per frame: 40 at 40 ms and 83 at
                            // 80 ms. One cycle takes 14 frames at 40 ms, so the two-cycle pulse
                            // lasts about 1.1 s.
                            this.flashAlpha += 1000 / (1000 / step);
                            if (this.flashAlpha >= 255) {
                                this.flashAlpha = 255;
                                this.flashRising = false;
                            }
                        } else {
                            this.flashAlpha -= 1000 / (1000 / step);
                            if (this.flashAlpha <= 0) {
                                this.flashAlpha = 0;
                                this.flashRising = true;
                                this.flashCycles--;
                            }
                        }
                        if (this.flashCycles == 0) {
                            this.flashCycles = 2;
                            this.boostFlash = false;
                        }
                    }
                }
                break;
            default:
                break;
        }
        // Releases take effect only now, after the frame has read the press flags. Key 2 holds no
        // state, so only its release flag is cleared.
        if (upReleased) {
            upReleased = false;
        }
        if (leftReleased) {
            leftPressed = false;
            leftReleased = false;
        }
        if (downReleased) {
            downPressed = false;
            downReleased = false;
        }
        if (upReleased2) {
            upPressed2 = false;
            upReleased2 = false;
        }
        if (fireReleased) {
            fireRepeat = false;
            fireReleased = false;
        }
        if (softKeyReleased) {
            fireFrame = false;
            softKeyReleased = false;
        }
        // Soft keys are refreshed, then the thread sleeps out the rest of 40 ms from nowTime,
        // which caps the rate near 25 frames per second.
        updateSoftKeys();
        long workTime = System.currentTimeMillis() - nowTime;
        if (workTime < 40L) {
            try {
                Thread.sleep(40L - workTime);
            } catch (InterruptedException unused) {
            }
        }
        return 0;
    }

    /**
     * Consumes a fire press so it acts only once.
     */
    private static void clearKeyFlags() {
        fireHeld = false;
        fireFrame = false;
    }

    /**
     * Screen 1 draws the frozen scene under the tiled background with the dialog centered on top.
     * Screen 2 draws only the dialog on the sky color. Anchor 3 centers on both axes.
     */
    public final void paint(Graphics graphics) {
        switch (this.currentScreen) {
            case 0:
                paintScene(graphics);
                return;
            case 1:
                graphics.setColor(ScrollingLevel.skyColor);
                graphics.fillRect(0, 0, ScrollingLevel.screenWidth, ScrollingLevel.screenHeight);
                int screenW = ImageLoader.getWidth();
                int screenH = ImageLoader.getHeight();
                paintScene(graphics);
                paintBackground(graphics, screenH);
                this.dialog.paint(graphics, screenW >> 1, screenH >> 1, 3);
                return;
            case 2:
                graphics.setColor(ScrollingLevel.skyColor);
                graphics.fillRect(0, 0, ScrollingLevel.screenWidth, ScrollingLevel.screenHeight);
                this.dialog.paint(graphics, ImageLoader.getWidth() >> 1, ImageLoader.getHeight() >> 1, 3);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the track and particles offset by the track scroll, then the HUD, but only while
     * riding with no dialog open. A dialog or popup is drawn last, on top.
     */
    private void paintScene(Graphics graphics) {
        this.currentTrack.paint(graphics);
        if (!this.currentTrack.showResults && this.flagVisible) {
            this.flagSprite.paint(graphics, this.currentTrack.scrollX, this.currentTrack.scrollY);
        }
        this.pedalSprite.paint(graphics, this.currentTrack.scrollX, this.currentTrack.scrollY);
        this.bikerSprite.paint(graphics, this.currentTrack.scrollX, this.currentTrack.scrollY);
        this.cursorSprite.paint(graphics, this.currentTrack.scrollX, this.currentTrack.scrollY);
        this.lineSprite.paint(graphics, this.currentTrack.scrollX, this.currentTrack.scrollY);
        if (this.currentScreen == 0 && !this.dialogOpen) {
            int screenW = ImageLoader.getWidth();
            int screenH = ImageLoader.getHeight();
            // The clip is reset before each HUD part because drawDigit and the bars narrow it.
            graphics.setClip(0, 0, screenW, screenH);
            int messageY = this.digitHeight * 3;
            DrawUtil.drawPanel(graphics, this.hudPanelLeft, this.hudPanelFill, this.hudPanelX, this.hudPanelY);
            graphics.drawImage(this.hudIconA, this.hudIconAX, this.hudIconAY, 20);
            // The timer uses the hudScore position, and the score or split balance uses the
            // hudTime position. Mode 3 shows no score.
            drawTime(graphics, elapsedTime, this.hudScoreX, this.hudScoreY);
            graphics.setClip(0, 0, screenW, screenH);
            DrawUtil.drawBar(graphics, this.hudBarLeft, this.hudBarFill, screenW >> 2, this.hudBarY);
            graphics.drawImage(this.hudIconB, this.hudPanelX, this.hudIconBY, 20);
            if (gameMode != 1) {
                if (gameMode != 3) {
                    drawNumber(graphics, this.totalScore, this.hudTimeX, this.hudTimeY, 6);
                }
            } else {
                if (this.distanceBalance != 0L) {
                    // glyph 11 is shown when behind the best run, 12 when ahead
                    int mark = 12;
                    if (this.distanceBalance > 0L) {
                        mark = 11;
                    }
                    drawDigit(graphics, (byte) mark, this.hudTimeX - this.digitWidth, this.hudTimeY, this.digitWidth, this.digitHeight);
                }
                drawTime(graphics, this.distanceBalance, this.hudTimeX, this.hudTimeY);
            }
            graphics.setClip(0, 0, screenW, screenH);
            // Energy fill: 7500 of 15000 shows half the bar. Frame 0 is drawn whole, and frame 1
            // is clipped to the fill plus 2 pixels.
            int speedFill = boostEnergy * this.speedBarWidth / 15000;
            DrawUtil.drawFrame(graphics, this.speedBarX, this.speedBarY, 20, this.speedBarFill, this.speedBarWidth, 0);
            graphics.setClip(this.speedBarX, this.speedBarY, speedFill + 2, this.speedBarHeight);
            DrawUtil.drawFrame(graphics, this.speedBarX, this.speedBarY, 20, this.speedBarFill, this.speedBarWidth, 1);
            graphics.setClip(0, 0, screenW, screenH);
            DrawUtil.drawPanel(graphics, this.footerLeft, this.footerFill, this.footerX, screenH - this.footerLeft.getHeight());
            graphics.drawImage(this.boostIcon, this.boostX, screenH, 36);
            // The footer bar shows the meter as a share of its full width. The flash overlays it,
            // and the end cap follows its right edge.
            int barWidth = this.bikeController.position * this.boostBarFullWidth / this.bikeController.trackEnd;
            graphics.setClip(this.boostBarX, this.boostBarY, barWidth, this.boostBarHeight);
            graphics.drawImage(this.boostFill, this.boostBarX, this.boostBarY, 20);
            if (this.boostFlash) {
                fillTranslucent(graphics, this.boostBarX, this.boostBarY, barWidth, this.boostBarHeight, this.flashColor, this.flashAlpha);
            }
            graphics.setClip(0, 0, screenW, screenH);
            graphics.drawImage(this.boostFillEnd, this.boostBarX + barWidth, screenH - this.footerLeft.getHeight(), 36);
            // Countdown banner. It is fixed in world space from its first frame, slides left as
            // the track scrolls, and hides once fully off screen.
            if (this.hudVisible) {
                if (!this.hudReady) {
                    this.hudBaseX = this.currentTrack.getScrollX();
                    this.hudCurX = this.currentTrack.getScrollX();
                    this.hudReady = true;
                }
                this.hudCurX = this.currentTrack.getScrollX();
                // Countdown 2 shows frame 0, 1 shows frame 1, and other values show frame 2;
                // nothing shows at 3. Example: a 90-pixel middle strip has 30-pixel thirds, so
                // frame 0 is centered 15 pixels into it.
                int tag = 2;
                if (this.countdownValue == 2) {
                    tag = 0;
                } else if (this.countdownValue == 1) {
                    tag = 1;
                }
                int frameWidth = this.hudMidImage.getWidth() / 3;
                int xoffset = this.hudLeftImage.getWidth() + frameWidth * (tag + 1) - (frameWidth >> 1) + (this.hudBaseX - this.hudCurX);
                int bannerX = this.hudBaseX - this.hudCurX;
                int bannerY = screenHeight >> 2;
                graphics.drawImage(this.hudLeftImage, bannerX, bannerY, 6);
                graphics.drawImage(this.hudMidImage, bannerX + this.hudLeftImage.getWidth(), bannerY, 6);
                if (this.countdownValue < 3) {
                    DrawUtil.drawFrame(graphics, xoffset, bannerY, 3, this.hudRightImage, this.hudRightImage.getWidth() / 3, tag);
                }
                if (bannerX < -(this.hudLeftImage.getWidth() + this.hudMidImage.getWidth())) {
                    this.hudVisible = false;
                }
            }
            // In mode 1 only texts 137 and 58 are shown. Messages wrap to the screen width, and
            // each extra line moves down by 4 pixels plus the font height.
            if (this.messageText != null && this.currentScreen == 0
                    && (gameMode != 1 || gameMode == 1 && (this.messageText.equals(ImageLoader.getText(137)) || this.messageText.equals(ImageLoader.getText(58))))) {
                int posY = messageY;
                int lineWidth = ImageLoader.getWidth();
                graphics.setClip(0, 0, lineWidth, ImageLoader.getHeight());
                posY += 4;
                String[] lines;
                if ((lines = Menu.wrapText(this.messageText, fontSmall, lineWidth)).length == 1) {
                    fontSmall.drawString(graphics, lines[0], lineWidth >> 1, posY, 17);
                } else {
                    for (int i = 0; i < lines.length; i++) {
                        fontSmall.drawString(graphics, lines[i], lineWidth >> 1, posY, 17);
                        posY += 4 + fontSmall.getHeight();
                    }
                }
            }
        }
        if (this.dialogOpen || this.popupActive) {
            int screenW = ImageLoader.getWidth();
            int screenH = ImageLoader.getHeight();
            graphics.setClip(0, 0, screenW, screenH);
            paintBackground(graphics, screenH);
            this.dialog.paint(graphics, screenW >> 1, screenH >> 1, 3);
        }
    }

    /**
     * Tiles the image down from the top, with one extra row covering any remainder. Example: a
     * height of 320 with 50-pixel tiles draws 7 rows.
     */
    private void paintBackground(Graphics graphics, int height) {
        if (this.bgImage != null) {
            int tileH = this.bgImage.getHeight();
            int rows = (height / tileH) + 1;
            int y = 0;
            for (int i = 0; i < rows; i++) {
                graphics.drawImage(this.bgImage, 0, y, 20);
                y += tileH;
            }
        }
    }

    /**
     * Forwards keys to an open dialog, then turns them into flags. Type 0 is a press, 1 a release
     * and 3 a soft key event; any other type only updates backPressed.
     */
    public final void handleKeyEvent(int keyCode, int type) {
        if (this.dialogOpen) {
            this.dialog.keyEvent(keyCode, type);
        }
        int key = ImageLoader.getKeyChar(keyCode);
        // Back is key 5 pressed down (type == 0), or softkey index 0 on a softkey event (type == 3).
        this.backPressed = type == 0 && key == Canvas.KEY_NUM5 || type == 3 && ImageLoader.getSoftkeyIndex(keyCode) == 0;
        // Soft key events reach tick through pendingKeyCode and lastKeyDown. Both fire flags
        // become whether the event counts as back.
        if (type != 0 && type != 1) {
            if (type == 3) {
                this.pendingKeyCode = keyCode;
                lastKeyDown = keyCode;
                fireFrame = this.backPressed;
                fireHeld = this.backPressed;
            }
        } else {
            if (type == 0) {
                if (this.currentScreen == 0) {
                    if (key == Canvas.KEY_STAR) {
                        this.doubleTapArmed = true;
                    } else if (this.doubleTapArmed) {
                        // debug shortcuts entered after '*'
                        switch (key) {
                            case Canvas.KEY_POUND:
                                // '#' ends the round like a normal finish. Mode 1 goes through
                                // finishStage, and other modes outside 0 and 6 do nothing.
                                if (gameMode != 0 && gameMode != 6) {
                                    if (gameMode == 1) {
                                        playState = 2;
                                        finishStage();
                                    }
                                    break;
                                }
                                if (gameMode == 6 && playState != 0) {
                                    if (this.currentSegment == 5) {
                                        if (this.worldIndex < 2) {
                                            playState = 3;
                                        } else {
                                            playState = 4;
                                        }
                                    } else {
                                        playState = 2;
                                    }
                                } else {
                                    playState = 2;
                                }
                                showScreen(1);
                                break;
                            // 0 toggles showDebug, 1 crashes, 3 applies item 4, and 7 and 9 each
                            // add 2000 energy.
                            case Canvas.KEY_NUM0:
                                showDebug = !showDebug;
                                break;
                            case Canvas.KEY_NUM1:
                                crash(elapsedTime);
                                break;
                            case Canvas.KEY_NUM3:
                                applyPowerup(4);
                                break;
                            case Canvas.KEY_NUM7:
                                boostEnergy += 2000;
                                updateBoostLevel();
                                break;
                            case Canvas.KEY_NUM9:
                                boostEnergy += 2000;
                                updateBoostLevel();
                                break;
                            default:
                                break;
                        }
                        this.doubleTapArmed = false;
                        return;
                    }
                }
                // A press clears the 4 and 6 steering flags, so only the latest of them counts.
                // Key 2 only updates lastKeyDown, and other keys set no flag.
                upPressed2 = false;
                downPressed = false;
                lastKeyDown = key;
                switch (key) {
                    case Canvas.KEY_NUM2:
                        return;
                    case Canvas.KEY_NUM4:
                        downPressed = true;
                        return;
                    case Canvas.KEY_NUM5:
                        fireRepeat = true;
                        fireHeld = true;
                        break;
                    case Canvas.KEY_NUM6:
                        upPressed2 = true;
                        return;
                    case Canvas.KEY_NUM8:
                        leftPressed = true;
                        return;
                    default:
                        break;
                }
                return;
            }
            // For keys without a flag, lastKeyUp keeps the raw code so the soft key check below
            // can match it.
            if (type == 1) {
                lastKeyUp = key;
                switch (key) {
                    case Canvas.KEY_NUM2:
                        upReleased = true;
                        break;
                    case Canvas.KEY_NUM4:
                        downReleased = true;
                        break;
                    case Canvas.KEY_NUM5:
                        fireReleased = true;
                        break;
                    case Canvas.KEY_NUM6:
                        upReleased2 = true;
                        break;
                    case Canvas.KEY_NUM8:
                        leftReleased = true;
                        break;
                    default:
                        lastKeyUp = keyCode;
                        break;
                }
                // The left softkey released ends the soft-key fire flag.
                if (lastKeyUp == GameCore.LEFT_SOFTKEY) {
                    softKeyReleased = true;
                    return;
                }
            }
        }
    }

    /**
     * Drops pending input before pausing.
     */
    public final void pauseGame() {
        clearPendingInput();
        GameMidlet.instance.pause();
    }

    /**
     * Resumes by restarting the level without restarting the music.
     */
    public final void resumeGame() {
        clearPendingInput();
        this.skipDialog = true;
        restartLevel();
    }

    /**
     * Sets the starting values for a level: 3000 boost energy and playState -1. The mode 1 best
     * time resets only at stage 0. Burst times at Integer.MIN_VALUE make elapsedTime minus them
     * exceed 2^31, so no burst shows at the start.
     */
    private void resetLevelState() {
        elapsedTime = 0L;
        scoreTimer = 0L;
        this.firstFrame = true;
        this.totalScore = 0;
        this.wheelieCount = 0;
        this.bonusA = 0;
        this.bonusB = 0;
        boostEnergy = 3000;
        this.hasStartTarget = false;
        this.flipTotal = 0;
        this.maxFlip = 0;
        jumpCount = 0;
        flipCount = 0;
        this.stunt = 0;
        this.maxAir = 0;
        playState = -1;
        if (stageIndex == 0) {
            this.bestTime = Integer.MAX_VALUE;
            this.bestStage = -1;
        }
        this.splitIndex = 0;
        this.pedalBurstTime = Integer.MIN_VALUE;
        this.bikerBurstTime = Integer.MIN_VALUE;
    }

    /**
     * Resets the level state and closes mode 3 popups, then resets the track and reopens screen 0
     * with its countdown dialog.
     */
    private void restartLevel() {
        resetLevelState();
        if (gameMode == 3) {
            this.popupActive = false;
            this.dialogOpen = false;
            if (this.dialog != null) {
                this.dialog.close();
            }
            this.menuItemIndex = 0;
        } else {
            showDebug = false;
        }
        setMessage(null, false);
        levelFinished = false;
        this.bikeController.setBoosting(false);
        this.lastBlinkTime = 0L;
        // The track is reset before beginFrame and resetState, and the HUD banner is rearmed after
        // it.
        this.currentTrack.reset();
        this.currentTrack.beginFrame();
        this.flagVisible = false;
        this.currentTrack.resetState();
        resetHudState();
        showScreen(0);
        setMessage(null, false);
    }

    private void resetHudState() {
        this.hudReady = false;
        this.hudVisible = true;
        this.hudBaseX = 0;
        this.hudCurX = 0;
    }

    private void clearPendingInput() {
        this.pendingKeyCode = -1;
        this.backPressed = false;
    }

    /**
     * Sets the soft keys for the current screen and substate. On the results screens it also arms
     * pendingPause or pendingResume, so tick knows whether soft key 1 means pause or resume there.
     */
    private void updateSoftKeys() {
        ImageLoader.clearSoftkeys();
        switch (this.currentScreen) {
            case 0:
                if (this.dialogOpen) {
                    ImageLoader.setSoftkey(1, 1);
                    return;
                }
                ImageLoader.setSoftkey(9, 0);
                return;
            case 1:
                switch (this.screenState) {
                    case 0:
                        ImageLoader.setSoftkey(1, 1);
                        return;
                    case 1:
                        if (gameMode != 1) {
                            // Once the mode 6 run is over, soft key 15 is offered only until the
                            // summary has been requested.
                            if (playState == 4 && !this.summaryRequested) {
                                ImageLoader.setSoftkey(15, 1);
                                ImageLoader.setSoftkey(13, 3);
                            } else if (playState == 4 && this.summaryRequested) {
                                ImageLoader.setSoftkey(13, 3);
                            }
                        }
                        if (playState != 4) {
                            if (gameMode == 6 && playState != 0) {
                                ImageLoader.setSoftkey(15, 1);
                                ImageLoader.setSoftkey(13, 3);
                                return;
                            }
                            if (gameMode == 1) {
                                ImageLoader.setSoftkey(15, 1);
                                ImageLoader.setSoftkey(13, 3);
                                return;
                            }
                            if (gameMode == 3) {
                                ImageLoader.setSoftkey(1, 1);
                                this.pendingPause = true;
                                return;
                            }
                            ImageLoader.setSoftkey(36, 1);
                            ImageLoader.setSoftkey(13, 3);
                            return;
                        }
                        break;
                    case 2:
                        ImageLoader.setSoftkey(1, 1);
                        if (gameMode != 6 && gameMode != 0) {
                            this.pendingPause = true;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 2:
                this.pendingResume = true;
                ImageLoader.setSoftkey(1, 1);
                break;
            default:
                break;
        }
    }

    public final int getMedal() {
        return this.medalIndex;
    }

    /**
     * Returns medal 0 to 5 from score bands starting at 10000, 15000, 20000, 22500 and 25000.
     * Example: 18000 gives 2.
     */
    public static int medalForScore(int score) {
        if (score < 10000) {
            return 0;
        }
        if (score < 15000) {
            return 1;
        }
        if (score < 20000) {
            return 2;
        }
        if (score < 22500) {
            return 3;
        }
        if (score < 25000) {
            return 4;
        }
        return 5;
    }

    /**
     * Keeps existing track scores and allocates them only on first use.
     */
    private void initScores() {
        if (this.trackScores == null) {
            this.trackScores = new int[99];
        }
        for (int i = 0; i < this.unlockedFlags.length; i++) {
            this.unlockedFlags[i] = false;
        }
    }

    /**
     * Ignored after the run has ended. x is in 16.16, so 327680 becomes 5.
     */
    public final void setStartTarget(long x) {
        if (!levelFinished) {
            this.hasStartTarget = true;
            this.startTargetX = (int) (x >> 16);
            this.startTargetY = this.startTargetX;
        }
    }

    /**
     * Drops all images, sprites and level data, so enterScreen 0, 1 and 2 must run again before
     * the next frame. Scores and unlocks stay.
     */
    public final void releaseResources() {
        if (this.currentTrack != null) {
            this.currentTrack.releaseImages();
            this.currentTrack = null;
        }
        this.trackLayouts = null;
        this.bikeController = null;
        this.stageTimes = null;
        this.splitTimes = null;
        this.bgImage = null;
        if (this.dialog != null) {
            this.dialog.close();
            this.dialog = null;
        }
        this.trackBgImage = null;
        this.flagImage = null;
        this.flagSprite = null;
        this.hillImage = null;
        this.cursorImage = null;
        this.pedalSprite = null;
        this.bikerSprite = null;
        this.pedalImage = null;
        this.lineSprite = null;
        this.wheelImage = null;
        this.handleImage = null;
        this.wheelSpriteFront = null;
        this.wheelSpriteBack = null;
        this.wheelSpriteRear = null;
        this.bikeImage = null;
        this.seatImage = null;
        this.bodyImage = null;
        this.frameImage = null;
        this.wheelSprite = null;
        this.bodySprite = null;
        this.seatSprite = null;
        this.handleSprite = null;
        this.frameSprite = null;
        this.digitImage = null;
        blankImage = null;
        this.hudIconA = null;
        this.hudPanelLeft = null;
        this.hudPanelFill = null;
        this.hudBarLeft = null;
        this.hudBarFill = null;
        this.hudIconB = null;
        this.speedBarFill = null;
        this.footerLeft = null;
        this.footerFill = null;
        this.boostIcon = null;
        this.boostFill = null;
        this.boostFillEnd = null;
        this.hudRightImage = null;
        this.hudLeftImage = null;
        this.hudMidImage = null;
    }

    /**
     * Opens the hint for index as a popup. For index 2 it adds track objects 38 to 40 side by side
     * with 3-pixel gaps on a solid fill, which needs currentTrack loaded.
     */
    public final void showMessageScreen(int index) {
        clearKeyFlags();
        this.menuItemIndex = index;
        String text = ImageLoader.getText(FrameTables.tutorialTexts[this.menuItemIndex]);
        if (this.menuItemIndex == 2) {
            // strip of three track objects shown next to the hint
            int width = this.currentTrack.objectImages[38].getWidth() + this.currentTrack.objectImages[39].getWidth() + this.currentTrack.objectImages[40].getWidth() + 6;
            int height = this.currentTrack.objectImages[38].getHeight() + 3;
            Image image = Image.createImage(width, height);
            Graphics g = image.getGraphics();
            g.setColor(3740165);
            g.fillRect(0, 0, width, height);
            g.drawImage(this.currentTrack.objectImages[38], 0, 3, 20);
            g.drawImage(this.currentTrack.objectImages[39], this.currentTrack.objectImages[38].getWidth() + 3, 3, 20);
            g.drawImage(this.currentTrack.objectImages[40], this.currentTrack.objectImages[38].getWidth() + this.currentTrack.objectImages[39].getWidth() + 6, 3, 20);
            this.dialog.show(null, text, image, this.dialogX, this.dialogY);
        } else {
            this.dialog.show(null, text, null, this.dialogX, this.dialogY);
        }
        this.popupActive = true;
        this.dialogOpen = true;
    }

    /**
     * Shows a forced message for the given index. Indexes not listed leave the message as it is.
     */
    public final void setScreenIndex(int index) {
        switch (index) {
            case 2:
                setMessage(ImageLoader.getText(65579), true);
                return;
            case 3:
            case 7:
                setMessage(ImageLoader.getText(65580), true);
                return;
            case 4:
            case 6:
                setMessage(ImageLoader.getText(65581), true);
                break;
            case 5:
                setMessage(ImageLoader.getText(65582), true);
                return;
            default:
                break;
        }
    }

    /**
     * Applies item i, where -1 and 5 do nothing. Mode 1 pays no points for items 1 to 3 and skips
     * their burst.
     */
    public final void applyPowerup(int i) {
        if (i > -1 && i != 5) {
            boolean showBurst = !(gameMode == 1 && (i == 1 || i == 2 || i == 3));
            if (showBurst) {
                this.lineSprite.setPosition(this.currentTrack.hitX, this.currentTrack.hitY);
                this.lineSprite.setSpawnParams((byte) 1, (byte) 10);
                this.lineSprite.acceleration = new FixedVector(0, 2);
                // Ten burst particles, each with 32768 (half a unit in 16.16) more horizontal
                // speed than the last, starting from the track's last hit point.
                FixedVector v = new FixedVector(-5, -2);
                this.lineSprite.setVelocity(v);
                for (int n = 0; n < 10; n++) {
                    v.x += 32768L;
                    this.lineSprite.setVelocity(v);
                    this.lineSprite.spawn();
                }
            }
            switch (i) {
                case 0:
                    boostEnergy += 1000;
                    return;
                case 1:
                    if (gameMode != 1) {
                        this.totalScore += 200;
                        setMessage(ImageLoader.getText(54), false);
                        return;
                    }
                    break;
                case 2:
                    if (gameMode != 1) {
                        this.totalScore += 500;
                        setMessage(ImageLoader.getText(55), false);
                        return;
                    }
                    break;
                case 3:
                    if (gameMode != 1) {
                        this.totalScore += 1000;
                        setMessage(ImageLoader.getText(56), false);
                    }
                    break;
                case 4:
                    // Item 4 moves the bike one step forward and refreshes the flag trail for the
                    // new zone.
                    this.bikeController.stepForward();
                    setFlagImage(this.bikeController.getZone());
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Draws mm:ss:hh from ms with overlapping glyphs. Example: 83450 gives 01:23:45. Each part
     * starts where the previous one ended, minus a quarter glyph.
     */
    private void drawTime(Graphics graphics, long time, int x, int y) {
        int gap = this.digitWidth >> 2;
        int x1 = drawNumber(graphics, (int) (time / 60000L), x, y, 2) - gap;
        int x2 = x1 + drawDigit(graphics, (byte) 10, x1 - 1, y, this.digitWidth, this.digitHeight) - gap;
        int x3 = drawNumber(graphics, (int) (time / 1000L % 60L), x2 - 1, y, 2) - gap;
        int x4 = x3 + drawDigit(graphics, (byte) 10, x3 - 1, y, this.digitWidth, this.digitHeight) - gap;
        drawNumber(graphics, (int) (time / 10L % 100L), x4 - 1, y, 2);
    }

    /**
     * Draws the absolute value in strip glyphs and returns the x after the last glyph. zeroPad
     * fixes the digit count and drops higher digits, so 42 with 6 shows 000042. A zeroPad of 0
     * skips leading zeros but keeps at least one digit.
     */
    private int drawNumber(Graphics graphics, int value, int x, int y, int zeroPad) {
        int number = value > 0 ? value : -value;
        int pos = 1;
        // digitBuffer is filled from the least significant end across all 14 places.
        for (int i = this.digitBuffer.length - 1; i >= 0; i--) {
            this.digitBuffer[i] = (byte) (number / pos % 10);
            pos *= 10;
        }
        int start = 0;
        if (zeroPad != 0) {
            start = this.digitBuffer.length - zeroPad;
        } else {
            while (start < this.digitBuffer.length - 1 && this.digitBuffer[start] == 0) {
                start++;
            }
        }
        for (; start < this.digitBuffer.length; start++) {
            x += drawDigit(graphics, this.digitBuffer[start], x, y, this.digitWidth, this.digitHeight);
        }
        return x;
    }

    /**
     * Clips to one glyph and shifts the strip so glyph digit falls inside the clip. It returns the
     * advance, four fifths of the width (8 for 10), so glyphs overlap.
     */
    private int drawDigit(Graphics graphics, byte digit, int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
        graphics.drawImage(this.digitImage, x - digit * w, y, 20);
        return w - w / 5;
    }

    /**
     * Blends color at alpha over the rectangle. color must have zero alpha bits, since alpha is
     * ORed into the top byte.
     */
    public static void fillTranslucent(Graphics graphics, int x, int y, int w, int h, int color, int alpha) {
        int argb = color | alpha << 24;
        // The fill is drawn in 16-pixel-wide tiles with alpha blending. One extra tile covers the
        // remainder, cut to w, since MicroEmulator's drawRGB does not clip.
        int columns = w / 16;
        int[] pixels = new int[h << 4];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = argb;
        }
        graphics.setClip(x, y, w, h);
        // Example: a width of 40 gives tiles of 16, 16 and 8 pixels.
        for (int column = 0; column <= columns; column++) {
            graphics.drawRGB(pixels, 0, 16, x, y, Math.min(16, w - (column << 4)), h, true);
            x += 16;
        }
    }

    /**
     * Long.MIN_VALUE comes back negative, because its negation overflows.
     */
    private static long absLong(long value) {
        if (value > 0L) {
            return value;
        }
        return -value;
    }

    /**
     * Best run total for the current world and route.
     */
    public final int getBestLap() {
        return this.levelScores[this.worldIndex * 6 + this.currentRoute];
    }

    /**
     * null clears both the shown and the queued text. A forced text always shows and becomes
     * sticky. A normal text shows unless a sticky one is up, in which case it waits in the queue
     * slot.
     */
    private void setMessage(String text, boolean force) {
        if (text == null) {
            this.queuedMessage = null;
            this.messageText = null;
            this.messageSticky = false;
        } else if (!this.messageSticky || force) {
            this.messageText = text;
            this.messageSticky = force;
            this.messageStartTime = elapsedTime;
        } else {
            this.queuedMessage = text;
        }
    }

    /**
     * duration is in ms. stepMs becomes a per-frame tilt step in the same 16.16 seconds as
     * frameStep: 1700 gives 111411.
     */
    private void setFadeTimer(long duration, long stepMs) {
        this.fadeActive = true;
        this.fadeLeft = duration;
        this.fadeStep = (stepMs << 16) / 1000L;
    }

    /**
     * While boosting, more energy means less damping: none above 12000, 1 above 10000, 2 above
     * 7500, and 32 otherwise.
     */
    private void updateBoostLevel() {
        if (this.bikeController.boosting) {
            if (boostEnergy > 12000) {
                this.bikeController.setDamping(0);
                return;
            }
            if (boostEnergy > 10000) {
                this.bikeController.setDamping(1);
                return;
            }
            if (boostEnergy > 7500) {
                this.bikeController.setDamping(2);
                return;
            }
            this.bikeController.setDamping(32);
        }
    }

    /**
     * Unless showDebug is set, stops boost, starts the track's crash sequence and throws five
     * debris pieces with random speeds plus half the bike speed. Example: the front piece moves
     * right at 65536 to 196607 plus that share, and upward at 131072 to 262143.
     */
    private void crash(long inputTime) {
        if (!showDebug) {
            this.bikeController.setBoosting(false);
            this.lastBlinkTime = 0L;
            this.currentTrack.startProgress(inputTime);
            long yieldMs = this.bikeController.getSpeed() >> 1;
            Random rng = new Random();
            long frontWheelX = absLong(rng.nextLong()) % 131072L + 65536L;
            long frontWheelY = -(absLong(rng.nextLong()) % 131072L + 131072L);
            this.wheelSprite.setVelocity(new FixedVector(frontWheelX + yieldMs, frontWheelY));
            long backWheelX = absLong(rng.nextLong()) % 131072L + 65536L;
            long backWheelY = -(absLong(rng.nextLong()) % 131072L + 131072L);
            this.bodySprite.setVelocity(new FixedVector(-(backWheelX + yieldMs), backWheelY));
            long seatX = absLong(rng.nextLong()) % 131072L + 196608L;
            long seatY = absLong(rng.nextLong()) % 131072L + 131072L;
            this.seatSprite.setVelocity(new FixedVector(-(seatX + yieldMs), -seatY));
            long handleX = absLong(rng.nextLong()) % 131072L + 196608L;
            long handleY = absLong(rng.nextLong()) % 131072L + 262144L;
            this.handleSprite.setVelocity(new FixedVector(-(handleX + yieldMs), -handleY));
            long frameX = absLong(rng.nextLong()) % 262144L + 196608L;
            long frameY = absLong(rng.nextLong()) % 131072L + 131072L;
            this.frameSprite.setVelocity(new FixedVector(frameX + yieldMs, -frameY));
        }
    }

    // avoids a finish time that ties the best stage time
    private void adjustTieTime() {
        // Example: a best of 45670 and a finish of 45678 share 4567 hundredths, so the finish
        // becomes 45660, one hundredth faster.
        if (gameMode == 1 && elapsedTime / 10L == this.bestTime / 10) {
            finishTime = elapsedTime = (elapsedTime / 10L - 1L) * 10L;
        }
    }

    /**
     * Enters a results substate and opens its dialog: 0 the next award, 1 the round or run
     * summary, 2 a new track best. In mode 6, state 1 also advances the world or segment and
     * stores the run snapshot.
     */
    private void setPlayState(int next) {
        this.screenState = next;
        switch (this.screenState) {
            case 0:
                finishAttempt();
                return;
            case 1:
                if (gameMode == 1) {
                    // finishStage has already advanced stageIndex, so here it is the 1-based
                    // number of the stage just run.
                    if (playState == 0) {
                        String text = ImageLoader.format(ImageLoader.getText(135), new String[]{Integer.toString(stageIndex)});
                        showDialog(ImageLoader.getText(133), text, null);
                    } else {
                        String text2 = new StringBuffer().append(ImageLoader.format(new StringBuffer().append(ImageLoader.getText(92)).append(' ').toString(), new String[]{Integer.toString(stageIndex)})).append(formatTime(finishTime, true)).toString();
                        showDialog(ImageLoader.getText(85), text2, null);
                    }
                } else if (gameMode == 3) {
                    this.tutorialDone = true;
                    if (this.menuItemIndex < 8) {
                        showDialog(null, ImageLoader.getText(65577), null);
                    } else {
                        showDialog(null, ImageLoader.getText(65576), null);
                    }
                } else if (playState == 0) {
                    showDialog(ImageLoader.getText(133), ImageLoader.getText(134), null);
                } else if (playState == 4 && this.summaryRequested) {
                    showDialog(ImageLoader.getText(98), new StringBuffer().append(ImageLoader.getText(99)).append(' ').append(this.lapsBest).toString(), ImageLoader.getImage(5242886));
                    this.summaryShown = true;
                } else {
                    showDialog(ImageLoader.getText(85),
                            new StringBuffer().append(ImageLoader.getText(86)).append(' ').append(this.totalScore).append("\\n").append(ImageLoader.getText(87))
                            .append(' ').append(formatTime(finishTime, true)).append("\\n").append(ImageLoader.getText(88)).append(' ').append(this.timeBonus)
                            .append("\\n").append(ImageLoader.getText(89)).append(' ').append(this.bonusC).append("\\n").append(ImageLoader.getText(90))
                            .append(' ').append(this.bonusA).append("\\n").append(ImageLoader.getText(91)).append(' ').append(this.roundScore).toString(),
                            ImageLoader.getImage(5308416));
                }
                // Clears key memory so the press that opened this dialog does not act on it.
                lastKeyDown = 0;
                lastKeyUp = 0;
                if (gameMode == 6) {
                    // World done: the next world starts at segment 0, lapsCount restarts and
                    // maxWorld rises. Run done: bestScore keeps the higher total and the snapshot
                    // is cleared. Otherwise a round that did not fail moves to the next segment.
                    if (playState == 3) {
                        this.worldIndex++;
                        this.currentSegment = 0;
                        this.lapsCount = 0;
                        if (this.worldIndex > this.maxWorld) {
                            this.maxWorld = (byte) this.worldIndex;
                        }
                        this.dirty = true;
                    } else if (playState == 4) {
                        this.hasSavedGame = false;
                        if (bestScore < this.lapsBest) {
                            bestScore = this.lapsBest;
                        }
                        this.dirty = true;
                        resetTurnCounters();
                    } else if (playState != 0) {
                        this.currentSegment++;
                        this.dirty = true;
                    }
                    // Every state except the end of the run stores the snapshot that saveProgress
                    // writes.
                    if (playState != 4) {
                        this.savedSegment = this.currentSegment;
                        this.savedWorld = this.worldIndex;
                        this.savedRoute = this.currentRoute;
                        this.savedPoints = this.stuntA;
                        this.savedTime = this.lapsCount;
                        this.savedBest = this.lapsBest;
                        this.dirty = true;
                        return;
                    }
                }
                break;
            case 2:
                // The new-best dialog shows the score and its medal strip.
                this.medalIndex = medalForScore(this.trackScores[trackIndex]);
                showDialog(ImageLoader.getText(41),
                        new StringBuffer().append(ImageLoader.getText(65583)).append("\\n").append(ImageLoader.getText(65584)).append(' ')
                        .append(this.trackScores[trackIndex]).append("\\n").append(ImageLoader.getText(79)).append(' ').append(this.medalIndex).toString(), loadTrackImage(this.medalIndex));
                this.dirty = true;
                break;
            default:
                break;
        }
    }

    /**
     * Formats ms as m:ss:hh, writing 00 for minutes under one. Example: 83450 gives 1:23:45, and
     * 5000 gives 00:05:00.
     */
    private static String formatTime(long inputTime, boolean hundredths) {
        StringBuffer buf = new StringBuffer();
        if (inputTime > 59999L) {
            buf.append(inputTime / 60000L);
            buf.append(":");
            inputTime %= 60000L;
        } else {
            buf.append("00:");
        }
        long seconds = inputTime / 1000L;
        if (seconds < 10L) {
            buf.append("0");
        }
        buf.append(seconds);
        long fraction = inputTime % 1000L / 10L;
        if (fraction > 9L) {
            buf.append(":");
        } else if (fraction > -1L) {
            buf.append(":0");
        }
        return buf.append(fraction).toString();
    }

    /**
     * Replaces the dialog content, sized to the screen minus 16 pixels and the soft key bar, and
     * marks the dialog open.
     */
    private void showDialog(String title, String body, Image icon) {
        this.dialog.setContent(title, body, icon, ImageLoader.getWidth() - 16, ImageLoader.getHeight() - ImageLoader.getSoftkeyHeight() - 16);
        this.dialogOpen = true;
    }

    /**
     * Only mode 0 has a condition, tier 0 of category 6; every other value counts as unlocked.
     */
    protected final boolean isModeUnlocked(int mode) {
        boolean unlocked = true;
        if (mode == 0) {
            unlocked = hasMedal(6, 0);
        }
        return unlocked;
    }

    /**
     * A mode 1 finish faster than the best becomes the new best and its recording is kept. The
     * recording is then cleared either way, the stage time stored, and stageIndex advanced before
     * the results open.
     */
    private void finishStage() {
        adjustTieTime();
        // Only time trial records laps; the tutorial ends through here with no recording.
        if (gameMode == 1 && playState != 0 && finishTime < this.bestTime) {
            this.bestTime = (int) finishTime;
            this.bestStage = stageIndex;
            this.currentTrack.saveRecording();
        }
        this.currentTrack.clearRecording();
        this.distanceBalance = 0L;
        if (gameMode == 1) {
            // Failed stages store Long.MAX_VALUE so the split search prefers any finished stage.
            // stageIndex must still be below stageCount here.
            this.stageTimes[stageIndex] = playState != 0 ? finishTime : Long.MAX_VALUE;
        }
        stageIndex++;
        showScreen(1);
    }

    protected final boolean hasMedal(int group, int medal) {
        return this.unlockedFlags[group * 3 + medal];
    }

    /**
     * Pops one award pair and shows it, returning whether there was one. Categories 3 to 6 use
     * their own title and body texts, and the body is formatted with the reward amount.
     */
    private boolean finishAttempt() {
        boolean hasQueue = !stackEmpty();
        if (hasQueue) {
            int group = popValue(0);
            int medal = popValue(1);
            String title;
            String body;
            if (group != 4 && group != 6 && group != 3 && group != 5) {
                title = ImageLoader.getText(107);
                body = ImageLoader.getText(124);
            } else {
                title = ImageLoader.getText(108);
                body = ImageLoader.getText(125);
            }
            // Tier 0 uses medalNames[1], since the medal name index is offset by one.
            String msg = new StringBuffer().append(ImageLoader.getText(109)).append("\\n").append(ImageLoader.getText(FrameTables.galleryTexts[group][0])).append(' ')
                    .append(ImageLoader.getText(FrameTables.medalNames[medal + 1])).append("\\n")
                    .append(ImageLoader.format(body, new String[]{Integer.toString(levelRewards[group][medal])})).toString();
            if (group == 6 && this.crashWarned) {
                msg = new StringBuffer().append(msg).append("\\n").append(ImageLoader.getText(111)).toString();
                this.crashWarned = false;
            }
            showDialog(title, msg, ImageLoader.getImage(FrameTables.medalImages[medal]));
        }
        return hasQueue;
    }

    /**
     * Rates one category, sets its unlock flag and pushes the award when it pays. Categories 0 to
     * 2 pay on every round that reaches a tier, while 3 to 6 pay only when the tier beats
     * bestLevelReached. Example: airTotal 2500 reaches tier 1 of category 4 and pays 40000 unless
     * tier 1 was already reached.
     */
    private int awardBonus(int category, int amount) {
        int bonusAward = 0;
        if (bonusTier(category, amount) != -1) {
            int levelReached = bonusTier(category, amount);
            this.unlockedFlags[category * 3 + levelReached] = true;
            int reward = 0;
            if (isSpecialTrack(category) && levelReached > this.bestLevelReached[category]) {
                reward = levelRewards[category][levelReached];
            } else if (!isSpecialTrack(category) && levelReached != -1) {
                reward = levelRewards[category][levelReached];
            }
            bonusAward = reward;
            if (reward > 0) {
                pushValue(0, category);
                pushValue(1, levelReached);
            }
            if (levelReached > this.bestLevelReached[category]) {
                this.bestLevelReached[category] = levelReached;
            }
        }
        return bonusAward;
    }

    /**
     * Returns the highest tier whose threshold is met, or -1 below the first. Example: 12 in {5,
     * 10, 15} gives 1.
     */
    private static int bonusTier(int category, int amount) {
        int[] arr = levelThresholds[category];
        int levelResult = -1;
        for (int i = 0; i < arr.length; i++) {
            if (amount >= arr[i]) {
                levelResult = i;
            }
        }
        return levelResult;
    }

    /**
     * Categories 3 to 6 are the mode 6 run totals.
     */
    private static boolean isSpecialTrack(int tr) {
        if (tr != 4 && tr != 6 && tr != 3 && tr != 5) {
            return false;
        }
        return true;
    }

    /**
     * Eight slots each. A results screen rates at most seven categories.
     */
    private void resetStack(int which) {
        this.stackBuffers[which] = new int[8];
        this.stackTops[which] = 0;
    }

    /**
     * Push and pop go through both stacks in step, so stackEmpty only needs to check stack 0.
     */
    private void pushValue(int which, int value) {
        this.stackBuffers[which][this.stackTops[which]++] = value;
    }

    private int popValue(int which) {
        // Callers check stackEmpty first, because popping an empty stack would index slot -1.
        int value = this.stackBuffers[which][this.stackTops[which] - 1];
        this.stackTops[which]--;
        return value;
    }

    private boolean stackEmpty() {
        if (this.stackTops[0] == 0) {
            return true;
        }
        return false;
    }

    /**
     * Builds a strip of five slots on a solid background: the first unlockedCount slots show the
     * earned image and the rest the lock image. It returns null when the earned image is missing.
     * Example: medal 2 gives two earned and three locked slots.
     */
    private static Image loadTrackImage(int unlockedCount) {
        Image stateImg = ImageLoader.getImage(262158);
        Image defaultImg = null;
        int x = 0;
        if (stateImg != null) {
            Image lockImg = ImageLoader.getImage(262159);
            Graphics g = (defaultImg = Image.createImage(stateImg.getWidth() * 5, stateImg.getHeight())).getGraphics();
            g.setColor(3740165);
            g.fillRect(0, 0, stateImg.getWidth() * 5, stateImg.getHeight());
            for (int i = 0; i < unlockedCount; i++) {
                g.drawImage(stateImg, x, 0, 20);
                x += stateImg.getWidth();
            }
            for (int i = unlockedCount; i < 5; i++) {
                g.drawImage(lockImg, x, 0, 20);
                x += stateImg.getWidth();
            }
        }
        return defaultImg;
    }

    public final int getLaps() {
        return this.lapsBest;
    }

    public final int getLapCount() {
        return this.lapsCount;
    }

    /**
     * Wipes all progress and the run snapshot and sets dirty. bestLevelReached goes back to -1.
     */
    public final void resetAll() {
        for (int i = 0; i < this.trackUnlocked.length; i++) {
            this.trackUnlocked[i] = false;
        }
        for (int i = 0; i < this.trackScores.length; i++) {
            this.trackScores[i] = 0;
        }
        for (int i = 0; i < this.levelScores.length; i++) {
            this.levelScores[i] = 0;
        }
        for (int i = 0; i < this.unlockedFlags.length; i++) {
            this.unlockedFlags[i] = false;
        }
        for (int i = 0; i < this.bestLevelReached.length; i++) {
            this.bestLevelReached[i] = -1;
        }
        resetTurnCounters();
        bestScore = 0;
        this.tutorialDone = false;
        this.maxWorld = 0;
        this.dirty = true;
    }

    /**
     * Writes progress in a fixed order that loadProgress reads back field for field: 99 booleans,
     * 99 and 18 ints, 21 booleans, then the flags, snapshot and totals, 659 bytes in all. An
     * IOException leaves the record unsaved.
     */
    public final void saveProgress() {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(byteStream);
        try {
            for (int i = 0; i < this.trackUnlocked.length; i++) {
                stream.writeBoolean(this.trackUnlocked[i]);
            }
            for (int i = 0; i < this.trackScores.length; i++) {
                stream.writeInt(this.trackScores[i]);
            }
            for (int i = 0; i < this.levelScores.length; i++) {
                stream.writeInt(this.levelScores[i]);
            }
            for (int i = 0; i < this.unlockedFlags.length; i++) {
                stream.writeBoolean(this.unlockedFlags[i]);
            }
            stream.writeBoolean(this.tutorialDone);
            stream.writeByte(this.maxWorld);
            stream.writeBoolean(this.hasSavedGame);
            stream.writeInt(this.savedWorld);
            stream.writeInt(this.savedRoute);
            stream.writeInt(this.savedSegment);
            stream.writeInt(this.savedPoints);
            stream.writeInt(this.savedBest);
            stream.writeInt(this.savedTime);
            stream.writeInt(this.airTotal);
            stream.writeInt(this.stuntB);
            stream.writeInt(this.stuntC);
            stream.writeInt(bestScore);
            for (int i = 0; i < this.bestLevelReached.length; i++) {
                stream.writeInt(this.bestLevelReached[i]);
            }
            stream.close();
            ImageLoader.saveRecord(saveStoreName, byteStream.toByteArray(), 0);
        } catch (IOException unused) {
        }
    }

    /**
     * Reads the record in saveProgress order, and a missing record changes nothing. A short record
     * stops with an EOFException, keeping the fields read so far and skipping applyLoadedState.
     */
    public final void loadProgress() {
        byte[] bytes;
        if ((bytes = ImageLoader.loadRecord(saveStoreName)) != null) {
            try {
                ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
                DataInputStream stream = new DataInputStream(byteStream);
                for (int i = 0; i < this.trackUnlocked.length; i++) {
                    this.trackUnlocked[i] = stream.readBoolean();
                }
                for (int i = 0; i < this.trackScores.length; i++) {
                    this.trackScores[i] = stream.readInt();
                }
                for (int i = 0; i < this.levelScores.length; i++) {
                    this.levelScores[i] = stream.readInt();
                }
                for (int i = 0; i < this.unlockedFlags.length; i++) {
                    this.unlockedFlags[i] = stream.readBoolean();
                }
                this.tutorialDone = stream.readBoolean();
                this.maxWorld = stream.readByte();
                this.hasSavedGame = stream.readBoolean();
                this.savedWorld = stream.readInt();
                this.savedRoute = stream.readInt();
                this.savedSegment = stream.readInt();
                this.savedPoints = stream.readInt();
                this.savedBest = stream.readInt();
                this.savedTime = stream.readInt();
                this.airTotal = stream.readInt();
                this.stuntB = stream.readInt();
                this.stuntC = stream.readInt();
                bestScore = stream.readInt();
                for (int i = 0; i < this.bestLevelReached.length; i++) {
                    this.bestLevelReached[i] = stream.readInt();
                }
                applyLoadedState();
                stream.close();
            } catch (IOException unused) {
            }
        }
    }

    /**
     * Restores the mode 6 run from the snapshot, the reverse of the copy in setPlayState. It also
     * switches gameMode to 6, even when hasSavedGame is false.
     */
    public final void applyLoadedState() {
        gameMode = 6;
        this.worldIndex = this.savedWorld;
        this.currentRoute = this.savedRoute;
        this.currentSegment = this.savedSegment;
        this.stuntA = this.savedPoints;
        this.lapsCount = this.savedTime;
        this.lapsBest = this.savedBest;
    }
}
