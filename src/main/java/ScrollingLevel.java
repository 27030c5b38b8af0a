/*
 * Runs one side-scrolling level built from tile segments. It parses each segment's binary map into
 * a current and a next set of buffers, moves the camera to follow a target point, and paints
 * parallax layers, tiles, objects, a replay marker and the finish markers. The constructor loads
 * segment bytes and object images, and reset fills both buffers. setTileSheet must run before
 * setViewport, because the viewport math divides by the tile size; attachScene then starts a run
 * through beginFrame. Each frame, handlePointer scrolls, swaps buffers when the view enters the
 * next segment, tests object hits and records replay samples, and paint then draws the frame for
 * that scroll. Screen size, segment width and the recording flag are static, so every instance
 * shares them.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollingLevel {
   public static int screenWidth;
   public static int screenHeight;
   private int topMargin;
   private int horizonY;
   private int visibleColumns;
   private int visibleRows;
   public static int lowerBandColor;
   public static int upperBandColor;
   public static int skyTopColor;
   public static int skyBottomColor;
   /**
    * Packed RGB passed to setColor; paint fills the top eighth of the screen with it before
    * anything else is drawn.
    */
   public static int skyColor = 11919354;
   private int mapWidthTiles;
   private int mapHeightTiles;
   private int mapPixelHeight;
   private byte[] currentTiles;
   private byte[] nextTiles;
   private short[] segmentIds;
   private byte[][] segmentData;
   private Random random;
   /**
    * Stays 2 when the constructor receives no segment list; otherwise segments[0] replaces it.
    */
   private int segmentCount = 2;
   /**
    * Index of the segment held in the current buffers; scrollX and every current-buffer x are
    * measured from that segment's left edge.
    */
   public int segmentIndex;
   /**
    * True while the view reaches past the current segment's right edge; paint then also draws the
    * next buffers shifted right by segmentWidth.
    */
   private boolean hasNextSegment;
   /**
    * Two thirds of the screen width, set in setViewport; the same x in every segment places the
    * goal flag and, once passed, triggers loading of the following segment.
    */
   private int finishX;
   /**
    * Counts segments whose following segment has been parsed after passing finishX; beginFrame
    * compares it with segmentIndex to see whether the next buffers still hold the previous
    * segment.
    */
   private int passCount;
   private Image bufferImage;
   private Graphics bufferGraphics;
   private int hitRange;
   /**
    * Records of four ints: type, state (0 drawn and hittable, 1 hidden or already hit), x and y.
    */
   private int[] currentObjects;
   private int[] nextObjects;
   public Image objectSheet;
   /**
    * Records of five ints: type, x, y, width and height, filled by readObjects; a coin whose type
    * has been negated is already collected.
    */
   private int[] currentCoins;
   private int[] currentHazards;
   private int[] currentBlocks;
   private int[] nextCoins;
   private int[] nextHazards;
   private int[] nextBlocks;
   public Image[] objectImages;
   private int firstColumn;
   private int firstRow;
   private Image tileSheet;
   private int tileSize;
   private int halfTile;
   private int tileColumns;
   private int subTileX;
   private int subTileY;
   /**
    * Camera x relative to the current segment; handlePointer subtracts segmentWidth when the view
    * moves on, so it stays within one segment.
    */
   public int scrollX;
   public int scrollY;
   private static int maxScrollX;
   /**
    * Pixel width of one segment (mapWidthTiles * tileSize); all segments share it, and so do all
    * instances.
    */
   static int segmentWidth;
   private static int finishTriggerX;
   private short[] currentHeights;
   private short[] nextHeights;
   private byte[] currentSlopes;
   private byte[] nextSlopes;
   private GameScene scene;
   /**
    * Replay samples of four ints: time in ms since stage start, x plus the widths of passed
    * segments, y, and a zero.
    */
   private int[] recording;
   private int[] playback;
   private int recordedCount;
   private int recordCursor;
   private int playbackCursor;
   private int lastRecordX;
   /**
    * A ghostX of 0 means no marker is shown; updateGhostMarker sets it to 0 whenever it has no
    * pair of samples to interpolate.
    */
   private int ghostX;
   private int ghostY;
   private boolean isPlayback;
   private static boolean isRecording;
   public int distanceSteps;
   public boolean showResults;
   public long progressTimer;
   private int worldIndex;
   public Image hillImage;
   private Image resultBadge;
   private Image goalFlagImage;
   private Image finishLineImage;
   private Image fallbackImage;
   private Image groundImage;
   private int halfScreenWidth;
   /**
    * One short array per layer holding entries of three shorts: frame index, gap from the previous
    * entry, vertical offset.
    */
   private short[][] layoutShorts;
   /**
    * Five values per layer: 0 entry count, 1 draw cursor entry index, 2 draw cursor x, 3 lowest
    * vertical offset, 4 layout length in pixels.
    */
   private int[][] layoutValues;
   private int minSpriteHeight;
   private Image[][] layerImages;
   private int[] spacingBase;
   private int[] spacingOffsets;
   private boolean pendingNextSegment;
   int checkpointCount;
   private int lastHitCount;
   private int distanceCounter;
   public int hitX;
   public int hitY;

   public ScrollingLevel(short[] segments, int world) {
      // Starting density table and break points; generateSpacingOffsets refills both arrays in
      // place before any non-scattered layer is laid out.
      this.spacingBase = new int[]{65536, 2048, 2048, 65536};
      this.spacingOffsets = new int[]{600, 1500, 2400, 3000};
      this.worldIndex = world;
      isRecording = false;
      this.isPlayback = false;
      if (segments != null) {
         // segments[0] holds the count and the next count shorts are ids, each selecting a byte
         // resource through FrameTables.floorFrames.
         this.segmentCount = segments[0];
         this.segmentIds = new short[this.segmentCount];
         System.arraycopy(segments, 1, this.segmentIds, 0, this.segmentCount);
         this.segmentData = new byte[this.segmentCount][];
         int index = 0;

         while(index < this.segmentData.length) {
            this.segmentData[index] = ImageLoader.getResourceBytes(FrameTables.floorFrames[this.segmentIds[index]]);
            ++index;
         }
      }

      this.objectImages = new Image[41];
      int imageIndex = 0;

      while(imageIndex < 41) {
         // The map frame table holds 41 object images per world, so world w uses entries 41*w
         // through 41*w+40; the object type is the index into this array.
         this.objectImages[imageIndex] = ImageLoader.getImage(FrameTables.mapFrames[41 * this.worldIndex + imageIndex]);
         ++imageIndex;
      }

      // Needs segmentData, so a null segment list leaves nothing to parse here.
      this.reset();
   }

   private static int abs(int value) {
      return value > 0 ? value : -value;
   }

   // Walks from x in the given direction until a slope value other than 4 is found.
   private int alignToSegment(int slopeType, int x, int direction) {
      int slope = 4;
      // Returns one sample beyond the first non-4 slope in the walk's direction. With halfTile 8,
      // x 40 gives index 5; if slopes[5] is 4 and slopes[4] is 2, both are read and index ends at
      // 3, so 24 is returned. Index 0 is never read when walking left.
      int index = x / this.halfTile;
      if (direction == -1) {
         while(index > 0 && slope == 4) {
            slope = this.currentSlopes[index--];
         }
      } else {
         while(index < this.currentSlopes.length && slope == 4) {
            slope = this.currentSlopes[index++];
         }
      }

      return index * this.halfTile;
   }

   public final void setTileSheet(Image sheet) {
      this.tileSheet = sheet;
      // The sheet holds eight rows of square tiles, so its height divided by 8 is the tile size. A
      // 160x128 sheet gives tileSize 16, halfTile 8 and 10 tile columns.
      this.tileSize = this.tileSheet.getHeight() >> 3;
      this.halfTile = this.tileSize >> 1;
      this.tileColumns = sheet.getWidth() / this.tileSize;
      // Uses mapWidthTiles from the last parseLevel: with 50 tiles and tileSize 16, segmentWidth
      // is 800 and maxScrollX 784.
      maxScrollX = (this.mapWidthTiles - 1) * this.tileSize;
      segmentWidth = this.mapWidthTiles * this.tileSize;
      // Reads screenWidth as it stands when this runs; with a 240-pixel screen and maxScrollX 784
      // the trigger is at 664.
      finishTriggerX = maxScrollX - (screenWidth >> 1);
   }

   public final void loadLayers(int variant) {
      // Far layers 0 and 1 get a third of the whole level length, near layers 2 and 3 half of it
      // rounded up, and front layer 6 twice it, so each moves at a different speed in drawLayer.
      int levelLength = segmentWidth * this.segmentCount;
      int farLength = levelLength / 3;
      this.loadLayerImages(0, variant);
      this.loadLayerImages(1, variant);
      this.loadLayerImages(2, variant);
      // The vertical jitter of a layer pair is a sixth or a quarter of the shortest image in its
      // scattered layer; layers 4 and 5 get no jitter.
      int layerHeight = minHeight(this.layerImages[1]);
      this.generateLayout(0, farLength, layerHeight / 6);
      this.generateLayout(1, farLength, layerHeight >> 2);
      int nearLength = levelLength - (levelLength >> 1);
      this.loadLayerImages(3, variant);
      layerHeight = minHeight(this.layerImages[3]);
      this.generateLayout(2, nearLength, layerHeight / 6);
      this.generateLayout(3, nearLength, layerHeight >> 2);
      // Layers 4 and 5 are loaded only for variant 0; paint draws them only when worldIndex is 0.
      if (variant == 0) {
         this.loadLayerImages(5, variant);
         this.loadLayerImages(4, variant);
         minHeight(this.layerImages[5]);
         this.generateLayout(4, farLength, 0);
         this.generateLayout(5, nearLength, 0);
      }

      int frontLength = segmentWidth * this.segmentCount;
      this.loadLayerImages(6, variant);
      this.minSpriteHeight = minHeight(this.layerImages[6]);
      this.generateLayout(6, frontLength << 1, 0);
   }

   private void parseLevel(byte[] data) {
      DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));

      try {
         // Skips a 32-byte header, then reads width and height in tiles, and the tiles as
         // width*height bytes, row by row (paint reads column + row*width).
         stream.skipBytes(32);
         this.mapWidthTiles = stream.readInt();
         this.mapHeightTiles = stream.readInt();
         // The tile, height and slope arrays are allocated only when null and otherwise
         // overwritten in place, so every segment must have the dimensions of the first one
         // parsed.
         if (this.nextTiles == null) {
            this.nextTiles = new byte[this.mapWidthTiles * this.mapHeightTiles];
         }

         stream.readFully(this.nextTiles);
         if (this.nextHeights == null) {
            this.nextHeights = new short[(this.mapWidthTiles << 1) + 1];
         }

         // There are 2*width+1 height samples, one every half tile including both ends; each is
         // stored 4 higher than in the file.
         for(int index = 0; index < this.nextHeights.length; ++index) {
            this.nextHeights[index] = (short)(stream.readShort() + 4);
         }

         if (this.nextSlopes == null) {
            this.nextSlopes = new byte[this.nextHeights.length];
         }

         stream.readFully(this.nextSlopes);
         byte count = stream.readByte();
         // Each object is read as type, x and y shorts into a four-int record, with the state
         // inserted at offset 1.
         this.nextObjects = new int[count << 2];

         for(int index = 0; index < count << 2; index += 4) {
            this.nextObjects[index] = stream.readShort();
            // In mode 4 every object starts active; otherwise types up to 4 start active and
            // higher types start hidden.
            if (RideGameScreen.gameMode == 4) {
               this.nextObjects[index + 1] = 0;
            } else if (this.nextObjects[index] <= 4) {
               this.nextObjects[index + 1] = 0;
            } else {
               this.nextObjects[index + 1] = 1;
            }

            this.nextObjects[index + 2] = stream.readShort();
            this.nextObjects[index + 3] = stream.readShort();
         }

         count = stream.readByte();
         // Coins, blocks and hazards follow, each as a count byte and five-int records; counts are
         // read as signed bytes.
         this.nextCoins = new int[count * 5];
         this.readObjects(stream, count, this.nextCoins);
         count = stream.readByte();
         this.nextBlocks = new int[count * 5];
         this.readObjects(stream, count, this.nextBlocks);
         count = stream.readByte();
         this.nextHazards = new int[count * 5];
         this.readObjects(stream, count, this.nextHazards);
         stream.close();
      } catch (Exception e) {
      }

   }

   /**
    * Reads type, x and y for count records and fills width and height from that type's object
    * image, or 0 and 0 when the world has no image for the type.
    */
   private void readObjects(DataInputStream stream, int count, int[] target) throws IOException {
      for(int index = 0; index < count * 5; index += 5) {
         target[index] = stream.readShort();
         target[index + 1] = stream.readShort();
         target[index + 2] = stream.readShort();
         if (this.objectImages[target[index]] != null) {
            target[index + 3] = this.objectImages[target[index]].getWidth();
            target[index + 4] = this.objectImages[target[index]].getHeight();
            // Types 9 and 10 are two-frame strips, so the width is half the image; drawObjects
            // picks the frame by the sign of the type.
            if (target[index] == 9 || target[index] == 10) {
               target[index + 3] /= 2;
            }
         } else {
            target[index + 3] = 0;
            target[index + 4] = 0;
         }
      }

   }

   /**
    * Collects coins next to x on the current segment's slope run: both walks stop at the first
    * sample whose slope is not 4, widened by one sample each way. Returns the center x of the last
    * coin matched, or -1 if none.
    */
   public final int collectItem(int x) {
      int start = this.alignToSegment(4, x, -1);
      int end = this.alignToSegment(4, x, 1);
      int center = -1;
      int index = 0;

      while(index < this.currentCoins.length) {
         int type = this.currentCoins[index];
         if (type == 9 || type == 10) {
            int itemX = this.currentCoins[index + 1];
            int itemWidth = this.currentCoins[index + 3];
            // A coin matches when its left or right edge lies strictly inside the span; with span
            // 24..72, a coin at x 60 of width 16 matches by its left edge.
            if (itemX > start && itemX < end || itemX + itemWidth > start && itemX + itemWidth < end) {
               // Negating the type records the collection; the next call skips it because its type
               // no longer equals 9 or 10.
               this.currentCoins[index] = -type;
               center = itemX + (itemWidth >> 1);
            }
         }

         index += 5;
      }

      return center;
   }

   public final void setViewport(int width, int height) {
      screenWidth = width;
      screenHeight = height;
      // The vertical dead zone for the camera runs from 3/8 to 5/8 of the screen height: 90 to 150
      // on a 240-pixel screen.
      this.topMargin = screenHeight >> 2;
      this.horizonY = (screenHeight >> 3) * 3;
      this.halfScreenWidth = screenWidth >> 1;
      // One extra column covers a partly scrolled tile, and one more a screen width that is not a
      // whole number of tiles: 240/16 gives 16 columns, 220/16 gives 15.
      this.visibleColumns = screenWidth / this.tileSize + 1;
      if (screenWidth % this.tileSize != 0) {
         ++this.visibleColumns;
      }

      this.visibleRows = screenHeight / this.tileSize + 1;
      if (screenHeight % this.tileSize != 0) {
         ++this.visibleRows;
      }

      this.mapPixelHeight = this.mapHeightTiles * this.tileSize;
      // Two thirds of the width, taking the third first: 240 gives 160, 176 gives 116.
      this.finishX = screenWidth / 3 << 1;
      // Tiles and background layers are drawn into this full-screen image, which paint then copies
      // to the target.
      this.bufferImage = Image.createImage(width, height);
      this.bufferGraphics = this.bufferImage.getGraphics();
   }

   public final void attachScene(GameScene scene) {
      this.scene = scene;
      RideGameScreen.elapsedTime = 0L;
      // hitRange is both the side of the square hit box in handlePointer and the value passed to
      // drawFrame for sprite records.
      this.hitRange = RideGameScreen.trackHeight;
      // beginFrame calls into the scene, so the scene must be attached first.
      this.beginFrame();
   }

   public final void startProgress(long time) {
      this.showResults = true;
      this.distanceSteps = 0;
      this.progressTimer = time;
   }

   public final void updateProgress(long time) {
      // Adds at most one 100 ms step per call and advances the timer by exactly 100, so a late
      // call catches up over later calls: from timer 1000, calls at 1250 and 1260 give steps 1 and
      // 2.
      if (time > this.progressTimer + 100L) {
         ++this.distanceSteps;
         this.progressTimer += 100L;
      }

   }

   public final void reset() {
      this.segmentIndex = 0;
      this.hasNextSegment = false;
      this.passCount = 0;
      this.isPlayback = false;
      // Parses segment 0 into the next buffers and swaps it into current, then parses segment 1
      // into the freed next buffers; a one-segment level parses segment 0 again so the next
      // buffers are never empty.
      this.parseLevel(this.segmentData[0]);
      this.swapBuffers();
      if (this.segmentCount > 1) {
         this.parseLevel(this.segmentData[1]);
      } else {
         this.parseLevel(this.segmentData[0]);
      }

   }

   public final void beginFrame() {
      this.distanceSteps = 0;
      this.showResults = false;
      this.firstColumn = 0;
      // Mode 1 records the run; the buffer holds 3*mapWidthTiles*segmentCount samples of four
      // ints.
      if (this.recording == null && RideGameScreen.gameMode == 1) {
         this.recording = new int[12 * this.mapWidthTiles * this.segmentCount];
         isRecording = true;
      }

      // A run saved by saveRecording turns on the replay marker.
      if (this.playback != null && this.recordedCount > 0) {
         this.isPlayback = true;
      }

      this.scene.setFinishX(this.finishX);
      // After a segment change, the next buffers hold the previous segment until handlePointer
      // passes finishX and parses the following one; if that has not happened, stepping back and
      // swapping makes the previous segment current again.
      if (this.passCount != this.segmentIndex) {
         --this.segmentIndex;
         this.swapBuffers();
      }

      this.hasNextSegment = false;

      // Unlike parseLevel, which activates types up to 4, this rule activates every type below 6
      // outside mode 4, so types 5 are active in a restarted run.
      for(int index = 0; index < this.currentObjects.length; index += 4) {
         if (RideGameScreen.gameMode == 4) {
            this.currentObjects[index + 1] = 0;
         } else if (this.currentObjects[index] < 6) {
            this.currentObjects[index + 1] = 0;
         } else {
            this.currentObjects[index + 1] = 1;
         }
      }

      this.firstColumn = 0;
      this.firstRow = 0;
      this.scrollX = 0;
      this.scrollY = 0;
      // With scrollY 0 and no delta this only clamps to the map bottom and refreshes firstRow and
      // the sub-tile offsets.
      this.scrollY(0, -screenHeight);

      // Resets each layer's draw cursor, since drawLayer only moves it forward.
      for(int layer = 0; layer < 7; ++layer) {
         this.setLayerValue(layer, 1, 0);
         this.setLayerValue(layer, 2, 0);
      }

      this.scene.setupWheels(40);
      // Positions the camera on the front wheel at once, running the hit test and sampling along
      // with it.
      this.handlePointer(this.scene.frontWheel.position);
   }

   private void loadLayerImages(int layer, int variant) {
      // The layout tables are created on first use and again after releaseImages has dropped them.
      if (this.layoutShorts == null) {
         this.layoutShorts = new short[7][];
         this.layerImages = new Image[7][];
         this.layoutValues = new int[7][];

         for(int index = 0; index < this.layoutValues.length; ++index) {
            this.layoutValues[index] = new int[5];
         }
      }

      if (this.random == null) {
         this.random = new Random();
      }

      int frame;
      switch(layer) {
      case 0:
         this.layerImages[layer] = new Image[3];

         for(frame = 0; frame < this.layerImages[layer].length; ++frame) {
            // Frame tables interleave three variants, so frame f of variant v sits at v + 3*f.
            this.layerImages[layer][frame] = ImageLoader.getImage(FrameTables.dialFrames[variant + frame * 3]);
         }
         break;
      case 1:
         this.layerImages[layer] = new Image[2];

         for(frame = 0; frame < this.layerImages[layer].length; ++frame) {
            this.layerImages[layer][frame] = ImageLoader.getImage(FrameTables.flagFrames[variant + frame * 3]);
         }
         break;
      case 2:
         this.layerImages[layer] = new Image[3];

         for(frame = 0; frame < this.layerImages[layer].length; ++frame) {
            this.layerImages[layer][frame] = ImageLoader.getImage(FrameTables.labelFrames[variant + frame * 3]);
         }
         break;
      case 3:
         this.layerImages[layer] = new Image[2];

         for(frame = 0; frame < this.layerImages[layer].length; ++frame) {
            this.layerImages[layer][frame] = ImageLoader.getImage(FrameTables.wallFrames[variant + frame * 3]);
         }
         break;
      case 4:
         this.layerImages[layer] = new Image[2];

         for(frame = 0; frame < this.layerImages[layer].length; ++frame) {
            // Layers 4 and 5 take fixed frames and ignore the variant.
            this.layerImages[layer][frame] = ImageLoader.getImage(FrameTables.bombFrames[frame]);
         }
         break;
      case 5:
         this.layerImages[layer] = new Image[2];

         for(frame = 0; frame < this.layerImages[layer].length; ++frame) {
            this.layerImages[layer][frame] = ImageLoader.getImage(FrameTables.keyFrames[frame]);
         }
         break;
      case 6:
         this.layerImages[layer] = new Image[3];

         for(frame = 0; frame < this.layerImages[layer].length; ++frame) {
            this.layerImages[layer][frame] = ImageLoader.getImage(FrameTables.buttonFrames[variant + frame * 3]);
         }
         break;
      default:
         break;
      }

   }

   // Builds the layer layout as triples of (frame, gap to previous, vertical offset).
   private void generateLayout(int layer, int length, int jitter) {
      Image[] images = this.layerImages[layer];
      int minWidth = Integer.MAX_VALUE;

      for(int index = 0; index < images.length; ++index) {
         if (images[index].getWidth() < minWidth) {
            minWidth = images[index].getWidth();
         }
      }

      int narrowest = minWidth;
      images = this.layerImages[layer];
      int maxWidth = 0;

      for(int index = 0; index < images.length; ++index) {
         if (images[index].getWidth() > maxWidth) {
            maxWidth = images[index].getWidth();
         }
      }

      // Every gap is at least half the width of some frame, so length over half the narrowest
      // width bounds the entry count.
      short[] layout = new short[length / (narrowest >> 1) * 3];
      this.setLayerValue(layer, 4, length);
      int frameCount = this.layerImages[layer].length;
      short yOffset = 0;
      short minOffset = 0;
      // Entry 0 is a frame-0 placeholder at x 0; the first placed entry's gap is half the width of
      // frame 0.
      layout[0] = 0;
      layout[1] = 0;
      layout[2] = 0;
      int entryCount = 1;
      short gap = (short)(this.layerImages[layer][0].getWidth() >> 1);
      int position = gap;
      // Scattered layers place an entry at every step; the others skip steps by the spacing
      // density and carry the skipped distance in the gap.
      boolean scattered = layer == 1 || layer == 3 || layer == 4 || layer == 5 || layer == 6;
      if (!scattered) {
         this.generateSpacingOffsets(length);
      }

      // Keeps placing until a full screen beyond length, so drawLayer has entries to draw at the
      // right edge at the end of the level.
      while(position - screenWidth < length) {
         if (scattered) {
            short frame = (short)(Math.abs(this.random.nextInt()) % frameCount);
            int halfWidth = this.layerImages[layer][frame].getWidth() >> 1;
            layout[entryCount * 3] = frame;
            layout[entryCount * 3 + 1] = gap;
            layout[entryCount * 3 + 2] = yOffset;
            // The next gap is from half to just under the full width of the frame just placed, so
            // neighbours overlap.
            gap = (short)(halfWidth + Math.abs(this.random.nextInt()) % halfWidth);
            if (yOffset < minOffset) {
               minOffset = yOffset;
            }

            position += gap;
            ++entryCount;
         } else {
            short frame = (short)(Math.abs(this.random.nextInt()) % frameCount);
            int width = this.layerImages[layer][frame].getWidth();
            int halfWidth = this.layerImages[layer][frame].getWidth() >> 1;
            // An entry is placed only when a roll in 0..65535 exceeds the interpolated density, so
            // a higher density value leaves wider empty stretches.
            int threshold = this.spacingThreshold(position);
            int roll = Math.abs(this.random.nextInt()) % 65536;
            short step = (short)(halfWidth + Math.abs(this.random.nextInt()) % width);
            position += step;
            gap += step;
            if (roll > threshold) {
               layout[entryCount * 3] = frame;
               layout[entryCount * 3 + 1] = gap;
               layout[entryCount * 3 + 2] = yOffset;
               ++entryCount;
               gap = 0;
            }
         }

         if (jitter != 0) {
            // Java's remainder keeps the sign, so offsets fall between -(jitter-1) and jitter-1;
            // each offset applies to the entry placed in the next pass.
            yOffset = (short)(this.random.nextInt() % jitter);
         }
      }

      this.setLayerValue(layer, 0, entryCount);
      // Only the scattered branch lowers minOffset; paint reads this value for layers 1 and 3,
      // both scattered, to start its band fill.
      this.setLayerValue(layer, 3, minOffset);
      this.layoutShorts[layer] = layout;
   }

   // Picks four increasing break points and a random density for each of them.
   private void generateSpacingOffsets(int length) {
      // Each break point adds between a sixteenth and a quarter of the length: for 3200 the steps
      // lie in 200..799, giving break points such as 300, 900, 1400 and 2000.
      int maxStep = length >> 2;
      int minStep = length >> 4;
      if (this.spacingOffsets == null) {
         this.spacingOffsets = new int[4];
      }

      int offset = 0;

      for(int index = 0; index < this.spacingOffsets.length; ++index) {
         offset += minStep + Math.abs(this.random.nextInt()) % (maxStep - minStep);
         this.spacingOffsets[index] = offset;
      }

      if (this.spacingBase == null) {
         this.spacingBase = new int[4];
      }

      for(int index = 0; index < this.spacingBase.length; ++index) {
         // Densities stay below 53248 of 65536, so every point keeps some chance of placing an
         // entry.
         this.spacingBase[index] = Math.abs(this.random.nextInt()) % 53248;
      }

   }

   // Interpolated density (16.16 fixed point) at the given position.
   private int spacingThreshold(int position) {
      // The pattern repeats every spacingOffsets[3] pixels. With break points 300, 900, 1400, 2000
      // and densities 1000, 20000, 40000, 10000, position 2600 wraps to 600, which is in section
      // 1; the fraction (300<<16)/600 is half, giving 20000 + 10000 = 30000.
      int local = position % this.spacingOffsets[3];
      int section = 0;

      for(int index = 0; index < this.spacingOffsets.length - 1; ++index) {
         if (local > this.spacingOffsets[index]) {
            ++section;
         }
      }

      int sectionStart = 0;
      if (section > 0) {
         sectionStart = this.spacingOffsets[section - 1];
      }

      long fraction = (local - sectionStart << 16) / (this.spacingOffsets[section] - sectionStart);
      // Section 0 starts from the density at index 3, and section 3 ends at the density at index
      // 0.
      int from = this.spacingBase[3];
      if (section > 0) {
         from = this.spacingBase[section];
      }

      int to = this.spacingBase[0];
      if (section < 3) {
         to = this.spacingBase[section + 1];
      }

      return (int)(from + (fraction * (to - from) >> 16));
   }

   /**
    * Returns Integer.MAX_VALUE for an empty array.
    */
   private static int minHeight(Image[] images) {
      int min = Integer.MAX_VALUE;

      for(int index = 0; index < images.length; ++index) {
         if (images[index].getHeight() < min) {
            min = images[index].getHeight();
         }
      }

      return min;
   }

   private int drawLayer(Graphics graphics, int layer, int y, int anchor) {
      int layoutLength = this.getLayerValue(layer, 4);
      int levelLength = segmentWidth * this.segmentCount;
      // With segmentWidth 800, three segments, layout length 800 and scrollX 200 in segment 1,
      // level x 1000 maps to layer offset 333, so this layer scrolls at a third of the ground's
      // speed.
      int levelX = this.scrollX + segmentWidth * this.segmentIndex;
      // level progress scaled onto the layer's own length (16.16 fixed point)
      int offset = (levelX << 16) / levelLength * layoutLength >> 16;
      Image[] images = this.layerImages[layer];
      // The cursor kept in fields 1 and 2 only moves forward, so each frame continues from where
      // the last one stopped rather than rescanning from entry 0.
      int index = this.getLayerValue(layer, 1);
      short frame = this.getLayoutEntry(layer, index, 0);
      int width = images[frame].getWidth();
      int x = this.getLayerValue(layer, 2);
      int count = this.getLayerValue(layer, 0);

      // Skips entries whose right edge is already left of the view.
      while(x + width < offset && index < count) {
         ++index;
         frame = this.getLayoutEntry(layer, index, 0);
         width = images[frame].getWidth();
         x += this.getLayoutEntry(layer, index, 1);
      }

      this.setLayerValue(layer, 1, index);
      this.setLayerValue(layer, 2, x);
      int yOffset = this.getLayoutEntry(layer, index, 2);
      int minOffset = yOffset;

      // Draws entries until one starts past the right edge of the screen.
      while(x < offset + screenWidth && index < count) {
         if (layer == 6) {
            // The front layer stands each entry on the ground: its layout x is scaled back to
            // level x, moved into the current segment and turned into ground height, and the entry
            // is lowered only as far as the ground is above half the map height, never raised
            // above y.
            int ground = this.toPixelX((long)(((x << 16) / layoutLength * levelLength >> 16) - this.segmentIndex * segmentWidth << 16));
            yOffset = this.minSpriteHeight - (this.mapPixelHeight - ground >> 1);
            if (yOffset < 0) {
               yOffset = 0;
            }
         }

         graphics.drawImage(images[frame], x - offset, y + yOffset, anchor);
         ++index;
         frame = this.getLayoutEntry(layer, index, 0);
         images[frame].getWidth();
         short step = this.getLayoutEntry(layer, index, 1);
         yOffset = this.getLayoutEntry(layer, index, 2);
         if (yOffset < minOffset) {
            minOffset = yOffset;
         }

         x += step;
      }

      // The entry that ended the loop is drawn as well, so one entry past the right edge is always
      // drawn.
      graphics.drawImage(images[frame], x - offset, y + yOffset, anchor);
      return y + minOffset;
   }

   private short getLayoutEntry(int layer, int entry, int field) {
      return this.layoutShorts[layer][entry * 3 + field];
   }

   private int getLayerValue(int layer, int field) {
      return this.layoutValues[layer][field];
   }

   private void setLayerValue(int layer, int field, int value) {
      this.layoutValues[layer][field] = value;
   }

   public final void paint(Graphics graphics) {
      Graphics buffer = this.bufferGraphics;
      // The sky strip fills the top eighth of the screen, the ground image sits under it, and the
      // area below the ground image is filled with the world's colour.
      int skyHeight = screenHeight >> 3;
      buffer.setColor(skyColor);
      buffer.setClip(0, 0, screenWidth, screenHeight);
      buffer.fillRect(0, 0, screenWidth, skyHeight);
      buffer.setColor(RideGameScreen.speedColors[this.worldIndex]);
      buffer.fillRect(0, skyHeight + this.groundImage.getHeight(), screenWidth, screenHeight - skyHeight - this.groundImage.getHeight());
      int groundWidth = this.groundImage.getWidth();
      // The ground image scrolls one image width per segment and is drawn twice so its wrap point
      // is covered: with groundWidth 240 and offset 300, shift 60 puts copies at -60 and 180.
      int groundOffset = (this.scrollX << 16) / segmentWidth * groundWidth >> 16;
      int groundShift = groundOffset % groundWidth;
      int secondX = groundWidth - groundShift;
      buffer.drawImage(this.groundImage, -groundShift, skyHeight, 20);
      if (secondX < screenWidth) {
         buffer.drawImage(this.groundImage, secondX, skyHeight, 20);
      }

      // Far layers move a fifth of the vertical scroll and near layers a third, giving vertical
      // parallax.
      int farShift = -(this.scrollY / 5);
      int farY = (this.mapPixelHeight >> 1) + farShift;
      // The band colour fills from the highest jittered entry of layer 1 down to the screen
      // bottom, so no gap shows under the layer's images.
      int farBandY = farY + this.getLayerValue(1, 3);
      this.bufferGraphics.setColor(lowerBandColor);
      this.bufferGraphics.fillRect(0, farBandY, screenWidth, screenHeight - farBandY);
      if (this.worldIndex == 2) {
         int layerHeight = minHeight(this.layerImages[1]);
         this.drawLayer(this.bufferGraphics, 1, farY, 36);
         this.drawLayer(this.bufferGraphics, 0, farY - (layerHeight >> 2), 36);
      } else if (this.worldIndex == 0) {
         this.drawLayer(this.bufferGraphics, 0, farY, 36);
         this.drawLayer(this.bufferGraphics, 1, farY, 36);
         this.drawLayer(this.bufferGraphics, 4, farShift, 20);
         if (farShift > 0) {
            this.bufferGraphics.setColor(skyTopColor);
            this.bufferGraphics.fillRect(0, 0, screenWidth, farShift);
         }
      } else {
         this.drawLayer(this.bufferGraphics, 0, farY, 36);
         this.drawLayer(this.bufferGraphics, 1, farY, 36);
      }

      // Near layers sit two thirds down the map, plus their vertical parallax shift.
      int nearShift = -(this.scrollY / 3);
      int nearY = this.mapPixelHeight - this.mapPixelHeight / 3 + nearShift;
      int nearBandY = nearY + this.getLayerValue(3, 3);
      this.bufferGraphics.setColor(upperBandColor);
      this.bufferGraphics.fillRect(0, nearBandY, screenWidth, screenHeight - nearBandY);
      if (this.worldIndex == 2) {
         int layerHeight = minHeight(this.layerImages[3]);
         this.drawLayer(this.bufferGraphics, 3, nearY, 36);
         this.drawLayer(this.bufferGraphics, 2, nearY - (layerHeight >> 2), 36);
      } else if (this.worldIndex == 0) {
         int layerHeight = minHeight(this.layerImages[3]);
         this.drawLayer(this.bufferGraphics, 2, nearY - (layerHeight >> 2), 36);
         this.drawLayer(this.bufferGraphics, 3, nearY, 36);
         this.drawLayer(this.bufferGraphics, 5, nearShift, 20);
         if (nearShift > 0) {
            this.bufferGraphics.setColor(skyBottomColor);
            this.bufferGraphics.fillRect(0, 0, screenWidth, nearShift);
         }
      } else {
         this.drawLayer(this.bufferGraphics, 2, nearY, 36);
         this.drawLayer(this.bufferGraphics, 3, nearY, 36);
      }

      this.drawObjects(graphics, this.currentBlocks, 0);
      if (this.hasNextSegment) {
         this.drawObjects(graphics, this.nextBlocks, segmentWidth);
      }

      this.drawObjects(this.bufferGraphics, this.currentBlocks, 0);
      if (this.hasNextSegment) {
         this.drawObjects(this.bufferGraphics, this.nextBlocks, segmentWidth);
      }

      // Tiles are drawn column by column, starting a partial tile left of the screen edge; the
      // last column and row are clamped to the map size.
      int tileX = -this.subTileX;
      int lastColumn = this.firstColumn + this.visibleColumns < this.mapWidthTiles ? this.firstColumn + this.visibleColumns : this.mapWidthTiles;
      int lastRow = this.firstRow + this.visibleRows < this.mapHeightTiles ? this.firstRow + this.visibleRows : this.mapHeightTiles;

      for(int column = this.firstColumn; column < lastColumn; ++column) {
         int rowStart = this.firstRow * this.mapWidthTiles;
         int tileY = -this.subTileY;

         for(int row = this.firstRow; row < lastRow; ++row) {
            this.drawTile(this.bufferGraphics, this.currentTiles[column + rowStart], tileX, tileY);
            rowStart += this.mapWidthTiles;
            tileY += this.tileSize;
         }

         tileX += this.tileSize;
      }

      if (this.hasNextSegment) {
         // Covers the part of the view past the current segment: segmentWidth 800, scrollX 700 and
         // screenWidth 240 overshoot by 140, giving 140/16 + 1 = 9 columns from the next tiles,
         // continuing at the tileX where the current columns ended.
         int extraColumns = -(segmentWidth - this.scrollX - screenWidth) / this.tileSize + 1;

         for(int column = 0; column < extraColumns; ++column) {
            int rowStart = this.firstRow * this.mapWidthTiles;
            int tileY = -this.subTileY;

            for(int row = this.firstRow; row < lastRow; ++row) {
               this.drawTile(this.bufferGraphics, this.nextTiles[column + rowStart], tileX, tileY);
               rowStart += this.mapWidthTiles;
               tileY += this.tileSize;
            }

            tileX += this.tileSize;
         }
      }

      graphics.setClip(0, 0, screenWidth, screenHeight);
      // Anchor 20 is TOP|LEFT, so the buffer covers the screen exactly; coins, sprites and
      // everything after are drawn over it.
      graphics.drawImage(this.bufferImage, 0, 0, 20);
      this.drawObjects(graphics, this.currentCoins, 0);
      this.drawSprites(graphics, this.currentObjects, 0);
      if (this.hasNextSegment) {
         this.drawSprites(graphics, this.nextObjects, segmentWidth);
      }

      if (this.isPlayback) {
         graphics.setClip(0, 0, screenWidth, screenHeight);
         graphics.setColor(16777215);
         // Recorded x includes the widths of passed segments, so the marker subtracts them again
         // to reach screen coordinates.
         if (this.ghostX != 0) {
            int passedWidth = 0;

            // Adds segmentWidth for every passed segment, the same sum used when the samples were
            // recorded, so ghost and recording agree.
            for(int segment = this.segmentIndex; segment > 0; --segment) {
               passedWidth += segmentWidth;
            }

            graphics.drawImage(this.scene.overlayImage, this.ghostX - this.scrollX - passedWidth, this.ghostY - this.scrollY + this.scene.overlayImage.getHeight() / 5, 20);
         }
      }

      // While boosting, three wheel sprites are painted instead of nothing extra; they are skipped
      // on the results screen and after the level finishes.
      if (this.scene.boosting && !this.showResults && !RideGameScreen.levelFinished) {
         graphics.setClip(0, 0, screenWidth, screenHeight);
         RideGameScreen.instance.wheelSpriteFront.paint(graphics, this.scrollX, this.scrollY);
         RideGameScreen.instance.wheelSpriteBack.paint(graphics, this.scrollX, this.scrollY);
         RideGameScreen.instance.wheelSpriteRear.paint(graphics, this.scrollX, this.scrollY);
      }

      if (!this.showResults) {
         graphics.setClip(0, 0, screenWidth, screenHeight);
         this.scene.paint(graphics, this.scrollX, this.scrollY);
      } else {
         graphics.setClip(0, 0, screenWidth, screenHeight);
         RideGameScreen.instance.wheelSprite.paint(graphics, this.scrollX, this.scrollY);
         RideGameScreen.instance.bodySprite.paint(graphics, this.scrollX, this.scrollY);
         RideGameScreen.instance.seatSprite.paint(graphics, this.scrollX, this.scrollY);
         RideGameScreen.instance.handleSprite.paint(graphics, this.scrollX, this.scrollY);
         RideGameScreen.instance.frameSprite.paint(graphics, this.scrollX, this.scrollY);
         if (this.resultBadge != null) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // The results badge is drawn under the front wheel with distanceSteps as the frame
            // argument, and the frame width is an eighth of the image width.
            DrawUtil.drawFrame(graphics, this.scene.anchorPoint.getX() - this.scrollX, this.scene.frontWheel.position.getY() - this.scrollY + (this.scene.frameHeight >> 1), 36, this.resultBadge, this.resultBadge.getWidth() / 8, this.distanceSteps);
         }
      }

      // The finish line appears only on the last segment, outside mode 3, once finishTriggerX
      // enters the view; its y is the ground height there plus half a tile.
      if (this.segmentIndex == this.segmentCount - 1 && this.scrollX + screenWidth > finishTriggerX && RideGameScreen.gameMode != 3) {
         graphics.setClip(0, 0, screenWidth, screenHeight);
         int finishY = this.toPixelX((long)(finishTriggerX << 16)) + this.halfTile;
         // Anchor 40 is BOTTOM|RIGHT, so the image ends at the trigger x and stands on that ground
         // point.
         graphics.drawImage(this.finishLineImage, finishTriggerX - this.scrollX, finishY - this.scrollY, 40);
      }

      graphics.setClip(0, 0, screenWidth, screenHeight);
      // Mode 1 shows the goal flag at finishX in every segment, placing it in the next segment's
      // coordinates while that segment is in view; other modes show it only in segment 0.
      if (RideGameScreen.gameMode == 1) {
         if (this.hasNextSegment) {
            if (this.scrollX - segmentWidth < this.finishX && this.scrollX - segmentWidth + screenWidth > this.finishX) {
               graphics.drawImage(this.goalFlagImage, this.finishX - (this.scrollX - segmentWidth), this.toPixelX((long)(this.finishX + segmentWidth << 16)) - this.scrollY + 10, 40);
            }
         } else if (this.scrollX < this.finishX && this.scrollX + screenWidth > this.finishX) {
            graphics.drawImage(this.goalFlagImage, this.finishX - this.scrollX, this.toPixelX((long)(this.finishX << 16)) - this.scrollY + 10, 40);
         }
      } else if (this.segmentIndex == 0 && this.scrollX < this.finishX && this.scrollX + screenWidth > this.finishX) {
         graphics.drawImage(this.goalFlagImage, this.finishX - this.scrollX, this.toPixelX((long)(this.finishX << 16)) - this.scrollY + 10, 40);
      }

      this.drawObjects(graphics, this.currentHazards, 0);
      if (this.hasNextSegment) {
         this.drawObjects(graphics, this.nextHazards, segmentWidth);
      }

      // The shift applies to the whole sum, so the front layer is drawn at (mapPixelHeight -
      // scrollY + screenHeight) / 2.
      this.drawLayer(graphics, 6, this.mapPixelHeight - this.scrollY + screenHeight >> 1, 36);
      graphics.setClip(0, 0, screenWidth, screenHeight);
   }

   /**
    * Exchanges references rather than copying, so after a swap the next buffers hold the old
    * current arrays, which parseLevel then overwrites or replaces.
    */
   private void swapBuffers() {
      byte[] tiles = this.currentTiles;
      this.currentTiles = this.nextTiles;
      this.nextTiles = tiles;
      short[] heights = this.currentHeights;
      this.currentHeights = this.nextHeights;
      this.nextHeights = heights;
      int[] items = this.currentCoins;
      this.currentCoins = this.nextCoins;
      this.nextCoins = items;
      items = this.currentHazards;
      this.currentHazards = this.nextHazards;
      this.nextHazards = items;
      items = this.currentBlocks;
      this.currentBlocks = this.nextBlocks;
      this.nextBlocks = items;
      items = this.currentObjects;
      this.currentObjects = this.nextObjects;
      this.nextObjects = items;
      byte[] slopes = this.currentSlopes;
      this.currentSlopes = this.nextSlopes;
      this.nextSlopes = slopes;
   }

   /**
    * Sprite records are four ints; visibility uses tileSize as the width, and only active records
    * that are not type 5 or 6 are drawn.
    */
   private void drawSprites(Graphics graphics, int[] sprites, int offsetX) {
      for(int index = 0; index < sprites.length; index += 4) {
         int x = sprites[index + 2] + offsetX;
         int state = sprites[index + 1];
         int type;
         if (x + this.tileSize > this.scrollX && x < this.scrollX + screenWidth && state == 0 && (type = sprites[index]) != 5 && type != 6) {
            // In mode 1 types 1, 2 and 3 are never drawn; every other drawable type uses the same
            // drawFrame call in all modes.
            if (RideGameScreen.gameMode == 1 && type != 3 && type != 1 && type != 2) {
               int screenX = x - this.scrollX;
               int screenY = sprites[index + 3] - this.scrollY;
               graphics.setClip(0, 0, screenWidth, screenHeight);
               DrawUtil.drawFrame(graphics, screenX, screenY, 36, this.objectSheet, this.hitRange, type);
            } else if (RideGameScreen.gameMode != 1) {
               int screenX = x - this.scrollX;
               int screenY = sprites[index + 3] - this.scrollY;
               graphics.setClip(0, 0, screenWidth, screenHeight);
               DrawUtil.drawFrame(graphics, screenX, screenY, 36, this.objectSheet, this.hitRange, type);
            }
         }
      }

   }

   private void drawObjects(Graphics graphics, int[] objects, int offsetX) {
      for(int index = 0; index < objects.length; index += 5) {
         int x = objects[index + 1] + offsetX;
         int width = objects[index + 3];
         // Records that end left of the view are skipped; the loop returns at the first record
         // that starts past the right edge, so records after it are never drawn, and only
         // ascending x order keeps all visible ones drawn.
         if (x + width > this.scrollX && x < this.scrollX + screenWidth) {
            int screenX = x - this.scrollX;
            int screenY = objects[index + 2] - this.scrollY;
            int type = objects[index];
            int kind = abs(type);
            if (this.objectImages[kind] != null) {
               graphics.setClip(0, 0, screenWidth, screenHeight);
               if (kind != 9 && kind != 10) {
                  // Only types 9 and 10 are ever negated, so in this branch type equals kind and
                  // indexes the array directly.
                  graphics.drawImage(this.objectImages[type], screenX, screenY, 36);
               } else {
                  // a negated type marks an already collected item
                  int frame = type < 0 ? 1 : 0;
                  DrawUtil.drawFrame(graphics, screenX, screenY, 36, this.objectImages[kind], width, frame);
               }
            }
         } else if (x > this.scrollX + screenWidth) {
            return;
         }
      }

   }

   /**
    * Tile 0 is empty; other values are 1-based indexes into the sheet, read row by row with
    * tileColumns tiles per row.
    */
   private void drawTile(Graphics graphics, byte tile, int x, int y) {
      if (tile == 0) {
         return;
      }

      byte tileIndex = (byte)(tile - 1);
      int clipWidth = this.tileSize;
      int clipHeight = this.tileSize;
      if (x + this.tileSize >= screenWidth) {
         clipWidth = screenWidth - x;
      }

      if (y + this.tileSize >= screenHeight) {
         clipHeight = screenHeight - y;
      }

      graphics.setClip(x, y, clipWidth, clipHeight);
      // The clip leaves one cell visible while the whole sheet is drawn shifted: with 10 columns
      // and tileSize 16, tile 13 is index 12, column 2 row 1, so the sheet goes to x-32, y-16.
      graphics.drawImage(this.tileSheet, x - tileIndex % this.tileColumns * this.tileSize, y - tileIndex / this.tileColumns * this.tileSize, 20);
   }

   /**
    * Clamps the bottom so the view never goes below the map, then clamps the top at minY; the
    * bottom clamp comes first, so when the map is shorter than the screen minY wins.
    */
   private void scrollY(int delta, int minY) {
      this.scrollY += delta;
      if (this.scrollY + screenHeight > this.mapPixelHeight) {
         this.scrollY = this.mapPixelHeight - screenHeight;
      }

      // firstRow is taken before the minY clamp; any negative scroll resets it to 0 below.
      this.firstRow = this.scrollY / this.tileSize;
      if (this.scrollY < minY) {
         this.scrollY = minY;
      }

      if (this.scrollY < 0) {
         this.firstRow = 0;
      }

      this.updateTileOffsets();
   }

   private void updateTileOffsets() {
      this.subTileX = this.scrollX % this.tileSize;
      // A negative scroll is used whole, so row 0 is drawn lower by that amount and sky shows
      // above the map.
      if (this.scrollY < 0) {
         this.subTileY = this.scrollY;
      } else {
         this.subTileY = this.scrollY % this.tileSize;
      }

   }

   public final void resetState() {
      this.distanceCounter = 0;
      this.checkpointCount = 0;
   }

   public final boolean handlePointer(FixedVector target) {
      int targetX = target.getX();
      // Past the trigger on the last segment the camera stops following and nothing else in this
      // method runs.
      if (targetX > finishTriggerX && this.segmentIndex == this.segmentCount - 1) {
         return false;
      }

      // In mode 3 the type-5 objects are counted in array order, starting from the total carried
      // from earlier segments, so each has a running number.
      if (RideGameScreen.gameMode == 3) {
         int count = this.distanceCounter;

         for(int index = 0; index < this.currentObjects.length; index += 4) {
            int objectX = this.currentObjects[index + 2];
            int type = this.currentObjects[index];
            if (type == 5) {
               ++count;
               // Passing the next numbered type-5 object raises checkpointCount to its number,
               // opens the message screen and ends the scan, so one checkpoint is handled per
               // call.
               if (count > this.checkpointCount && targetX > objectX && count != this.checkpointCount) {
                  this.checkpointCount = count;
                  RideGameScreen.instance.showMessageScreen(this.checkpointCount);
                  RideGameScreen.instance.popupActive = true;
                  RideGameScreen.instance.dialogOpen = true;
                  break;
               }
            } else if (type == 6 && this.lastHitCount != count && count == this.checkpointCount && targetX > objectX) {
               this.lastHitCount = count;
               RideGameScreen.instance.setScreenIndex(count);
               break;
            }
         }
      }

      // Places the target left of screen center by speed*8 in 16.16: speed 2.0 (131072) gives 16,
      // so with halfScreenWidth 120 the target sits at x 104 and more of the road ahead shows.
      int delta = targetX - this.scrollX - (this.halfScreenWidth - (this.scene.getSpeed() << 3 >> 16));
      this.scrollX += delta;
      // Near the right edge the next segment is first shown; once scrollX itself passes
      // segmentWidth, the level moves one segment on, shifting camera and scene back by
      // segmentWidth and carrying the checkpoint total forward.
      if (this.scrollX + screenWidth > segmentWidth) {
         if (this.segmentIndex < this.segmentCount - 1) {
            if (this.scrollX > segmentWidth) {
               if (this.hasNextSegment) {
                  ++this.segmentIndex;
                  this.swapBuffers();
                  this.scrollX -= segmentWidth;
                  this.firstColumn = this.scrollX / this.tileSize;
                  this.scene.scroll(-segmentWidth);
                  this.pendingNextSegment = true;
                  this.distanceCounter = this.checkpointCount;
                  this.checkpointCount = 0;
               }

               this.hasNextSegment = false;
            } else {
               this.hasNextSegment = true;
            }
         } else {
            // On the last segment the view is held so its right edge meets the segment end.
            this.scrollX = segmentWidth - screenWidth;
         }
      }

      if (this.scrollX < 0) {
         this.scrollX = 0;
      }

      this.firstColumn = this.scrollX / this.tileSize;
      this.updateTileOffsets();
      int relativeY = target.getY() - this.scrollY;
      // The camera moves vertically only when the target leaves the band between horizonY and
      // horizonY + topMargin, and then just enough to bring it back to that band's edge.
      int lowerLimit = this.horizonY + this.topMargin;
      if (relativeY > lowerLimit) {
         this.scrollY(relativeY - lowerLimit, -screenHeight);
      } else if (relativeY < this.horizonY) {
         this.scrollY(-(this.horizonY - relativeY), -screenHeight);
      }

      RideGameScreen state = RideGameScreen.instance;
      int hitType = -1;
      int left = this.scene.anchorPoint.getX();
      int right = left + this.scene.frameWidth;
      int top = this.scene.anchorPoint.getY();
      int bottom = top + this.scene.frameHeight;

      for(int index = 0; index < this.currentObjects.length && hitType == -1; index += 4) {
         int objectX = this.currentObjects[index + 2];
         int objectY = this.currentObjects[index + 3];
         // Each object's hit box is a hitRange square spanning x to x+hitRange and y-hitRange to
         // y; the first active one overlapping the scene frame is hit and marked inactive.
         if (this.currentObjects[index + 1] == 0 && top <= objectY && bottom >= objectY - this.hitRange && left <= objectX + this.hitRange && right >= objectX) {
            hitType = this.currentObjects[index];
            this.currentObjects[index + 1] = 1;
            this.hitX = objectX + (this.hitRange >> 1);
            this.hitY = objectY - (this.hitRange >> 1);
         }
      }

      // Called every step; -1 means nothing was hit.
      state.applyPowerup(hitType);
      if (isRecording) {
         // The first sample has time 0 and the anchor's own x; later samples are taken each time
         // the anchor moves at least one tile horizontally from the last sample.
         if (this.recordCursor == 0) {
            this.recording[this.recordCursor] = 0;
            this.recording[this.recordCursor + 1] = this.scene.anchorPoint.getX();
            this.recording[this.recordCursor + 2] = this.scene.anchorPoint.getY();
            this.recording[this.recordCursor + 3] = 0;
            this.lastRecordX = this.recording[this.recordCursor + 1];
            ++this.recordCursor;
         } else if (abs(this.scene.anchorPoint.getX() - this.lastRecordX) >= this.tileSize) {
            int base = this.recordCursor << 2;
            this.recording[base] = (int)(RideGameScreen.elapsedTime - RideGameScreen.instance.stageTimes[RideGameScreen.stageIndex]);
            int passedWidth = 0;

            for(int segment = this.segmentIndex; segment > 0; --segment) {
               passedWidth += segmentWidth;
            }

            this.recording[base + 1] = this.scene.anchorPoint.getX() + passedWidth;
            this.recording[base + 2] = this.scene.anchorPoint.getY();
            this.recording[base + 3] = 0;
            this.lastRecordX = this.scene.anchorPoint.getX();
            ++this.recordCursor;
         }
      }

      this.updateGhostMarker(RideGameScreen.elapsedTime);
      // Runs once per segment change in modes 0, 1 and 6, after the rider passes finishX; only
      // then are the previous segment's next buffers replaced by the following segment.
      if (target.getX() > this.finishX && this.pendingNextSegment) {
         this.pendingNextSegment = false;
         if (RideGameScreen.gameMode == 0 || RideGameScreen.gameMode == 6 || RideGameScreen.gameMode == 1) {
            ++this.passCount;
            if (this.segmentIndex < this.segmentCount - 1) {
               this.parseLevel(this.segmentData[this.segmentIndex + 1]);
            }
         }
      }

      return true;
   }

   public final void updateGhostMarker(long time) {
      if (this.isPlayback) {
         int now = (int)time;

         // Moves the cursor to the first sample later than now; if no later sample exists the
         // cursor is left where it was.
         for(int cursor = this.playbackCursor; cursor << 2 < this.playback.length; ++cursor) {
            if (this.playback[cursor << 2] > now) {
               this.playbackCursor = cursor;
               break;
            }
         }

         // Interpolates only with a previous sample and short of the final sample: samples at 1000
         // ms x 500 and 1200 ms x 540 give x 520 at 1100 ms.
         if (this.playbackCursor > 0 && this.playbackCursor < this.recordedCount - 1) {
            int base = this.playbackCursor << 2;
            // interpolate between the previous and the current sample (16.16 fixed point)
            long fraction = (now - this.playback[base - 4] << 16) / (this.playback[base] - this.playback[base - 4]);
            this.ghostX = (int)(this.playback[base - 4 + 1] + ((this.playback[base + 1] - this.playback[base - 4 + 1]) * fraction >> 16));
            this.ghostY = (int)(this.playback[base - 4 + 2] + ((this.playback[base + 2] - this.playback[base - 4 + 2]) * fraction >> 16));
            // An x drop of more than two tiles between samples hides the marker rather than
            // sliding it backwards.
            if (this.playback[base + 1] - this.playback[base - 4 + 1] < -(this.tileSize << 1)) {
               this.ghostX = 0;
               return;
            }

            return;
         }

         this.ghostX = 0;
         this.ghostY = 0;
      }
   }

   private int toPixelX(long x) {
      return (int)(this.toWorldPosition(x) >> 16);
   }

   public final long toWorldPosition(long x) {
      if (x < 0L) {
         x = 0L;
      }

      // The input is an x in 16.16 pixels; dividing by halfTile gives the sample index in the high
      // 16 bits and the fraction between samples in the low bits.
      long scaled = x / (long)this.halfTile;
      int index = (int)(scaled >> 16);
      int limit = this.mapWidthTiles << 1;
      long slope;
      // Each segment has 2 * mapWidthTiles + 1 height samples; index == limit is the last sample,
      // so its slope is taken towards the next segment's second sample; its first is at the same x.
      if (index < limit) {
         slope = (long)(this.currentHeights[index + 1] - this.currentHeights[index] << 16);
      } else if (index == limit) {
         slope = (long)(this.nextHeights[1] - this.currentHeights[index] << 16);
      } else {
         slope = (long)(this.nextHeights[index + 1 - limit] - this.nextHeights[index - limit] << 16);
      }

      // The tileSize factors cancel, leaving fraction times slope, less a quarter tile. With
      // halfTile 8, x 20 is sample 2.5; heights 100 and 110 give 100 + 5 - 4 = 101.
      long offset = ((int)(scaled & 65535L) * this.tileSize * slope / (long)this.tileSize >> 16) - (long)(this.halfTile >> 1 << 16);
      if (index < limit + 1) {
         return (long)(this.currentHeights[index] << 16) + offset;
      }

      return (long)(this.nextHeights[index - limit] << 16) + offset;
   }

   public final int getTileType(int x) {
      byte type = 0;
      if (x < 0) {
         x = 0;
      }

      int index = x / this.halfTile;
      // Returns a slope value only where two neighbouring samples agree, and 0 otherwise or at the
      // last pair.
      if (index < (this.mapWidthTiles << 1) - 1 && this.currentSlopes[index] == this.currentSlopes[index + 1]) {
         type = this.currentSlopes[index];
      }

      return type;
   }

   public final void saveRecording() {
      // The recording buffer stays intact; playback gets a fresh full-size array holding only the
      // recorded samples.
      this.recordedCount = this.recordCursor;
      this.playback = new int[12 * this.mapWidthTiles * this.segmentCount];
      System.arraycopy(this.recording, 0, this.playback, 0, this.recordedCount << 2);
   }

   public final void clearRecording() {
      // Playback needs a saved run; a lap that never saved one has none to show.
      this.isPlayback = this.playback != null;
      this.playbackCursor = 0;
      this.recordCursor = 0;
      // Dropping the buffer lets beginFrame allocate a fresh one the next time mode 1 starts.
      this.recording = null;
   }

   public final int getScrollX() {
      return this.scrollX;
   }

   public final void loadImages() {
      // Each image is loaded only when missing, so calling this again after releaseImages reloads
      // just what was dropped.
      if (this.hillImage == null) {
         this.hillImage = ImageLoader.getImage(FrameTables.portalFrames[this.worldIndex]);
      }

      if (this.objectSheet == null) {
         this.objectSheet = ImageLoader.getImage(5308419);
      }

      if (this.resultBadge == null) {
         this.resultBadge = ImageLoader.getImage(5308418);
      }

      if (this.goalFlagImage == null) {
         this.goalFlagImage = ImageLoader.getImage(5308423);
      }

      if (this.finishLineImage == null) {
         this.finishLineImage = ImageLoader.getImage(5308424);
      }

      if (this.fallbackImage == null) {
         this.fallbackImage = ImageLoader.getImage(-1);
      }

      if (this.groundImage == null) {
         this.groundImage = ImageLoader.getImage(FrameTables.rockFrames[this.worldIndex]);
      }

   }

   public final void releaseImages() {
      this.hillImage = null;
      this.objectSheet = null;
      this.resultBadge = null;
      this.goalFlagImage = null;
      this.finishLineImage = null;
      this.fallbackImage = null;
      this.groundImage = null;
      // Layouts and the random source go too, so loadLayers and setTileSheet must run again before
      // the next paint.
      this.layoutShorts = null;
      this.layerImages = null;
      this.layoutValues = null;
      this.random = null;
      this.tileSheet = null;
   }
}
