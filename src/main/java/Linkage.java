/**
 * Damped spring that carries pointB at restLength from pointA, on the side opposite to the
 * direction handed to update. All values are 16.16 fixed point.
 */
public final class Linkage {
    public FixedVector pointA;
    public FixedVector pointB;
    private FixedVector speed = new FixedVector();
    private FixedVector target = new FixedVector();
    private long stiffness = 0x30000L;
    private long damping = 0x80000L;
    private long restLength = 0x60000L;

    public Linkage(FixedVector a) {
        this.pointA = a;
        // pointB starts restLength straight above pointA, at a smaller y.
        this.pointB = new FixedVector(a.x, a.y - this.restLength);
    }

    public final void setStiffness(long value) {
        this.stiffness = value;
    }

    public final void setDamping(long value) {
        this.damping = value;
    }

    public final void setRestLength(long value) {
        this.restLength = value;
    }

    /**
     * One semi-implicit Euler step of length dt (16.16 seconds). The spring constant is stiffness
     * times 100, so the default stage 0 values settle in about half a second.
     */
    public final void update(long dt, FixedVector direction) {
        this.target.copyFrom(direction);
        this.target.normalize();
        this.target.scale(this.restLength);
        // The target is restLength from pointA, on the side opposite to direction.
        this.target.x = this.pointA.x - this.target.x;
        this.target.y = this.pointA.y - this.target.y;
        // Each product is shifted by 16 to stay 16.16; the spring term is then multiplied by 100,
        // so the default stiffness 3.0 pulls with 300 per unit of stretch, while damping is not
        // scaled.
        long forceX = ((this.target.x - this.pointB.x) * this.stiffness >> 16) * 100L - (this.speed.x * this.damping >> 16);
        long forceY = ((this.target.y - this.pointB.y) * this.stiffness >> 16) * 100L - (this.speed.y * this.damping >> 16);
        // Speed is updated first and the new speed moves pointB, which makes the step
        // semi-implicit.
        this.speed.x += forceX * dt >> 16;
        this.speed.y += forceY * dt >> 16;
        this.pointB.x += this.speed.x * dt >> 16;
        this.pointB.y += this.speed.y * dt >> 16;
    }
}
