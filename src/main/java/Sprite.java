/*
 * Simulates and draws up to 48 short-lived particles held in parallel slot arrays. spawn() writes
 * new particles into the slots after the last one written. update() ages and moves each live
 * particle once per call, and paint() draws the live ones offset by the scroll position. The spawn
 * count, lifetime, position and velocity are read when spawn() runs, but the flags are read on
 * every update and paint, so changing them also affects particles already in flight.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Particle emitter. spawn() releases count particles at the emitter position with the emitter
 * velocity plus a random spread of up to half the acceleration vector on each side; each lives
 * lifetime updates. Positions and velocities are 16.16 pixels.
 */
public final class Sprite {
    /** Particles fall under gravity. */
    public static final int FALLING = 1024;
    /** Particles lose speed as they fly. */
    public static final int SLOWING = 4096;
    /** Debris: falls and is drawn with the second image. */
    public static final int DEBRIS = 16384;
    private static final int MAX_PARTICLES = 48;
    private static Random random = new Random();
    public int flags;
    public FixedVector acceleration = new FixedVector();
    public Image image;
    public int lifetime = 20;
    private Image pieceImage;
    private FixedVector position = new FixedVector();
    private FixedVector velocity = new FixedVector();
    private int count = 1;
    /**
     * Per-slot arrays share one index. A slot is live while its life is above zero, so the zeroed
     * arrays start with every slot dead.
     */
    private long[] particleX = new long[MAX_PARTICLES];
    private long[] particleY = new long[MAX_PARTICLES];
    private long[] speedX = new long[MAX_PARTICLES];
    private long[] speedY = new long[MAX_PARTICLES];
    private int[] life = new int[MAX_PARTICLES];
    /**
     * Slot the next spawned particle takes. It wraps at MAX_PARTICLES, so once every slot has been
     * used the oldest particle is overwritten, even if it is still live.
     */
    private int next;

    public Sprite(Image image) {
        this.image = image;
    }

    public Sprite(Image image, Image piece) {
        this.image = image;
        this.pieceImage = piece;
    }

    public final void setVelocity(FixedVector v) {
        this.velocity.copyFrom(v);
    }

    public final void setSpawnParams(byte count, byte life) {
        this.count = count;
        this.lifetime = life;
    }

    public final void moveTo(FixedVector p) {
        this.position.copyFrom(p);
    }

    public final void setPosition(int x, int y) {
        this.position = new FixedVector(x, y);
    }

    public final void spawn() {
        // A count above MAX_PARTICLES wraps and overwrites particles from the same call, and a
        // zero or negative count spawns nothing.
        for (int i = 0; i < this.count; i++) {
            int slot = this.next;
            this.next = (this.next + 1) % MAX_PARTICLES;
            this.particleX[slot] = this.position.x;
            this.particleY[slot] = this.position.y;
            this.speedX[slot] = this.velocity.x + spread(this.acceleration.x);
            this.speedY[slot] = this.velocity.y + spread(this.acceleration.y);
            this.life[slot] = this.lifetime;
        }
    }

    private static long spread(long range) {
        if (range == 0L) {
            return 0L;
        }
        long r = range < 0L ? -range : range;
        // Shifting out the sign bit keeps the remainder in 0..r-1 before it is centred. For
        // example, r = 65536 (one pixel) gives a result in -32768..32767.
        return (random.nextLong() >>> 1) % r - (r >> 1);
    }

    public final void update() {
        for (int i = 0; i < MAX_PARTICLES; i++) {
            if (this.life[i] > 0) {
                this.life[i]--;
                this.particleX[i] += this.speedX[i];
                this.particleY[i] += this.speedY[i];
                if ((this.flags & (FALLING | DEBRIS)) != 0) {
                    // Gravity of 16384 adds a quarter pixel per update to the vertical speed, and
                    // DEBRIS particles get it as well.
                    this.speedY[i] += 16384L;
                }
                if ((this.flags & SLOWING) != 0) {
                    // Removes an eighth of each speed component per update, after gravity has been
                    // added; for example, 65536 becomes 57344.
                    this.speedX[i] -= this.speedX[i] >> 3;
                    this.speedY[i] -= this.speedY[i] >> 3;
                }
            }
        }
    }

    public final void paint(Graphics g, int scrollX, int scrollY) {
        Image img = (this.flags & DEBRIS) != 0 && this.pieceImage != null ? this.pieceImage : this.image;
        if (img == null) {
            return;
        }
        for (int i = 0; i < MAX_PARTICLES; i++) {
            if (this.life[i] > 0) {
                // The shift by 16 drops the fraction to whole pixels. Anchor 3 is HCENTER |
                // VCENTER, so the image is centred on the particle.
                g.drawImage(img, (int) (this.particleX[i] >> 16) - scrollX, (int) (this.particleY[i] >> 16) - scrollY, 3);
            }
        }
    }
}
