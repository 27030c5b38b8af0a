/*
 * Simulates one kart over a scrolling ground profile in 16.16 fixed point and draws it with one of
 * two images chosen by scene type. Each update samples the ground height under the kart and 8
 * units behind it to get a unit heading. Within 4 units of the ground it applies slope, thrust and
 * grip forces, and farther away a constant tail pull. It then adds drag and folds the delta-scaled
 * force and tail into velocity. Grip and drag are static, so addGrip, addDrag and reset change
 * them for every kart.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// All positions, vectors and coefficients are 16.16 fixed point.
public final class Kart {
   private static int baseScale = 117964;
   public static final int DEFAULT_GRIP;
   private static int adjustStep;
   public static final int DEFAULT_DRAG;
   private static int adjustLimit;
   private static int scaleFactor;
   public static final int ADJUST_STEP;
   public static long grip;
   private static long drag;
   public static final int ADJUST_LIMIT;
   public FixedVector position;
   public FixedVector velocity;
   public FixedVector heading;
   public FixedVector force;
   public long speed;
   private FixedVector tail;
   public boolean grounded;
   private Image frontImage;
   private Image backImage;
   public int segment;
   public long groundY;
   public long slip;
   private FixedVector headingSmooth;
   public long headingY;
   private FixedVector velocitySnapshot;

   static {
      DEFAULT_GRIP = 55050;
      adjustStep = 6553;
      DEFAULT_DRAG = 6553;
      adjustLimit = 393216;
      // 117964 * 3 / 2 = 176946, about 2.7 in fixed point, and is the full length of the tail
      // vector.
      scaleFactor = baseScale * 3 / 2;
      ADJUST_STEP = adjustStep;
      grip = DEFAULT_GRIP;
      drag = DEFAULT_DRAG;
      ADJUST_LIMIT = adjustLimit;
   }

   /**
    * The caller's vector replaces the one built by the private constructor, so this kart and the
    * caller share one position object.
    */
   public Kart(FixedVector position, GameScene scene) {
      this(position.x, position.y);
      this.grounded = true;
      this.position = position;
      if(this.frontImage == null) {
         this.frontImage = ImageLoader.getImage(FrameTables.bridgeFrames[scene.type]);
      }

      if(this.backImage == null) {
         this.backImage = ImageLoader.getImage(FrameTables.wallFrames[scene.type]);
      }

   }

   private Kart(long x, long y) {
      this.headingSmooth = new FixedVector();
      this.position = new FixedVector(x, y);
      this.velocity = new FixedVector();
      this.heading = new FixedVector(65536, 0);
      this.speed = 0L;
      this.groundY = 0L;
      this.force = new FixedVector();
      this.tail = new FixedVector();
   }

   public final boolean isGrounded() {
      return this.grounded;
   }

   public final FixedVector update(ScrollingLevel level, long thrust, long delta) {
      this.groundY = level.toWorldPosition(this.position.x);
      // Slope of the ground over the last 8 units behind the kart
      this.heading.set(524288L, this.groundY - level.toWorldPosition(this.position.x - 524288L));
      this.heading.normalize();
      this.headingSmooth.copyFrom(this.heading);
      FixedVector vector;
      // Near-ground branch: it is taken when the kart, offset by slip, is within 4.0 units
      // (262144) of the ground line.
      if(this.position.y + 262144L + this.slip >= this.groundY) {
         if(this.position.y + this.slip > this.groundY) {
            this.position.y = this.groundY - this.slip;
         }

         long headingX = this.heading.x;
         long headingYValue = this.heading.y;
         this.headingY = headingYValue;
         if(this.slip > 0L) {
            // Slip shrinks by |headingY| * delta * 50, so steeper slopes clear it faster; it is
            // floored at zero.
            this.slip -= abs(this.headingY) * (delta * 50L) >> 16;
            if(this.slip < 0L) {
               this.slip = 0L;
            }
         }

         // The tail is built from the heading's turn away from flat, (hy, 1 - hx) times
         // scaleFactor, and is zero on level ground.
         this.tail.set(headingYValue * scaleFactor >> 16, (65536L - headingX) * scaleFactor >> 16);
         // (speed << 16) / 786432 is speed / 12, so at speed 12.0 the tail keeps its full length.
         this.tail.scale((this.speed << 16) / 786432L);
         if(this.velocity.x > 0L) {
            FixedVector direction = new FixedVector(this.velocity);
            long length = this.velocity.getLength();
            if(length > 0L) {
               direction.divide(length);
            }

            // The heading is negated in place and no longer holds the slope direction; the thrust
            // below uses the saved headingX and headingYValue instead.
            vector = this.heading;
            vector.x = -this.heading.x;
            vector.y = -this.heading.y;
            // The negated heading is scaled by its dot product with the unit velocity direction
            // and then by the velocity length. The unit direction is subtracted before the result
            // goes into force.
            this.heading.scale(this.heading.x * direction.x + this.heading.y * direction.y >> 16);
            if(length > 0L) {
               this.heading.scale(length);
            }

            vector = this.heading;
            vector.x -= direction.x;
            vector.y -= direction.y;
            this.force.add(this.heading);
         }

         vector = this.force;
         vector.x += thrust * headingX >> 16;
         vector = this.force;
         vector.y += thrust * headingYValue >> 16;
         vector = this.force;
         vector.x -= this.velocity.x * grip >> 16;
         vector = this.force;
         vector.y -= this.velocity.y * grip >> 16;
         // The flag is cleared in this branch and set in the other one, so isGrounded returns true
         // only after an update that ran away from the ground.
         this.grounded = false;
         this.segment = level.getTileType(this.position.getX());
      } else {
         this.slip = 0L;
         long scale = (long)scaleFactor;
         // 39321 is 0.6, so the tail here is a fixed (0, about 1.6).
         this.tail.set(0L, scale * 39321L >> 16);
         if(!this.grounded) {
            this.grounded = true;
         }
      }

      vector = this.force;
      // Drag goes with v.x * |v.x|, so it opposes the motion at any sign; the y term also uses
      // |v.x|.
      vector.x -= (this.velocity.x * abs(this.velocity.x) >> 16) * drag >> 16;
      vector = this.force;
      vector.y -= (this.velocity.y * abs(this.velocity.x) >> 16) * drag >> 16;
      vector = this.tail;
      // Tail and force are scaled by delta before they are added, so the change in velocity
      // follows the time step.
      vector.scale(delta);
      vector = this.force;
      vector.scale(delta);
      vector = this.velocity;
      vector.add(this.force);
      vector = this.velocity;
      vector.add(this.tail);
      if(this.position.y > this.groundY) {
         this.position.y = this.groundY;
      }

      // Speed keeps only the horizontal velocity; update always returns null.
      this.speed = this.velocity.x;
      return null;
   }

   private static long abs(long value) {
      return value > 0L?value:-value;
   }

   /**
    * Grip is shared, so each change holds for every kart until reset.
    */
   public static void addGrip(long amount) {
      grip += amount;
   }

   public static void addDrag(long amount) {
      drag += amount;
   }

   public static void reset() {
      grip = DEFAULT_GRIP;
      drag = DEFAULT_DRAG;
   }

   public final FixedVector getVelocity() {
      // One snapshot vector is made lazily and reused, so each call overwrites the vector a
      // previous call returned.
      if(this.velocitySnapshot == null) {
         this.velocitySnapshot = new FixedVector();
      }

      this.velocitySnapshot.copyFrom(this.velocity);
      return this.velocitySnapshot;
   }

   public final void draw(Graphics g, int offsetX, int offsetY, boolean back) {
      Image image;
      if((image = back?this.backImage:this.frontImage) != null) {
         // Anchor 3 is Graphics.HCENTER | Graphics.VCENTER, which centres the image on the kart;
         // the offsets turn world positions into screen positions.
         g.drawImage(image, this.position.getX() - offsetX, this.position.getY() - offsetY, 3);
      }

   }
}
