/*
 * Loads the map of each of three worlds from packed shorts and keeps the ride screen's chosen
 * route and segment pointing at a real track. setLevel and the number keys in keyEvent change the
 * selection on the shared RideGameScreen, and both end in select, which writes the track, level
 * and medal indices and the scroll target for the map. Career mode (gameMode 6) only steps between
 * routes while on its first segment; the other modes step through the segments that isCleared
 * allows and, with up and down, through routes and worlds. The remaining methods answer queries
 * and draw nodes, thick lines and medal slots.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The route map of screen 36. Each world has points, lines between two points, and routes of six
 * lines; line l of world w is track w * 33 + l. The selection is the ride screen's route
 * (currentRoute) and segment (currentSegment, -1 for the whole route in the records view); choosing it
 * sets RideGameScreen.trackIndex and levelIndex. Fire acts as the left softkey.
 */
public final class BattleScreen {
    /**
     * Resource group of the map art: MAP to MAP + 9 are the images loaded in the constructor and
     * MAP + 10 + w holds world w's map data.
     */
    private static final int MAP = 77 << 16;
    /**
     * Stride between worlds in the track-indexed arrays trackScores and trackUnlocked.
     */
    private static final int TRACKS_PER_WORLD = 33;
    /**
     * First of 18 route name texts, one per route of the three worlds, indexed world * 6 + route.
     */
    private static final int ROUTE_NAMES = 65600;
    /**
     * First of 18 route texts, indexed the same way as the names.
     */
    private static final int ROUTE_TEXTS = 65620;
    public RideGameScreen rideScreen;
    public int level;
    public int previousScreen = -1;
    public boolean resetPending;
    public Menu overlay;
    public int selectedAction = -1;
    public boolean actionPending;
    public Dialog dialog;
    public boolean dialogOpen;
    /**
     * Current map scroll; setLevel snaps it to the target, while select only moves the target and
     * clears scrollTime.
     */
    public int scrollX;
    public int scrollY;
    /**
     * Scroll that puts the start point of the selected segment's line in the screen centre.
     */
    public int targetX;
    public int targetY;
    public int scrollTime;
    public int blinkTimer;
    public int blinkInterval = 300;
    public boolean blinkOn;
    /**
     * Whole map data of each world, kept so getView can read its leading view shorts.
     */
    public short[][] mapData;
    /**
     * Per world, x and y pairs: point p is at [2p] and [2p + 1].
     */
    public short[][] points;
    /**
     * Per world, pairs of point indices; select uses the first of line l's pair, at [2l], as the
     * line's start.
     */
    public short[][] lines;
    /**
     * Per world and route, six line indices, one per segment.
     */
    public short[][][] routes;
    /**
     * Ten rows of tilesPerRow entries, all set to the same tile image.
     */
    public Image[] tiles;
    public int tileWidth;
    public int tileHeight;
    public int tilesPerRow = 8;
    public Image nodeImage;
    public Image goalImage;
    public Image scoreIcon;
    public Image arrowUp;
    public Image arrowDown;
    public Image arrowLeft;
    public Image arrowRight;
    public Image pathImage;
    public Image frameImage;
    public String[] routeNames;
    public String[] routeTexts;
    public int bonus;
    public int infoHeight;

    public BattleScreen(RideGameScreen rideScreen) {
        this.rideScreen = rideScreen;
        this.mapData = new short[3][];
        this.points = new short[3][];
        this.lines = new short[3][];
        this.routes = new short[3][][];
        for (int w = 0; w < 3; w++) {
            // view (4), point count and points, line count and lines, route count and routes
            short[] data = this.mapData[w] = DrawUtil.readShorts(MAP + 10 + w);
            int pos = 4;
            // Example: with data[4] = 3 the points are data[5] to data[10], and pos then moves to
            // 11, where the line count is.
            this.points[w] = copy(data, pos + 1, data[pos] * 2);
            pos += 1 + data[pos] * 2;
            this.lines[w] = copy(data, pos + 1, data[pos] * 2);
            pos += 1 + data[pos] * 2;
            // The route count is read and pos moves past it; each route then takes six shorts with
            // no count of its own.
            this.routes[w] = new short[data[pos++]][];
            for (int r = 0; r < this.routes[w].length; r++, pos += 6) {
                this.routes[w][r] = copy(data, pos, 6);
            }
        }
        Image tile = ImageLoader.getImage(MAP);
        this.tileWidth = tile.getWidth();
        this.tileHeight = tile.getHeight();
        this.tiles = new Image[this.tilesPerRow * 10];
        for (int i = 0; i < this.tiles.length; i++) {
            this.tiles[i] = tile;
        }
        this.nodeImage = ImageLoader.getImage(MAP + 1);
        this.goalImage = ImageLoader.getImage(MAP + 2);
        this.scoreIcon = ImageLoader.getImage(MAP + 3);
        this.arrowUp = ImageLoader.getImage(MAP + 4);
        this.arrowDown = ImageLoader.getImage(MAP + 5);
        this.arrowLeft = ImageLoader.getImage(MAP + 6);
        this.arrowRight = ImageLoader.getImage(MAP + 7);
        this.pathImage = ImageLoader.getImage(MAP + 8);
        this.frameImage = ImageLoader.getImage(MAP + 9);
        // The info row is as tall as one medal slot.
        this.infoHeight = this.frameImage.getHeight();
        // Three worlds of six routes each.
        this.routeNames = new String[18];
        this.routeTexts = new String[18];
        for (int i = 0; i < 18; i++) {
            this.routeNames[i] = ImageLoader.getText(ROUTE_NAMES + i);
            this.routeTexts[i] = ImageLoader.getText(ROUTE_TEXTS + i);
        }
        this.dialog = new Dialog();
    }

    private static short[] copy(short[] data, int from, int count) {
        short[] part = new short[count];
        System.arraycopy(data, from, part, 0, count);
        return part;
    }

    /**
     * Shows world w: the records view starts on the whole route, single race and time trial on
     * its first segment, and a career world opens with its route's text.
     */
    public final void setLevel(int w) {
        // Out-of-range worlds are clamped, so setLevel(5) shows world 2.
        this.level = Math.max(0, Math.min(2, w));
        this.rideScreen.worldIndex = this.level;
        // A route kept from another world may not exist in this one, so it falls back to route 0.
        if (this.rideScreen.currentRoute >= this.routes[this.level].length) {
            this.rideScreen.currentRoute = 0;
        }
        if (RideGameScreen.gameMode == 2) {
            this.rideScreen.currentSegment = -1;
        } else if (RideGameScreen.gameMode != 6) {
            this.rideScreen.currentSegment = 0;
        } else if (this.rideScreen.currentSegment == 0 && !isFinished()) {
            // Same world * 6 + route index as levelIndex, e.g. world 1 route 2 is name 8.
            int name = this.level * 6 + this.rideScreen.currentRoute;
            this.dialog.show(this.routeNames[name], this.routeTexts[name], null, GameScreen.headerHeight, ImageLoader.getSoftkeyHeight());
            this.dialogOpen = true;
        }
        this.resetPending = true;
        select();
        // The first view jumps straight to the selection instead of scrolling from the old
        // position.
        this.scrollX = this.targetX;
        this.scrollY = this.targetY;
    }

    /** Makes the selected segment the track to ride and scrolls to its start. */
    private void select() {
        short[] route = getRoute(this.level, this.rideScreen.currentRoute);
        // The whole-route selection (-1) uses its first segment for the track and the map
        // position.
        int segment = Math.max(0, this.rideScreen.currentSegment);
        RideGameScreen.trackIndex = this.level * TRACKS_PER_WORLD + route[segment];
        RideGameScreen.levelIndex = this.level * 6 + this.rideScreen.currentRoute;
        this.rideScreen.medalIndex = RideGameScreen.medalForScore(this.rideScreen.trackScores[RideGameScreen.trackIndex]);
        // The whole route shows no bonus; a segment shows its track's stored score.
        this.bonus = this.rideScreen.currentSegment < 0 ? 0 : this.rideScreen.trackScores[RideGameScreen.trackIndex];
        int point = this.lines[this.level][route[segment] << 1] << 1;
        // Subtracting half the screen size puts that point in the screen centre.
        this.targetX = this.points[this.level][point] - (ImageLoader.getWidth() >> 1);
        this.targetY = this.points[this.level][point + 1] - (ImageLoader.getHeight() >> 1);
        this.scrollTime = 0;
    }

    public final void keyEvent(int keyCode, int type) {
        // Type 3 carries a softkey command in place of a key code; here it is only stored in
        // selectedAction.
        if (type == 3) {
            this.selectedAction = keyCode;
            return;
        }
        // Only presses (type 0) go further; releases are ignored.
        if (type != 0) {
            return;
        }
        int key = ImageLoader.getKeyChar(keyCode);
        // Fire is checked before the dialog so it works while the text is open; a finished career
        // never presses the softkey.
        if (key == Canvas.KEY_NUM5) {
            this.actionPending = !isFinished() && ImageLoader.pressSoftkey(0) != -1;
            return;
        }
        if (this.dialogOpen) {
            this.dialog.keyEvent(keyCode, type);
            return;
        }
        int route = this.rideScreen.currentRoute;
        int segment = this.rideScreen.currentSegment;
        if (RideGameScreen.gameMode == 6) {
            if (segment == 0 && (key == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM6)) {
                int count = this.routes[this.level].length;
                // Example with six routes: from route 0, key 4 gives (0 + 5) % 6 = 5 and key 6
                // gives 1.
                this.rideScreen.currentRoute = (route + (key == Canvas.KEY_NUM6 ? 1 : count - 1)) % count;
            }
        } else if (key == Canvas.KEY_NUM6) {
            // Going past segment 5 wraps to 0, and the step only happens when that segment's track
            // is cleared, so in mode 2 the whole route (-1) moves to 0 only when segment 0 is
            // cleared.
            int next = segment + 1 > 5 ? 0 : segment + 1;
            if (isCleared(this.level, route, next)) {
                this.rideScreen.currentSegment = next;
            }
        } else if (key == Canvas.KEY_NUM4) {
            // The records view can step back to the whole route (-1); below the first selection it
            // wraps to segment 5 if that one is cleared.
            int first = RideGameScreen.gameMode == 2 ? -1 : 0;
            if (segment > first) {
                this.rideScreen.currentSegment = segment - 1;
            } else if (isCleared(this.level, route, 5)) {
                this.rideScreen.currentSegment = 5;
            }
        } else if (key == Canvas.KEY_NUM2 || key == Canvas.KEY_NUM8) {
            changeRoute(key == Canvas.KEY_NUM8 ? 1 : -1);
        }
        // Runs even when the key changed nothing, so the target is recomputed after every handled
        // press.
        select();
    }

    /** The next or previous route, going on into the next or previous world within progress. */
    private void changeRoute(int step) {
        int route = this.rideScreen.currentRoute + step;
        int w = this.level;
        // Below route 0 the step moves to the last route of the previous world; past the last
        // route it moves to the next world only up to rideScreen.maxWorld.
        if (route < 0 && w > 0) {
            w--;
            route = this.routes[w].length - 1;
        } else if (route >= this.routes[w].length && w < this.rideScreen.maxWorld) {
            w++;
            route = 0;
        }
        // At the first route of world 0, or past the last allowed world, the route stays out of
        // range and nothing changes.
        if (route >= 0 && route < this.routes[w].length) {
            this.level = w;
            this.rideScreen.worldIndex = w;
            this.rideScreen.currentRoute = route;
            // A new route starts on its whole route in mode 2 and on segment 0 otherwise, as in
            // setLevel.
            this.rideScreen.currentSegment = RideGameScreen.gameMode == 2 ? -1 : 0;
        }
    }

    public final void reset() {
        this.selectedAction = -1;
        this.actionPending = false;
    }

    /** A career that has ended (closed after a ride, unlike a new one) has nothing more to ride. */
    public final boolean isFinished() {
        // A career on segment 0 never counts as finished, with or without a saved game.
        return RideGameScreen.gameMode == 6 && !this.rideScreen.hasSavedGame && this.rideScreen.currentSegment > 0;
    }

    public final boolean showsLevelArrows() {
        return RideGameScreen.gameMode != 6;
    }

    public final short getView(int w, int field) {
        return this.mapData[w][field];
    }

    public final short[] getRoute(int w, int route) {
        return this.routes[w][route];
    }

    /** Whether the segment's track was finished in a career ride. */
    public final boolean isCleared(int w, int route, int segment) {
        // The range check comes first, so segment -1 or 6 gives false before any array is indexed.
        return segment >= 0 && segment < 6 && this.rideScreen.trackUnlocked[w * TRACKS_PER_WORLD + this.routes[w][route][segment]];
    }

    public static void drawThickLine(Graphics g, int x1, int y1, int x2, int y2) {
        // The three lines are stacked across the main direction: one pixel above and below a
        // mostly horizontal line, left and right of a steep one.
        boolean flat = Math.abs(x2 - x1) > Math.abs(y2 - y1);
        for (int d = -1; d <= 1; d++) {
            g.drawLine(x1 + (flat ? 0 : d), y1 + (flat ? d : 0), x2 + (flat ? 0 : d), y2 + (flat ? d : 0));
        }
    }

    /** Node frame 0 plain, 1 highlighted, 2 small. */
    public final void drawNode(Graphics g, int x, int y, int kind) {
        // The strip holds three frames side by side, so each is a third of its width.
        DrawUtil.drawFrame(g, x, y, Graphics.HCENTER | Graphics.VCENTER, this.nodeImage, this.nodeImage.getWidth() / 3, kind);
    }

    /** The medal of the selected track as filled slots out of five, at the right edge. */
    public final void drawInfo(Graphics g, int medal, int y) {
        int w = this.frameImage.getWidth();
        // Five slots of the frame width end 4 pixels from the right edge; e.g. a 240 pixel screen
        // with 12 pixel slots starts at 176.
        int x = ImageLoader.getWidth() - 4 - 5 * w;
        for (int i = 0; i < 5; i++, x += w) {
            // Slots before medal use the filled image, e.g. medal 3 fills slots 0 to 2 and leaves
            // 3 and 4 empty.
            g.drawImage(i < medal ? this.pathImage : this.frameImage, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
