/**
 * Two-dimensional vector in 16.16 fixed point: 65536 is one pixel.
 */
public final class FixedVector {
    public long x;
    public long y;

    public FixedVector() {
    }

    /** Whole pixels, shifted into 16.16. */
    public FixedVector(int x, int y) {
        this.x = (long) x << 16;
        this.y = (long) y << 16;
    }

    /** Raw 16.16 values. */
    public FixedVector(long x, long y) {
        this.x = x;
        this.y = y;
    }

    public FixedVector(FixedVector other) {
        this.x = other.x;
        this.y = other.y;
    }

    public final void set(long x, long y) {
        this.x = x;
        this.y = y;
    }

    /** Sets this vector to b - a. */
    public final void set(FixedVector a, FixedVector b) {
        this.x = b.x - a.x;
        this.y = b.y - a.y;
    }

    public final void copyFrom(FixedVector other) {
        this.x = other.x;
        this.y = other.y;
    }

    public final void add(FixedVector other) {
        this.x += other.x;
        this.y += other.y;
    }

    /** Multiplies both components by a 16.16 factor. */
    public final void scale(long factor) {
        // For example, 2.0 × 0.5: 131072 × 32768 >> 16 = 65536, which is one pixel.
        this.x = this.x * factor >> 16;
        this.y = this.y * factor >> 16;
    }

    /** Divides both components by a 16.16 divisor. */
    public final void divide(long divisor) {
        // Shifting first keeps the quotient in 16.16; a zero divisor throws ArithmeticException.
        this.x = (this.x << 16) / divisor;
        this.y = (this.y << 16) / divisor;
    }

    public final long getLength() {
        // The length is in 16.16 like the components; squaring in double avoids long overflow.
        return (long) Math.sqrt((double) this.x * this.x + (double) this.y * this.y);
    }

    /** Scales to length 1.0; a zero vector stays zero. */
    public final void normalize() {
        setLength(getLength());
    }

    /** Makes the vector unit length, given its length as already measured. */
    public final void setLength(long length) {
        // Skips the division for a zero vector.
        if (length != 0L) {
            divide(length);
        }
    }

    /**
     * Mirrors the vector across the vertical: (x, y) becomes (-x, y). GameScene's take-off assist
     * mirrors twice around the summed wheel velocities, which keeps the horizontal speed and
     * triples the vertical one, so a ramp launches the bike.
     */
    public final void perpendicular() {
        this.x = -this.x;
    }

    public final void reset() {
        this.x = 0L;
        this.y = 0L;
    }

    public final void shiftX(int pixels) {
        this.x += (long) pixels << 16;
    }

    public final int getX() {
        // The shift rounds toward negative infinity: -0.5 pixel gives -1.
        return (int) (this.x >> 16);
    }

    public final int getY() {
        return (int) (this.y >> 16);
    }
}
