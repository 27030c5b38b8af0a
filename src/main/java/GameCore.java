/*
 * Drives the game from one thread: run calls frame about every 40 ms, which drains key events
 * queued by the Canvas callbacks, advances loading or the current screen, and repaints. Navigation
 * is table driven: go resolves a target through SCREENS, trims or extends the history, unloads
 * resource groups no longer needed and starts load, which spreads GameScreen's load steps over
 * frames before enter builds the menu and softkeys. update turns a screen's result code, or a menu
 * event matched against ITEMS in choose, into the next go or back. GameScreen does the
 * screen-specific work of every callback, keyed by screen id.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The screen engine: a full-screen Canvas whose frame loop runs GameScreen's callbacks over the
 * screen table below. Each screen loads the resource groups it needs (unloading the others),
 * builds its menu when it is a menu screen, and leaves through its next screen (-2), back to the
 * screen it came from (-3), or through its exits (positive codes) and the targets of its items.
 * Going to a screen that is already in the history returns to it.
 */
public final class GameCore extends Canvas implements Runnable {
    /**
     * Target frame length in ms, also the time budget of each load call.
     */
    private static final int FRAME_TIME = 40;
    /**
     * STAY and NONE share -1; STAY is read as an item target, NONE as a missing text, condition or
     * next screen.
     */
    private static final int STAY = -1;
    private static final int BACK = -3;
    private static final int NONE = -1;
    private static final int ITEM = 0;
    private static final int CHOICE = 1;
    private static final int VALUE = 2;
    /**
     * Raw key codes of the softkeys, translated by ImageLoader.pressSoftkey in handleKey.
     */
    static final int LEFT_SOFTKEY = -6;
    static final int RIGHT_SOFTKEY = -7;
    /**
     * Resource of the title animation shown on screen 0's menu.
     */
    private static final int TITLE_ANIMATION = 6 << 16;
    /**
     * Texts of the two sound choice values.
     */
    private static final int[] SOUND_CHOICES = {66, 67};

    /**
     * {screen, menu (1) or own screen (0), resource groups as bits, title text, menu style, next
     * screen, then pairs of exit code and target}.
     */
    private static final int[][] SCREENS = {
        {24, 0, 1 << 4, NONE, 0, 25},
        {25, 0, 1 << 4, NONE, 0, 7},
        {7, 1, 0, 51, 0, 0},
        {0, 1, 0, NONE, 0, NONE},
        {3, 1, 0, 27, 0, BACK},
        {8, 1, 0, 51, 0, BACK},
        {12, 1, 0, 36, 0, NONE},
        {13, 1, 1, 40, 0, NONE},
        {22, 1, 0, 26, 0, NONE},
        {14, 1, 0, 42, 0, NONE},
        {15, 1, 1 << 5, NONE, 1, NONE},
        {65536, 1, 1 << 5 | 1, 46, 0, NONE},
        {16, 1, 1 << 6, NONE, 0, NONE},
        {23, 1, 1, NONE, 0, NONE},
        {9, 1, 1 << 2, 68, 4, NONE},
        {31, 0, 1 << 2, NONE, 0, 36, 3, 9, 5, 36, 6, 36, 7, 12, 8, 36},
        {36, 0, 1 << 5, NONE, 0, NONE, 14, 31, 15, 0, 5, 0},
        {26, 0, 0, NONE, 0, BACK},
        {28, 0, 1 << 3, NONE, 0, 0},
        {29, 0, 1 << 3, NONE, 0, 0},
        {30, 0, 1 << 3, NONE, 0, 0},
        {33, 0, 1 << 3, NONE, 0, 0},
        {34, 0, 1 << 3, NONE, 0, 0},
    };

    /**
     * Menu items: {screen, item id, label text, kind, command, target, condition, target when the
     * condition fails}. A condition of NONE always holds.
     */
    private static final int[][] ITEMS = {
        {0, 0, NONE, ITEM, 0, 28, NONE, 0},
        {0, 1, 25, ITEM, NONE, 12, NONE, 0},
        {0, 2, 26, ITEM, NONE, 22, NONE, 0},
        {0, 3, 27, ITEM, NONE, 3, NONE, 0},
        {0, 4, 28, ITEM, NONE, 23, NONE, 0},
        {0, 5, 29, ITEM, NONE, 26, NONE, 0},
        {0, 7, 30, ITEM, NONE, 16, NONE, 0},
        {0, 8, 41, ITEM, 2, STAY, NONE, 0},
        {3, 1, 50, VALUE, 24, STAY, NONE, 0},
        {3, 3, 51, ITEM, NONE, 8, NONE, 0},
        {3, 4, 52, CHOICE, 28, STAY, NONE, 0},
        {3, 5, 62, ITEM, 9, STAY, NONE, 0},
        {12, 0, 31, ITEM, NONE, 65536, NONE, 0},
        {12, 1, 32, ITEM, 27, 65536, 43, 31},
        {12, 2, 33, ITEM, NONE, 13, 43, 31},
        {12, 3, 34, ITEM, NONE, 13, 43, 31},
        {12, 4, 35, ITEM, NONE, 31, NONE, 0},
        {13, 0, 37, ITEM, 19, 14, 45, 15},
        {13, 1, 38, ITEM, 20, 14, 45, 15},
        {13, 2, 39, ITEM, 21, 14, 45, 15},
        {22, 0, 72, ITEM, 22, 0, NONE, 0},
        {22, 1, 37, ITEM, NONE, 36, NONE, 0},
        {22, 2, 38, ITEM, NONE, 36, NONE, 0},
        {22, 3, 39, ITEM, NONE, 36, NONE, 0},
        {14, 0, 43, ITEM, NONE, 15, NONE, 0},
        {14, 1, 44, ITEM, NONE, 15, NONE, 0},
        {14, 2, 45, ITEM, NONE, 15, NONE, 0},
        {15, 0, 49, ITEM, -257, 36, NONE, 0},
        {65536, 0, 47, ITEM, -257, 36, NONE, 0},
        {65536, 1, 48, ITEM, -257, 36, NONE, 0},
        {9, 0, 69, ITEM, 1, 31, NONE, 0},
        {9, 1, 70, ITEM, 13, 31, NONE, 0},
        {9, 3, 50, VALUE, 23, STAY, NONE, 0},
        {9, 5, 71, ITEM, NONE, 0, NONE, 0},
    };

    public static GameCore instance;
    /**
     * Forces a repaint in the next frame even while a screen delay runs; frame clears it.
     */
    public static boolean redraw;
    public boolean exitRequested;
    private GameMidlet midlet;
    private GameScreen screens;
    /**
     * -1 until enter sets the first screen; paint shows the loading view until then.
     */
    private volatile int screen = -1;
    /**
     * The SCREENS row of the screen being loaded or shown.
     */
    private int[] entry;
    private Menu menu;
    /**
     * Screens from the root to the current one; go cuts it back when a target is already in it.
     */
    private int[] history = new int[16];
    private int historySize;
    /**
     * Bit g is set while resource group g is loaded.
     */
    private int loadedGroups;
    /**
     * Group being loaded, 0 to 6, 7 once all are done, -1 when not loading.
     */
    private int loadGroup = -1;
    private int loadStep;
    private int loadSteps;
    /**
     * Milliseconds during which update is held back after a screen is entered.
     */
    private int delay;
    /**
     * Pending key events, each code << 1 with the press flag in bit 0, filled on the event thread
     * and drained by frame.
     */
    private int[] keys = new int[32];
    private volatile int keyCount;

    public GameCore(GameMidlet midlet) {
        instance = this;
        this.midlet = midlet;
        setFullScreenMode(true);
        TextRenderer small = null;
        TextRenderer large = null;
        TextRenderer plain = null;
        try {
            small = new TextRenderer(null, null, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL), 16777215, 0);
            large = new TextRenderer(null, null, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 16777215, 0);
            plain = new TextRenderer(null, null, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 3740165, -1);
        } catch (java.io.IOException e) {
        }
        this.screens = new GameScreen(this, small, large, plain);
        // Starts loading screen 24 at once, running the first load slice inside the constructor.
        go(24);
    }

    public final void setDifficulty(int index) {
        ImageLoader.setDifficulty(index);
    }

    /** Back from a pause: the music of the screen starts again. */
    public final void resume() {
        this.screens.requestMusicUpdate();
    }

    public final void pause() {
        this.screens.setPaused(true);
    }

    /** Hands a link to the phone; false when it cannot be opened. */
    public static boolean openLink(String url) {
        try {
            GameMidlet.instance.platformRequest(url);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final void run() {
        long last = System.currentTimeMillis();
        while (!this.exitRequested) {
            long now = System.currentTimeMillis();
            // Shared clock for RideGameScreen, set before each frame.
            RideGameScreen.nowTime = now;
            frame((int) (now - last));
            last = now;
            // Sleeps what is left of 40 ms, at least 1 ms: a frame that took 15 ms sleeps 25.
            long rest = FRAME_TIME - (System.currentTimeMillis() - now);
            try {
                Thread.sleep(rest > 0 ? rest : 1);
            } catch (InterruptedException e) {
            }
        }
        // Leaving the loop ends the MIDlet.
        this.midlet.destroyApp(true);
        this.midlet.notifyDestroyed();
    }

    /**
     * One frame: keys, loading or the screen's update, then a repaint. Every updated frame is
     * painted: GameScreen stops asking for it once a ride has been entered.
     */
    final void frame(int dt) {
        // Keys are taken out one at a time under the lock, so the event thread can keep adding
        // while earlier ones are handled.
        while (this.keyCount > 0) {
            int key;
            synchronized (this.keys) {
                key = this.keys[0];
                System.arraycopy(this.keys, 1, this.keys, 0, --this.keyCount);
            }
            // The arithmetic shift restores negative codes: -6 pressed is stored as -11, and -11
            // >> 1 is -6 with bit 0 set.
            handleKey(key >> 1, (key & 1) != 0);
        }
        // Loading comes first; the screen is not updated until its groups are in.
        if (this.loadGroup != -1) {
            load();
        } else if (this.delay > 0) {
            this.delay -= dt;
        } else {
            update(dt);
        }
        // During a screen delay nothing is painted unless redraw was set.
        if (redraw || this.delay <= 0 || this.loadGroup != -1) {
            redraw = false;
            repaint();
            serviceRepaints();
        }
    }

    private void update(int dt) {
        int result = this.screens.update(this.screen, dt);
        // -2 means the next screen of the entry.
        if (result == -2) {
            go(this.entry[5]);
        } else if (result == BACK) {
            back();
        } else if (result > 0) {
            int[] exits = this.entry;
            for (int i = 6; i < exits.length; i += 2) {
                if (exits[i] == result) {
                    go(exits[i + 1]);
                }
            }
        } else if (result == -1 && this.menu != null) {
            int[] event = this.menu.update(dt);
            if (event != null) {
                choose(event);
            }
        }
    }

    private void choose(int[] event) {
        // Event -1 is back from the menu, ignored at the root and on screen 7.
        if (event[0] == -1) {
            if (this.historySize > 1 && this.screen != 7) {
                back();
            }
            return;
        }
        // The command runs before navigation; if it ends the game or starts a dialog animation,
        // the screen stays.
        this.screens.menuAction(event[1]);
        if (this.exitRequested || this.screens.isDialogAnimating()) {
            return;
        }
        // Without a matching item the next screen is used; of several matching items the last
        // wins.
        int target = this.entry[5];
        for (int i = 0; i < ITEMS.length; i++) {
            int[] item = ITEMS[i];
            if (item[0] == this.screen && item[1] == event[0]) {
                // Example: screen 12 item 1 goes to 65536 when condition 43 holds and to 31 when
                // it does not.
                target = item[6] == NONE || this.screens.checkCondition(item[6]) ? item[5] : item[7];
            }
        }
        if (target == BACK) {
            back();
        } else if (target != STAY) {
            go(target);
        }
    }

    private void back() {
        // Going to the previous history entry also cuts the history back to it, since go finds it
        // there.
        if (this.historySize > 1) {
            go(this.history[this.historySize - 2]);
        }
    }

    /** Leaves the current screen for target, skipping screens whose menu is not wanted. */
    private void go(int target) {
        // Follows next-screen links until hasMenu accepts the target.
        while (!this.screens.hasMenu(target)) {
            target = find(target)[5];
        }
        if (this.menu != null) {
            this.menu.dispose();
            this.menu = null;
        }
        // New targets go at the end; one already in the history cuts it back, e.g. [0, 12, 65536]
        // going to 12 leaves [0, 12].
        int at = this.historySize;
        for (int i = 0; i < this.historySize; i++) {
            if (this.history[i] == target) {
                at = i;
            }
        }
        // Screen 0 always becomes the only history entry.
        if (target == 0) {
            at = 0;
        }
        this.history[at] = target;
        this.historySize = at + 1;
        this.entry = find(target);
        int groups = this.entry[2];
        // Example: with groups 4 and 5 loaded and the new screen needing only group 5, group 4 is
        // unloaded.
        for (int g = 0; g < 7; g++) {
            if ((this.loadedGroups & ~groups & 1 << g) != 0) {
                this.screens.unload(g);
                this.loadedGroups &= ~(1 << g);
            }
        }
        // Loading always starts from group 0; load passes over groups that are not needed or
        // already loaded.
        this.loadGroup = 0;
        this.loadStep = 0;
        this.loadSteps = 0;
        // The first load slice runs at once, so a screen needing no new groups is entered within
        // this call.
        load();
    }

    private static int[] find(int screen) {
        for (int i = 0; i < SCREENS.length; i++) {
            if (SCREENS[i][0] == screen) {
                return SCREENS[i];
            }
        }
        // An unknown screen id stops navigation with an exception.
        throw new IllegalArgumentException("no screen " + screen);
    }

    /** Runs load steps for up to one frame's time; enters the screen when all groups are in. */
    private void load() {
        long until = System.currentTimeMillis() + FRAME_TIME;
        while (this.loadGroup < 7 && System.currentTimeMillis() < until) {
            int bit = 1 << this.loadGroup;
            if ((this.entry[2] & bit) == 0 || (this.loadedGroups & bit) != 0) {
                this.loadGroup++;
                this.loadStep = 0;
                continue;
            }
            // Read on every pass, since loadGroup can change between passes.
            this.loadSteps = this.screens.getLoadStepCount(this.loadGroup);
            if (this.loadStep < this.loadSteps) {
                this.screens.loadStep(this.loadGroup, this.loadStep++);
            } else {
                // Once all steps have run the bit is set, and the next pass moves on to the next
                // group.
                this.loadedGroups |= bit;
            }
        }
        // When the budget runs out first, the rest continues next frame while paint shows the
        // progress.
        if (this.loadGroup == 7) {
            this.loadGroup = -1;
            enter();
        }
    }

    /** Enters the loaded screen; it becomes the current screen once GameScreen has set it up. */
    private void enter() {
        int next = this.entry[0];
        this.screens.loadScreenData(next, 1);
        ImageLoader.clearSoftkeys();
        if (this.entry[1] == 1) {
            this.menu = buildMenu(next);
            ImageLoader.setSoftkey(0, 1);
            // The back softkey follows choose's rule: not at the root and not on screen 7.
            if (this.historySize > 1 && next != 7) {
                ImageLoader.setSoftkey(5, 3);
            }
        } else if (next == 26) {
            ImageLoader.setSoftkey(0, 1);
            ImageLoader.setSoftkey(5, 3);
        }
        // this.screen still holds the screen being left, so GameScreen gets both the old and the
        // new one.
        this.screens.enterScreen(this.screen, next, this.menu);
        // the first frame would carry the whole loading time as its dt
        this.screens.skipNextFrame();
        this.delay = GameScreen.getScreenDelay(next);
        this.screen = next;
        redraw = true;
    }

    private Menu buildMenu(int s) {
        Menu m = new Menu();
        // Item ids may have gaps, so the count is the highest id + 1: screen 0 with ids 0 to 5, 7
        // and 8 counts 9.
        int count = 0;
        for (int i = 0; i < ITEMS.length; i++) {
            if (ITEMS[i][0] == s) {
                count = Math.max(count, ITEMS[i][1] + 1);
            }
        }
        // setupMenu runs in phase 1 before the items are added and in phase 2 after.
        this.screens.initMenu(s, m, s, count, 1);
        this.screens.setupMenu(s, m, 1);
        if (s == 0) {
            GameScreen.setMenuTitle(m, null, new ItemAction(new short[][]{DrawUtil.readShorts(TITLE_ANIMATION)}, true), 0);
        } else if (this.entry[3] != NONE) {
            GameScreen.setMenuTitle(m, ImageLoader.getText(this.entry[3]), (ItemAction) null, 0);
        }
        for (int i = 0; i < ITEMS.length; i++) {
            int[] item = ITEMS[i];
            // Items leading to a positive screen that hasMenu rejects are left out.
            if (item[0] != s || item[5] > 0 && !this.screens.hasMenu(item[5])) {
                continue;
            }
            String label = this.screens.getLabel(s, item[2], item[4]);
            if (item[3] == CHOICE) {
                String[] choices = {ImageLoader.getText(SOUND_CHOICES[0]), ImageLoader.getText(SOUND_CHOICES[1])};
                this.screens.addChoiceItem(s, m, item[1], label, null, null, choices, null, null, item[4]);
                // The choice shows index 1 when the volume is 0 and index 0 otherwise.
                m.itemValues[item[1]] = ImageLoader.getVolume() == 0 ? 1 : 0;
            } else if (item[3] == VALUE) {
                // Value items range from 0 to 5.
                this.screens.addValueItem(s, m, item[1], label, null, null, 0, 5, item[4]);
            } else {
                this.screens.addMenuItem(s, m, item[1], 0, label, null, null, item[4]);
            }
            if (GameScreen.isDefaultItem(s, item[1])) {
                this.screens.setItemFlag(m, 1, item[1]);
            }
        }
        this.screens.setupMenu(s, m, 2);
        GameScreen.setMenuStyle(m, this.entry[4]);
        this.screens.layoutMenu(m);
        m.open();
        return m;
    }

    private void handleKey(int keyCode, boolean pressed) {
        // Keys are dropped while loading and before the first screen.
        if (this.loadGroup != -1 || this.screen == -1) {
            return;
        }
        // Releases go only to the screen, as type 1, and never to the menu.
        if (!pressed) {
            this.screens.keyEvent(this.screen, keyCode, 1);
            return;
        }
        int type = 0;
        if (keyCode == LEFT_SOFTKEY || keyCode == RIGHT_SOFTKEY) {
            // A softkey becomes the command assigned to it; an unassigned one is dropped, and the
            // others go on as type 3.
            keyCode = ImageLoader.pressSoftkey(keyCode == LEFT_SOFTKEY ? 0 : 1);
            if (keyCode == -1) {
                return;
            }
            type = 3;
        }
        // The menu gets the key unless a dialog is animating or a fade runs; the screen gets it in
        // every case, after the menu.
        if (this.menu != null && !this.screens.isDialogAnimating() && !this.screens.isFading()) {
            this.menu.keyEvent(keyCode, type);
        }
        this.screens.keyEvent(this.screen, keyCode, type);
    }

    private void queueKey(int keyCode, boolean pressed) {
        synchronized (this.keys) {
            // While 32 events are waiting, further ones are dropped.
            if (this.keyCount < this.keys.length) {
                this.keys[this.keyCount++] = keyCode << 1 | (pressed ? 1 : 0);
            }
        }
    }

    protected final void keyPressed(int keyCode) {
        queueKey(keyCode, true);
    }

    protected final void keyReleased(int keyCode) {
        queueKey(keyCode, false);
    }

    protected final void hideNotify() {
        pause();
    }

    protected final void showNotify() {
        // Only the pause flag is cleared here; resume restarts the music.
        this.screens.setPaused(false);
    }

    protected final void paint(Graphics g) {
        if (this.screen == -1 || this.loadGroup != -1) {
            // Percent of the current group: step 3 of 12 shows 25.
            int total = Math.max(1, this.loadSteps);
            this.screens.paintLoading(g, this.loadStep * 100 / total, this.loadGroup);
            return;
        }
        if (this.menu != null) {
            this.screens.paintMenu(this.screen, g, this.menu);
        } else {
            this.screens.paint(this.screen, g);
        }
        // Screens 24, 25 and 31 are drawn without the header.
        if (this.screen != 24 && this.screen != 25 && this.screen != 31) {
            GameScreen.paintHeader(g);
        }
        if (GameScreen.showsSoftkeys(this.screen)) {
            ImageLoader.drawSoftkeys(g);
        }
    }
}
