import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing helpers shared by the screens: eased steps, image strips, arrows, dashed lines and the
 * bars and panels built from a cap image and a fill image.
 */
public final class DrawUtil {
    // javax.microedition.lcdui.game.Sprite.TRANS_MIRROR
    private static final int TRANS_MIRROR = 2;
    private static int dashPhase;
    private static int dashLength = 4;

    /**
     * The share of remaining that one step of dt covers, so that remaining is used up when
     * elapsed reaches duration; from then on the whole remainder is returned.
     */
    public static int ease(int dt, int duration, int elapsed, int remaining) {
        int left = duration - elapsed;
        // This also holds once elapsed has passed duration, so the division never sees a zero or
        // negative time.
        if (left <= dt) {
            return remaining;
        }
        // For example, 100 remaining, dt 40 and 200 ms left gives 20; the long keeps remaining *
        // dt from overflowing.
        return (int) ((long) remaining * dt / left);
    }

    /** Draws frame number frame of a horizontal strip of frames frameWidth wide. */
    public static void drawFrame(Graphics g, int x, int y, int anchor, Image strip, int frameWidth, int frame) {
        if (strip == null) {
            return;
        }
        int h = strip.getHeight();
        // Anchors are turned into the top-left corner, which the frame clip needs.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= frameWidth >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= frameWidth;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // clipRect intersects with the caller's clip, which is restored afterwards; the strip is
        // shifted so only the chosen frame shows.
        g.clipRect(x, y, frameWidth, h);
        g.drawImage(strip, x - frame * frameWidth, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /** Filled triangle pointing up (1), down (2), right (3) or left (4), its tip at x, y. */
    public static void drawArrow(Graphics g, int x, int y, int direction, int size) {
        switch (direction) {
            case 1:
                g.fillTriangle(x, y, x - size, y + size, x + size, y + size);
                break;
            case 2:
                g.fillTriangle(x, y, x - size, y - size, x + size, y - size);
                break;
            case 3:
                g.fillTriangle(x, y, x - size, y - size, x - size, y + size);
                break;
            // Any direction other than 1 to 3 draws a left-pointing arrow.
            default:
                g.fillTriangle(x, y, x + size, y - size, x + size, y + size);
                break;
        }
    }

    /** Draws the arrow image, or a drawn arrow of GameScreen.arrowHeight when there is none. */
    public static void drawArrowImage(Graphics g, int x, int y, int direction, Image image, int anchor) {
        if (image != null) {
            g.drawImage(image, x, y, anchor);
        } else {
            drawArrow(g, x, y, direction, GameScreen.arrowHeight);
        }
    }

    public static void beginLine() {
        dashPhase = 0;
    }

    public static void beginDash() {
        dashLength = 4;
    }

    /** Draws dashLength pixels on and dashLength off, starting at dashPhase. */
    public static void drawDashedLine(Graphics g, int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        // Steps run along the longer axis; a zero-length line draws nothing.
        int steps = Math.max(Math.abs(dx), Math.abs(dy));
        if (steps == 0) {
            return;
        }
        // A dash starts every 2 * dashLength steps: 20 steps with a length of 4 draw 0-4, 8-12 and
        // 16-20.
        for (int i = dashPhase; i < steps + dashPhase; i += dashLength << 1) {
            int from = i - dashPhase;
            int to = Math.min(from + dashLength, steps);
            g.drawLine(x1 + dx * from / steps, y1 + dy * from / steps, x1 + dx * to / steps, y1 + dy * to / steps);
        }
    }

    /** The cap image at x, then the fill image repeated to the right edge of the screen. */
    public static void drawPanel(Graphics g, Image cap, Image fill, int x, int y) {
        g.drawImage(cap, x, y, Graphics.TOP | Graphics.LEFT);
        fillRow(g, fill, x + cap.getWidth(), ImageLoader.getWidth(), y);
    }

    /** A bar centred on the screen: cap at x, fill, and the mirrored cap as far from the right. */
    public static void drawBar(Graphics g, Image cap, Image fill, int x, int y) {
        // The mirrored cap ends as far from the right edge as the first cap starts from the left.
        int right = ImageLoader.getWidth() - x - cap.getWidth();
        g.drawImage(cap, x, y, Graphics.TOP | Graphics.LEFT);
        fillRow(g, fill, x + cap.getWidth(), right, y);
        g.drawRegion(cap, 0, 0, cap.getWidth(), cap.getHeight(), TRANS_MIRROR, right, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Tiles from the left edge up to x, with the header image ending at x. */
    public static void drawHeaderBar(Graphics g, Image header, Image tile, int x, int y) {
        fillRow(g, tile, 0, x, y);
        g.drawImage(header, x, y, Graphics.TOP | Graphics.RIGHT);
    }

    /** The title bar image starting at x, with tiles from its end to the right edge. */
    public static void drawTitleBar(Graphics g, Image bar, Image tile, int x, int y) {
        g.drawImage(bar, x, y, Graphics.TOP | Graphics.LEFT);
        fillRow(g, tile, x + bar.getWidth(), ImageLoader.getWidth(), y);
    }

    private static void fillRow(Graphics g, Image tile, int from, int to, int y) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // The clip trims the last tile at to; a negative span becomes an empty clip.
        g.clipRect(from, y, Math.max(0, to - from), tile.getHeight());
        for (int x = from; x < to; x += tile.getWidth()) {
            g.drawImage(tile, x, y, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /** Image imageId with image variantId drawn over its centre. */
    public static Image createVariant(int imageId, int variantId) {
        Image base = ImageLoader.getImage(imageId);
        Image mark = ImageLoader.getImage(variantId);
        // A mutable image, so the base and the mark can be drawn into it.
        Image variant = Image.createImage(base.getWidth(), base.getHeight());
        Graphics g = variant.getGraphics();
        g.drawImage(base, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (mark != null) {
            g.drawImage(mark, base.getWidth() >> 1, base.getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }
        return variant;
    }

    /** A resource of one short count followed by that many shorts. */
    public static short[] readShorts(int resourceId) {
        try {
            // DataInputStream reads big-endian shorts; a resource shorter than its count ends in
            // an IOException and null.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(ImageLoader.getResourceBytes(resourceId)));
            short[] values = new short[in.readShort()];
            for (int i = 0; i < values.length; i++) {
                values[i] = in.readShort();
            }
            in.close();
            return values;
        } catch (IOException e) {
            return null;
        }
    }
}
