/*
 * Plays frame animations stored as packed short arrays that draw images held in ImageCache. The
 * constructor takes a reference on each sequence's images and starts sequence 0 repeating without
 * end. advance steps frames by elapsed time, draw blits the current frame's image list, and
 * release drops the references and clears the cache. Each sequence starts with origin x and y,
 * width, height and frame count, then three shorts per frame: the first is a draw-list offset and
 * the second is the duration.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemAction
{
    private short[][] frameData;
    private short[] currentFrame;
    private int frameIndex;
    private int frameTime;
    private boolean looping;
    private int startFrame;
    private int repeatsLeft;

    static
    {
        new Hashtable();
    }

    public ItemAction(short[][] frames, boolean loop)
    {
        frameData = frames;

        for (int i = frames.length; --i >= 0;)
        {
            ImageCache.adjustRefs(frames[i], 1);
        }

        setSequence(0, -1, false);
    }

    /**
     * Leftover time carries into the next frame unless looping is set, which drops it. Past the
     * last frame a positive repeat count is decremented, and at 0 the animation holds on the last
     * frame; a negative count never reaches 0 and wraps each time. Example: with 3 frames and 1
     * repeat, stepping past frame 2 sets repeatsLeft to 0, frameIndex stays at 2 and isFinished
     * turns true.
     */
    public final void advance(int dt)
    {
        int limit = currentFrame[6 + frameIndex * 3];
        frameTime += dt;

        for (; frameTime >= limit; limit = currentFrame[6 + frameIndex * 3])
        {
            frameTime -= limit;

            if (looping)
            {
                frameTime = 0;
            }

            int tilt = currentFrame[4];

            if (++frameIndex >= tilt)
            {
                if (repeatsLeft > 0)
                {
                    repeatsLeft--;
                }

                frameIndex = 0;

                if (repeatsLeft == 0)
                {
                    frameIndex = tilt - 1;
                }
            }
        }
    }

    public final void draw(Graphics g, int x, int y)
    {
        int x1 = x - currentFrame[0];
        int y1 = y - currentFrame[1];
        int pos = currentFrame[5 + frameIndex * 3] & 32767;
        // skip the block of five values per entry that precedes the image list
        int skip = currentFrame[pos++] * 5;
        pos += skip;
        // Each image uses four shorts: one skipped, then x and y from the origin, then an index
        // whose low 11 bits select from ImageCache.images.
        int numDraw = currentFrame[pos++];

        while (--numDraw >= 0)
        {
            pos++;

            short x2 = currentFrame[pos++];
            short y2 = currentFrame[pos++];
            short img = currentFrame[pos++];
            g.drawImage((Image)ImageCache.images.elementAt(img & 2047), x1 + x2, y1 + y2, 20);
        }
    }

    public final void setSequence(int index, int repeats, boolean loop)
    {
        currentFrame = frameData[index];
        startFrame = repeats;
        looping = loop;
        frameTime = frameIndex = 0;
        repeatsLeft = startFrame;
    }

    /**
     * Finds the current sequence by reference. currentFrame is only ever set from frameData, so
     * the loop stops as long as release has not run.
     */
    public final int getSequenceIndex()
    {
        int index;

        for (index = 0; currentFrame != frameData[index]; index++)
        {
            ;
        }

        return index;
    }

    public final int getSequenceCount()
    {
        return frameData.length;
    }

    public final boolean isFinished()
    {
        return repeatsLeft == 0;
    }

    public final int getOriginX()
    {
        return currentFrame[0];
    }

    public final int getOriginY()
    {
        return currentFrame[1];
    }

    public final int getWidth()
    {
        return currentFrame[2];
    }

    public final int getHeight()
    {
        return currentFrame[3];
    }

    public final void release()
    {
        if (frameData != null)
        {
            for (int i = frameData.length; --i >= 0;)
            {
                ImageCache.adjustRefs(frameData[i], -1);
            }

            ImageCache.clear();
            frameData = null;
        }
    }
}
