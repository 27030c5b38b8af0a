/*
 * Lays a text box out once in setContent, then grows it open in paint according to the time fed to
 * update and scrolls its body by whole small-font lines in keyEvent. setContent works out the full
 * content height, which caps both the box height and how far keyEvent lets the text scroll. paint
 * draws the frame, then the title, image and wrapped lines clipped inside the border. close hides
 * the box until the next setContent.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text box with an optional title and image. The body breaks at the two characters \n and
 * wherever it is wider than the box; a body taller than the box scrolls with up and down. The box
 * opens by growing to its height over OPEN_TIME ms.
 */
public final class Dialog {
    private static final int OPEN_TIME = 200;
    private static final int PADDING = 6;
    private String title;
    private String[] lines;
    private Image image;
    private int width;
    private int height;
    private int contentHeight;
    /**
     * Pixels of content scrolled above the box top, from 0 to contentHeight - height.
     */
    private int scroll;
    /**
     * Milliseconds since setContent, summed by update.
     */
    private int openTime;
    private boolean shown;

    public final void setContent(String title, String body, Image image, int maxWidth, int maxHeight) {
        this.title = title;
        this.image = image;
        this.width = maxWidth;
        // The wrapping width leaves PADDING on both sides.
        this.lines = Menu.wrapText(body == null ? "" : body, RideGameScreen.fontSmall, maxWidth - 2 * PADDING);
        // Example: three lines of a 10 pixel font give 12 + 30 = 42, and a 14 pixel title adds 20,
        // for 62.
        this.contentHeight = 2 * PADDING + this.lines.length * RideGameScreen.fontSmall.getHeight();
        if (title != null) {
            this.contentHeight += RideGameScreen.fontLarge.getHeight() + PADDING;
        }
        if (image != null) {
            this.contentHeight += image.getHeight() + PADDING;
        }
        // A box shorter than its content is what lets keyEvent scroll.
        this.height = Math.min(this.contentHeight, maxHeight);
        this.scroll = 0;
        // Resetting openTime replays the opening growth for each new content.
        this.openTime = 0;
        this.shown = true;
    }

    /** Lays the dialog out between a top and a bottom margin of the screen. */
    public final void show(String title, String body, Image image, int top, int bottom) {
        // Leaves an 8 pixel gap on each side and 16 pixels in all between the top and bottom
        // margins.
        setContent(title, body, image, ImageLoader.getWidth() - 16, ImageLoader.getHeight() - top - bottom - 16);
    }

    public final void update(int dt) {
        this.openTime += dt;
    }

    public final void keyEvent(int keyCode, int type) {
        if (type != 0) {
            return;
        }
        int key = ImageLoader.getKeyChar(keyCode);
        if (key == Canvas.KEY_NUM2) {
            this.scroll = Math.max(0, this.scroll - RideGameScreen.fontSmall.getHeight());
        } else if (key == Canvas.KEY_NUM8) {
            // When the content fits the box the upper bound is negative, and the outer max keeps
            // scroll at 0.
            this.scroll = Math.max(0, Math.min(this.contentHeight - this.height, this.scroll + RideGameScreen.fontSmall.getHeight()));
        }
    }

    public final void paint(Graphics g, int x, int y, int anchor) {
        if (!this.shown) {
            return;
        }
        // Height grows linearly: a 120 pixel box is 60 high after 100 ms.
        int h = this.openTime >= OPEN_TIME ? this.height : this.height * this.openTime / OPEN_TIME;
        int left = (anchor & Graphics.HCENTER) != 0 ? x - (this.width >> 1) : x;
        // Centring uses the current height, so a centred box grows from its middle.
        int top = (anchor & Graphics.VCENTER) != 0 ? y - (h >> 1) : y;
        // Full-screen clip first, so an earlier clip cannot cut off the frame.
        g.setClip(0, 0, ImageLoader.getWidth(), ImageLoader.getHeight());
        g.setColor(14596182);
        g.fillRect(left, top, this.width, h);
        g.setColor(3740165);
        g.drawRect(left, top, this.width - 1, h - 1);
        if (GameScreen.panelTop != null) {
            g.drawImage(GameScreen.panelTop, left + (this.width >> 1), top, Graphics.TOP | Graphics.HCENTER);
            g.drawImage(GameScreen.panelBottom, left + (this.width >> 1), top + h, Graphics.BOTTOM | Graphics.HCENTER);
        }
        // Content is clipped inside the one-pixel border, hiding lines scrolled off and parts not
        // yet opened.
        g.clipRect(left + 1, top + 1, this.width - 2, h - 2);
        int lineY = top + PADDING - this.scroll;
        int centerX = left + (this.width >> 1);
        if (this.title != null) {
            RideGameScreen.fontLarge.drawString(g, this.title, centerX, lineY, Graphics.TOP | Graphics.HCENTER);
            lineY += RideGameScreen.fontLarge.getHeight() + PADDING;
        }
        if (this.image != null) {
            g.drawImage(this.image, centerX, lineY, Graphics.TOP | Graphics.HCENTER);
            lineY += this.image.getHeight() + PADDING;
        }
        for (int i = 0; i < this.lines.length; i++) {
            RideGameScreen.fontSmall.drawString(g, this.lines[i], centerX, lineY, Graphics.TOP | Graphics.HCENTER);
            lineY += RideGameScreen.fontSmall.getHeight();
        }
        // Restores the full-screen clip for whatever is drawn next.
        g.setClip(0, 0, ImageLoader.getWidth(), ImageLoader.getHeight());
    }

    public final void close() {
        this.shown = false;
    }
}
