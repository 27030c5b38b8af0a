/**
 * Resource ids (group << 16 | index, -1 for none) of the art, data and texts the screens index.
 */
public final class FrameTables {
    /**
     * A resource id holds the group in its high 16 bits and the index below them.
     */
    private static final int BIKE = 75 << 16;
    private static final int LEVEL = 76 << 16;
    private static final int SEGMENT = 91 << 16;

    // per bike type (GameScene type, RideGameScreen.mode)
    public static final int[] bridgeFrames = {BIKE, BIKE + 1};
    public static final int[] waterFrames = {BIKE + 8, BIKE + 9};
    public static final int[] fireFrames = {BIKE + 10, BIKE + 11};
    public static final int[] treeFrames = {BIKE + 12, BIKE + 13};
    public static final int[] modeImageIds = {BIKE + 14, BIKE + 15};
    // wheel shadows of the two bikes, and the near layer: variant + frame * 3
    public static final int[] wallFrames = {BIKE + 2, BIKE + 3, BIKE + 4, BIKE + 5, BIKE + 6, BIKE + 7};

    // level segments by segment id; the tutorial rides segments 2 and 3
    public static final int[] floorFrames = {SEGMENT, SEGMENT + 1, SEGMENT + 2, SEGMENT + 3};
    public static final short[] shortCodes = {2, 3};

    // per world: tile sheet, ground strip, dust image, music
    public static final int[] portalFrames = {LEVEL, LEVEL + 1, LEVEL + 2};
    public static final int[] rockFrames = {LEVEL + 3, LEVEL + 4, LEVEL + 5};
    public static final int[] hintFrames = {4849681, 4849682, 4849683};
    public static final int[] levelMusic = {5570561, 5570562, 5570563};

    // parallax layers: variant (world) + frame * 3; layers 4 and 5 only in world 0
    public static final int[] dialFrames = {LEVEL + 6, LEVEL + 7, LEVEL + 8, LEVEL + 9, LEVEL + 10, LEVEL + 11, LEVEL + 12, LEVEL + 13, LEVEL + 14};
    public static final int[] flagFrames = {LEVEL + 15, LEVEL + 16, LEVEL + 17, LEVEL + 18, LEVEL + 19, LEVEL + 20};
    public static final int[] labelFrames = {LEVEL + 21, LEVEL + 22, LEVEL + 23, LEVEL + 24, LEVEL + 25, LEVEL + 26, LEVEL + 27, LEVEL + 28, LEVEL + 29};
    public static final int[] bombFrames = {LEVEL + 30, LEVEL + 31};
    public static final int[] keyFrames = {LEVEL + 32, LEVEL + 33};
    public static final int[] buttonFrames = {LEVEL + 34, LEVEL + 35, LEVEL + 36, LEVEL + 37, LEVEL + 38, LEVEL + 39, LEVEL + 40, LEVEL + 41, LEVEL + 42};

    // track object images, 41 per world: coins 9 and 10, rock 11, sign 12, hint icons 38 to 40
    public static final int[] mapFrames = new int[41 * 3];

    static {
        for (int i = 0; i < mapFrames.length; i++) {
            int type = i % 41;
            // && binds before ||, so types 9 to 12 and 38 upward get an id. All three worlds share
            // it: index 50 is type 9 and gets LEVEL + 52.
            mapFrames[i] = type >= 9 && type <= 12 || type >= 38 ? LEVEL + 43 + type : -1;
        }
    }

    // awards: tier names (index tier + 1), image per tier with the "no medal" image last
    public static final int[] medalNames = {21, 22, 23, 24};
    public static final int[] medalImages = {262165, 262166, 262167, 262168};
    // per award category: name text, goal text with {0}
    public static final int[][] galleryTexts = {{112, 126}, {113, 127}, {114, 128}, {115, 129}, {116, 130}, {117, 131}, {118, 132}};

    // tutorial popups by checkpoint count
    public static final int[] tutorialTexts = {65567, 65568, 65569, 65570, 65571, 65572, 65573, 65574, 65575};
}
