/*
 * Measures and draws text with either a bitmap font or a device Font with an optional one-pixel
 * outline. A bitmap font is one image holding every glyph, plus metrics read from a stream. A
 * non-null image picks bitmap mode, and each method branches on it. Glyph metrics sit in parallel
 * arrays, and an open-addressing hash table maps each character to its index in them; findGlyph
 * falls back to the space glyph.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextRenderer
{
    Image fontImage;
    Font systemFont;
    private int textColor;
    private int outlineColor;
    boolean outlined;
    int charSpacing;
    private int ascent;
    private int descent;
    private byte[] offsetX;
    private short[] offsetY;
    byte[] charWidth;
    private byte[] glyphHeight;
    private byte[] glyphTop;
    private int[] charMap;

    public TextRenderer(Image fontImg, DataInputStream stream, Font sysFont, int fontColor, int outColor) throws IOException
    {
        if (fontImg != null)
        {
            fontImage = fontImg;
            // Stream header: glyph count as a short, then spacing, ascent and descent as signed
            // bytes.
            int count = stream.readShort();
            charSpacing = stream.readByte();
            ascent = stream.readByte();
            descent = stream.readByte();
            int len;

            // Table size is the smallest power of two that is at least four thirds of the glyph
            // count, keeping the table at most three quarters full; 96 glyphs give 128 slots.
            for (len = 1; len < count * 4 / 3; len <<= 1)
            {
                ;
            }

            charMap = new int[len];
            offsetX = new byte[count];
            offsetY = new short[count];
            charWidth = new byte[count];
            glyphHeight = new byte[count];
            glyphTop = new byte[count];

            // Glyphs arrive in runs of consecutive characters: an unsigned byte run length and a
            // start character, then five metric fields per glyph. Indices are filled from count -
            // 1 downward.
            while (count > 0)
            {
                int groupSize = stream.read();
                int startIdx = stream.readChar();

                while (--groupSize >= 0)
                {
                    count--;
                    offsetX[count] = (byte)stream.readByte();
                    offsetY[count] = (short)stream.readShort();
                    charWidth[count] = (byte)stream.readByte();
                    glyphHeight[count] = (byte)stream.readByte();
                    glyphTop[count] = (byte)stream.readByte();
                    insertGlyph((char)startIdx, (short)count);
                    startIdx++;
                }
            }
        }
        else
        {
            systemFont = sysFont;
            textColor = fontColor;
            outlineColor = outColor;
            // An outline colour of -1 turns outlining off.
            outlined = outColor != -1;
        }
    }

    final int findGlyph(char c)
    {
        int idx = lookupGlyph(c);

        if (idx == -1)
        {
            idx = lookupGlyph(' ');
        }

        return idx;
    }

    public final int stringWidth(String str)
    {
        if (fontImage != null)
        {
            int width = 0;

            for (int i = 0; i < str.length(); i++)
            {
                char c = str.charAt(i);
                int idx = findGlyph(c);
                width += charWidth[idx] + charSpacing;
            }

            // Negative spacing is added back once so the last glyph keeps its full width; trailing
            // positive spacing stays. Two glyphs of width 5 with spacing -1 give 8, then 9.
            if (charSpacing < 0)
            {
                width -= charSpacing;
            }

            return width;
        }
        else
        {
            // The outline adds one pixel on each side.
            return systemFont.stringWidth(str) + (outlined ? 2 : 0);
        }
    }

    public final int getHeight()
    {
        if (fontImage != null)
        {
            return ascent + descent;
        }
        else
        {
            return systemFont.getHeight() + (outlined ? 2 : 0);
        }
    }

    /**
     * In bitmap mode drawY is the baseline: TOP moves it down by ascent and BOTTOM up by descent,
     * while HCENTER and RIGHT move x back by half or all of the width. With flag 2 (VCENTER)
     * nothing is drawn.
     */
    public final void drawString(Graphics g, String str, int drawX, int drawY, int anchor)
    {
        if (fontImage != null)
        {
            if ((anchor & 1) != 0)
            {
                drawX -= stringWidth(str) >> 1;
            }
            else if ((anchor & 8) != 0)
            {
                drawX -= stringWidth(str);
            }

            if ((anchor & 16) != 0)
            {
                drawY += ascent;
            }
            else if ((anchor & 32) != 0)
            {
                drawY -= descent;
            }

            if ((anchor & 2) != 0)
            {
                return;
            }

            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();

            for (int i = 0; i < str.length(); i++)
            {
                char c = str.charAt(i);
                int idx = findGlyph(c);
                byte w = charWidth[idx];

                // Spaces only move the pen. Any other glyph is clipped to the overlap of its cell
                // and the caller's clip, then the whole font image is placed so the glyph lands at
                // the pen; offsetX is read as unsigned, up to 255.
                if (c != 32)
                {
                    byte top = glyphTop[idx];
                    byte ht = glyphHeight[idx];
                    int right = clipX + clipW;
                    int bottom = clipY + clipH;
                    int cx = Math.max(clipX, drawX);
                    int cy = Math.max(clipY, drawY - top);
                    int cw = Math.max(cx, Math.min(right, drawX + w)) - cx;
                    int ch = Math.max(cy, Math.min(bottom, drawY - top + ht)) - cy;
                    g.setClip(cx, cy, cw, ch);
                    g.drawImage(fontImage, drawX - (offsetX[idx] & 255), drawY - offsetY[idx] - top, 20);
                }

                drawX += w + charSpacing;
            }

            // Restores the caller's clip after the changes made for each glyph.
            g.setClip(clipX, clipY, clipW, clipH);
        }
        else
        {
            g.setFont(systemFont);
            int oldColor = g.getColor();

            // The outline is four copies one pixel up, left, right and down. The anchor nudge
            // keeps them inside the 2 extra pixels that stringWidth and getHeight report.
            if (outlined)
            {
                if ((anchor & 4) != 0)
                {
                    drawX++;
                }
                else if ((anchor & 8) != 0)
                {
                    drawX--;
                }

                if ((anchor & 16) != 0)
                {
                    drawY++;
                }
                else if ((anchor & 32) != 0)
                {
                    drawY--;
                }

                g.setColor(outlineColor);
                g.drawString(str, drawX, drawY - 1, anchor);
                g.drawString(str, drawX - 1, drawY, anchor);
                g.drawString(str, drawX + 1, drawY, anchor);
                g.drawString(str, drawX, drawY + 1, anchor);
            }

            g.setColor(textColor);
            g.drawString(str, drawX, drawY, anchor);
            // Restores the caller's colour.
            g.setColor(oldColor);
        }
    }

    /**
     * Linear probing. Each entry packs the character in the high 16 bits and the glyph index in
     * the low 16, and zero marks a free slot. Masking with length - 1 works because the length is
     * a power of two, and it also brings a negative hash into range.
     */
    private void insertGlyph(char ch, short idx)
    {
        int h = hashChar(ch);

        for (int attempt = 0; attempt < charMap.length; attempt++)
        {
            if (charMap[h & charMap.length - 1] == 0)
            {
                charMap[h & charMap.length - 1] = ch << 16 | idx & 65535;
                return;
            }

            h++;
        }
    }

    /**
     * Probes from the same hash as insertGlyph. Reaching a zero slot means the character was never
     * inserted, so -1 is returned.
     */
    private int lookupGlyph(char ch)
    {
        int h = hashChar(ch);

        for (int attempt = 0; attempt < charMap.length; attempt++)
        {
            int entry = charMap[h & charMap.length - 1];

            if (entry == 0)
            {
                return -1;
            }

            if (entry >>> 16 == ch)
            {
                return entry & 65535;
            }

            h++;
        }

        return -1;
    }

    private static int hashChar(char ch)
    {
        // The product can overflow int and become negative; callers mask it before use.
        return (ch + 4660) * (ch + 17185);
    }
}
