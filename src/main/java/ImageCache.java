import java.util.Vector;

/**
 * Images drawn by ItemAction sequences, indexed by the low 11 bits of a draw entry. Entry i is
 * image resource GROUP << 16 | i; it is loaded while any sequence holds a reference to it.
 */
public final class ImageCache {
    private static final int GROUP = 7;
    public static Vector images = new Vector();
    private static int[] refs = new int[0];

    /** Adds delta to the reference count of every image the frames of one sequence draw. */
    public static void adjustRefs(short[] frame, int delta) {
        for (int f = 0; f < frame[4]; f++) {
            // The low 15 bits of a frame entry are the offset of that frame's data in the same
            // array.
            int pos = frame[5 + f * 3] & 32767;
            // Skips frame[pos] groups of 5 shorts plus the count itself to reach the number of
            // draw entries.
            pos += frame[pos] * 5 + 1;
            int numDraw = frame[pos++];
            for (int i = 0; i < numDraw; i++, pos += 4) {
                int index = frame[pos + 3] & 2047;
                // The counts grow to the highest index seen, and images is kept just as long so
                // elementAt and setElementAt stay in range.
                if (index >= refs.length) {
                    int[] grown = new int[index + 1];
                    System.arraycopy(refs, 0, grown, 0, refs.length);
                    refs = grown;
                    images.setSize(index + 1);
                }
                refs[index] += delta;
                // An image is loaded on its first reference; a count that falls to zero keeps its
                // image until clear.
                if (refs[index] > 0 && images.elementAt(index) == null) {
                    images.setElementAt(ImageLoader.getImage(GROUP << 16 | index), index);
                }
            }
        }
    }

    /** Drops the images no sequence refers to any more. */
    public static void clear() {
        for (int i = 0; i < refs.length; i++) {
            // A count below zero, from removing more than was added, drops its image too.
            if (refs[i] <= 0) {
                images.setElementAt(null, i);
            }
        }
    }
}
