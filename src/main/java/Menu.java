/*
 * Keeps a menu's items in parallel arrays indexed by item id, measures them into a single column,
 * and paints the rows that fit, scrolling so the selected row stays visible. Callers fill items
 * with init and the set methods, call setBounds (which measures), then call open to pick the first
 * selection. After that, keyEvent records at most one pending event, and update hands it out once
 * while advancing the ItemAction animations. keyEvent, paintAt and itemText share the item arrays,
 * the selection and firstVisible, so a choice item's value must stay a valid index into its
 * choices.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * List menu: plain items, choice items (a value out of a list) and value items (a level from min
 * to max), with a text, image or animated title. Items are indexed by their id; ids never set are
 * not shown. Keys go in through keyEvent and the chosen item comes out of update as
 * {item, command}: a choice item adds its choice to its command, and back gives item -1.
 * Styles 4 and 5 are framed popups; style 1 puts the items at the bottom of the screen.
 */
public final class Menu {
    /**
     * Gap in pixels around the title, between rows and inside the highlight bar.
     */
    private static final int PADDING = 4;
    /**
     * Packed RGB fill colour of the selected row; FRAME below colours the popup frame and the
     * scroll arrows.
     */
    private static final int HIGHLIGHT = 16773312;
    private static final int FRAME = 3740165;
    public int id;
    public int type;
    public int layoutType;
    /**
     * -1 means nothing is selected, as after init and before open; keyEvent then ignores
     * navigation keys.
     */
    public int selectedIndex = -1;
    /**
     * An item flagged 1 is the one open prefers as the first selection.
     */
    public int[] itemFlags;
    public int[] itemValues;
    /**
     * Minimum widths callers may set; measure uses the larger of this and the item's text width.
     */
    public int[] itemWidths;
    public ItemAction[] itemActions;
    public ItemAction[] valueActions;
    public boolean framed;
    public boolean titleHidden;
    public int titleWidth;
    public int titlePadding = 2 * PADDING;
    public int columnCount = 1;
    /**
     * Filled by measure as {left padding, title height, widest item, total item height}; paintAt
     * uses entry 1 to start the rows below the title.
     */
    public int[] columnBounds = new int[4];
    public int contentWidth;
    public int contentHeight;
    public int innerWidth;
    public int innerHeight;
    /**
     * Height left for rows; paintAt divides it by lineHeight to get how many rows fit.
     */
    public int maxHeight;
    public int itemHeight;
    public int lineHeight;
    private boolean[] present;
    private String[] labels;
    private Image[][] images;
    private int[] commands;
    private String[][] choices;
    private int[] minValues;
    private int[] maxValues;
    private String title;
    private Image titleImage;
    private ItemAction titleAction;
    private TextRenderer titleFont = RideGameScreen.fontLarge;
    private TextRenderer itemFont = RideGameScreen.fontSmall;
    private TextRenderer selectedFont = RideGameScreen.fontLarge;
    private int x;
    private int y;
    private int width;
    private int height;
    /**
     * The row at the top of the visible list, counted among present items only.
     */
    private int firstVisible;
    /**
     * The pending {item, command} pair, set by keyEvent and cleared when update returns it.
     */
    private int[] event;

    /**
     * Sizes every per-item array to count. Ids passed to the set methods must be below count, and
     * items that are never set stay hidden.
     */
    public final void init(int id, int count, int layout) {
        this.id = id;
        this.layoutType = layout;
        this.present = new boolean[count];
        this.labels = new String[count];
        this.images = new Image[count][];
        this.commands = new int[count];
        this.choices = new String[count][];
        this.minValues = new int[count];
        this.maxValues = new int[count];
        this.itemFlags = new int[count];
        this.itemValues = new int[count];
        this.itemWidths = new int[count];
        this.itemActions = new ItemAction[count];
        this.valueActions = new ItemAction[count];
    }

    /**
     * Marks the item present and stores its label, images and command; calling it again for the
     * same index replaces them.
     */
    public final void setItem(int index, int row, String label, Image[] images, int command) {
        this.present[index] = true;
        this.labels[index] = label;
        this.images[index] = images;
        this.commands[index] = command;
    }

    /** A choice item; choiceImages, when given, stand for the choices. */
    public final void setChoiceItem(int index, String label, Image[] images, String[] choices, Image[] choiceImages, int command) {
        // When choiceImages are given they fill the item's images slot, so paintAt draws the image
        // of the current choice.
        setItem(index, 0, label, choiceImages != null ? choiceImages : images, command);
        this.choices[index] = choices;
    }

    /** A value item from min to max, changed with left and right. */
    public final void setValueItem(int index, String label, Image[] images, int min, int max, int command) {
        setItem(index, 0, label, images, command);
        this.minValues[index] = min;
        this.maxValues[index] = max;
    }

    /**
     * Only one kind of title is drawn: in both measure and paintAt an action wins over an image,
     * and an image wins over text.
     */
    public final void setTitle(String text, ItemAction action, int style) {
        this.title = text;
        this.titleAction = action;
    }

    public final void setTitle(String text, Image image, int style) {
        this.title = text;
        this.titleImage = image;
    }

    public final void setFonts(TextRenderer title, TextRenderer item, TextRenderer selected) {
        if (title != null) {
            this.titleFont = title;
        }
        this.itemFont = item;
        this.selectedFont = selected;
    }

    public final void setStyle(int style) {
        this.type = style;
        // Styles 4 and 5 draw a frame, and setBounds then keeps the full height instead of leaving
        // room for the header and softkeys.
        this.framed = style == 4 || style == 5;
    }

    /**
     * Lays the menu out in w by h: the natural widths (title, and the one column of items) and
     * heights, the room left for items (innerWidth, maxHeight) and the height all items take.
     */
    public final void measure(int w, int h, boolean fit) {
        // A frame takes 8 pixels from the inner width and from the row space.
        int frame = this.framed ? 8 : 0;
        this.titleHidden = this.title == null && this.titleImage == null && this.titleAction == null;
        this.titleWidth = this.titleAction != null ? this.titleAction.getWidth() : this.titleImage != null ? this.titleImage.getWidth() : this.title != null ? this.titleFont.stringWidth(this.title) : 0;
        // The title height is that of the action, the image or the font, plus PADDING; it is 0
        // when there is no title.
        int titleHeight = this.titleHidden ? 0 : (this.titleAction != null ? this.titleAction.getHeight() : this.titleImage != null ? this.titleImage.getHeight() : this.titleFont.getHeight()) + PADDING;
        // Every row is as tall as the taller of the two fonts, or as the tallest first image of
        // any item if that is taller.
        this.itemHeight = Math.max(this.itemFont.getHeight(), this.selectedFont.getHeight());
        int widest = 0;
        int count = 0;
        for (int i = 0; i < this.present.length; i++) {
            if (this.present[i]) {
                count++;
                if (this.images[i] != null && this.images[i][0] != null) {
                    this.itemHeight = Math.max(this.itemHeight, this.images[i][0].getHeight());
                }
                // Width is measured with the selected font and the full item text, choices or bars
                // included, so the widest value covers a row while it is highlighted.
                widest = Math.max(widest, Math.max(this.itemWidths[i], this.selectedFont.stringWidth(itemText(i))));
            }
        }
        this.lineHeight = this.itemHeight + PADDING;
        this.columnBounds[0] = PADDING;
        this.columnBounds[1] = titleHeight;
        this.columnBounds[2] = widest;
        // For example, three items with 16-pixel fonts give a lineHeight of 20 and a total item
        // height of 60.
        this.columnBounds[3] = count * this.lineHeight;
        this.contentWidth = w;
        this.innerWidth = w - frame - 2 * PADDING;
        this.innerHeight = count * this.lineHeight;
        this.contentHeight = titleHeight + this.innerHeight + 2 * PADDING;
        // The row space is never less than one line. For example, h 200 with a 24-pixel title and
        // no frame gives 200 - 24 - 8 = 168.
        this.maxHeight = Math.max(this.lineHeight, h - titleHeight - 2 * PADDING - frame);
        // With fit set, the row space shrinks to what the items actually need.
        if (fit) {
            this.maxHeight = Math.min(this.maxHeight, this.innerHeight);
        }
    }

    public final void setBounds(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.width = w;
        this.height = h;
        // An unframed menu loses the header and the softkey bar from its height, so its rows fit
        // between them.
        measure(w, this.framed ? h : h - GameScreen.headerHeight - ImageLoader.getSoftkeyHeight(), false);
    }

    public final void open() {
        this.event = null;
        this.firstVisible = 0;
        this.selectedIndex = -1;
        for (int i = 0; i < this.present.length; i++) {
            // Selects the first present item, then moves to the first flagged item if one exists.
            // With items 0 and 2 present and item 2 flagged, the selection ends at 2.
            if (this.present[i] && (this.selectedIndex == -1 || this.itemFlags[i] == 1 && this.itemFlags[this.selectedIndex] != 1)) {
                this.selectedIndex = i;
            }
        }
    }

    /** Runs the animations; returns the event of the last key, once, or null. */
    public final int[] update(int dt) {
        if (this.titleAction != null) {
            this.titleAction.advance(dt);
        }
        for (int i = 0; i < this.present.length; i++) {
            if (this.itemActions[i] != null) {
                this.itemActions[i].advance(dt);
            }
        }
        // The event is returned once and then cleared, so each key acts in one update only.
        int[] result = this.event;
        this.event = null;
        return result;
    }

    public final void keyEvent(int keyCode, int type) {
        // For type 3, key code 5 gives the back event {-1, 5}, and any other code chooses the
        // selected item.
        if (type == 3) {
            if (keyCode == 5) {
                this.event = new int[]{-1, keyCode};
            } else {
                choose();
            }
            return;
        }
        // Only type 0 is handled from here on, and only when something is selected.
        if (type != 0 || this.selectedIndex < 0) {
            return;
        }
        int i = this.selectedIndex;
        switch (ImageLoader.getKeyChar(keyCode)) {
            case Canvas.KEY_NUM2:
                move(-1);
                break;
            case Canvas.KEY_NUM8:
                move(1);
                break;
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM6:
                int step = ImageLoader.getKeyChar(keyCode) == Canvas.KEY_NUM4 ? -1 : 1;
                if (this.choices[i] != null) {
                    int n = this.choices[i].length;
                    // Choices wrap around: with 3 choices, left from 0 gives (0 - 1 + 3) % 3 = 2,
                    // and right from 2 gives 0. Each change reports the item at once.
                    this.itemValues[i] = (this.itemValues[i] + step + n) % n;
                    choose();
                } else if (this.maxValues[i] > this.minValues[i]) {
                    // Levels clamp instead of wrapping, and the item is reported even when it
                    // already sits at the limit.
                    this.itemValues[i] = Math.max(this.minValues[i], Math.min(this.maxValues[i], this.itemValues[i] + step));
                    choose();
                }
                break;
            case Canvas.KEY_NUM5:
                choose();
                break;
            default:
                break;
        }
    }

    private void choose() {
        int i = this.selectedIndex;
        if (i >= 0) {
            // A choice item's command is offset by its choice, so choice 2 of command 40 reports
            // 42; any other item reports its command unchanged.
            this.event = new int[]{i, this.commands[i] + (this.choices[i] != null ? this.itemValues[i] : 0)};
        }
    }

    private void move(int step) {
        int i = this.selectedIndex;
        // Steps around the list, wrapping at both ends and skipping ids that were never set.
        // keyEvent calls this only when selectedIndex is at least 0, so a present item exists and
        // the loop ends.
        do {
            i = (i + step + this.present.length) % this.present.length;
        } while (!this.present[i]);
        this.selectedIndex = i;
    }

    public final void paint(Graphics g) {
        // Unframed menus slide by GameScreen.slideOffset, while framed popups stay in place.
        paintAt(g, this.framed ? 0 : GameScreen.slideOffset, 0);
    }

    public final void paintAt(Graphics g, int dx, int dy) {
        int left = this.x + dx;
        int top = this.y + dy;
        int centerX = left + (this.width >> 1);
        // Resets the clip to the whole screen before drawing.
        g.setClip(0, 0, ImageLoader.getWidth(), ImageLoader.getHeight());
        if (this.framed) {
            g.setColor(14596182);
            g.fillRect(left, top, this.width, this.height);
            g.setColor(FRAME);
            g.drawRect(left + 2, top + 2, this.width - 5, this.height - 5);
            top += PADDING;
        } else {
            // Unframed menus start below the header, whatever their y is.
            top = GameScreen.headerHeight;
        }
        if (this.titleAction != null) {
            this.titleAction.draw(g, centerX - (this.titleAction.getWidth() >> 1) + this.titleAction.getOriginX(), top + this.titleAction.getOriginY());
        } else if (this.titleImage != null) {
            g.drawImage(this.titleImage, centerX, top, Graphics.TOP | Graphics.HCENTER);
        } else if (this.title != null) {
            this.titleFont.drawString(g, this.title, centerX, top, Graphics.TOP | Graphics.HCENTER);
        }
        top += this.columnBounds[1];
        // At least one row is shown, even when maxHeight is smaller than one line.
        int rows = Math.max(1, this.maxHeight / this.lineHeight);
        // shown lists the present ids in order, so rows count only items that exist, and
        // selectedRow is the selection's place in that list.
        int[] shown = new int[this.present.length];
        int count = 0;
        int selectedRow = 0;
        for (int i = 0; i < this.present.length; i++) {
            if (this.present[i]) {
                if (i == this.selectedIndex) {
                    selectedRow = count;
                }
                shown[count++] = i;
            }
        }
        // Scrolls just enough to keep the selection visible: with 3 rows and firstVisible 0,
        // selecting row 4 sets firstVisible to 2.
        if (selectedRow < this.firstVisible) {
            this.firstVisible = selectedRow;
        } else if (selectedRow >= this.firstVisible + rows) {
            this.firstVisible = selectedRow - rows + 1;
        }
        int visible = Math.min(rows, count - this.firstVisible);
        int rowY;
        if (this.framed) {
            rowY = top + PADDING;
        } else if (this.type == 1) {
            // Style 1 stacks the rows upward from the softkey bar at the bottom of the menu's
            // area.
            rowY = this.y + this.height - ImageLoader.getSoftkeyHeight() - PADDING - visible * this.lineHeight;
        } else {
            // Otherwise the visible rows are centred vertically in the row space.
            rowY = top + (this.maxHeight - visible * this.lineHeight >> 1) + PADDING;
        }
        for (int r = this.firstVisible; r < this.firstVisible + visible; r++) {
            int i = shown[r];
            boolean selected = i == this.selectedIndex;
            if (selected) {
                g.setColor(HIGHLIGHT);
                g.fillRect(left + PADDING, rowY, this.width - 2 * PADDING, this.lineHeight);
            }
            int textY = rowY + (PADDING >> 1);
            if (this.itemActions[i] != null) {
                this.itemActions[i].draw(g, centerX, textY + this.itemActions[i].getOriginY());
            } else if (this.images[i] != null && this.images[i][0] != null) {
                // A choice item draws the image at its choice index, so its image array needs one
                // entry for each choice.
                g.drawImage(this.images[i][this.choices[i] != null ? this.itemValues[i] : 0], centerX, textY, Graphics.TOP | Graphics.HCENTER);
            } else {
                (selected ? this.selectedFont : this.itemFont).drawString(g, itemText(i), centerX, textY, Graphics.TOP | Graphics.HCENTER);
            }
            rowY += this.lineHeight;
        }
        // An arrow above or below the rows signals that rows are scrolled out of view on that
        // side.
        if (this.firstVisible > 0) {
            g.setColor(FRAME);
            DrawUtil.drawArrow(g, centerX, top, 1, GameScreen.arrowHeight);
        }
        if (this.firstVisible + visible < count) {
            g.setColor(FRAME);
            DrawUtil.drawArrow(g, centerX, rowY + PADDING + GameScreen.arrowHeight, 2, GameScreen.arrowHeight);
        }
    }

    /** The label with the item's choice, or its level as bars, after it. */
    private String itemText(int i) {
        String label = this.labels[i] == null ? "" : this.labels[i];
        if (this.choices[i] != null) {
            // For example, label "Sound" with choices {"Off","On"} and value 1 gives "Sound < On
            // >".
            return label + " < " + this.choices[i][this.itemValues[i]] + " >";
        }
        if (this.maxValues[i] > this.minValues[i]) {
            StringBuffer bars = new StringBuffer(label).append(' ');
            // Adds one mark for each step from min to max: with min 0, max 5 and value 3, label
            // "Vol" gives "Vol |||..".
            for (int v = this.minValues[i]; v < this.maxValues[i]; v++) {
                bars.append(v < this.itemValues[i] ? '|' : '.');
            }
            return bars.toString();
        }
        return label;
    }

    /**
     * Releases the title and item animations.
     */
    public final void dispose() {
        if (this.titleAction != null) {
            this.titleAction.release();
        }
        for (int i = 0; i < this.itemActions.length; i++) {
            if (this.itemActions[i] != null) {
                this.itemActions[i].release();
            }
        }
    }

    /** Breaks text at the two characters \n and wherever a line would be wider than width. */
    public static String[] wrapText(String text, TextRenderer font, int width) {
        Vector lines = new Vector();
        int start = 0;
        // The loop runs while start is at most the length, so text ending in the break mark yields
        // a final empty line, and empty text yields one empty line.
        while (start <= text.length()) {
            int end = text.indexOf("\\n", start);
            if (end == -1) {
                end = text.length();
            }
            String line = "";
            int from = start;
            while (from < end) {
                int space = text.indexOf(' ', from);
                int wordEnd = space == -1 || space > end ? end : space;
                String word = text.substring(from, wordEnd);
                String joined = line.length() == 0 ? word : line + " " + word;
                // A word starts a new line only when the current line already holds words, so a
                // single word wider than width still gets a line of its own.
                if (line.length() > 0 && font.stringWidth(joined) > width) {
                    lines.addElement(line);
                    line = word;
                } else {
                    line = joined;
                }
                // Skips the space after the word; two spaces in a row add an empty word.
                from = wordEnd + 1;
            }
            lines.addElement(line);
            // Jumps over both characters of the break mark.
            start = end + 2;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
