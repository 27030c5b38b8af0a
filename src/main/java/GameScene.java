/*
 * Simulates and draws a two-wheeled rider in 16.16 fixed point, where 0x10000 is 1.0. The
 * constructor picks a chassis length and force constants for the stage, then setupWheels builds
 * the two Kart wheels and one Linkage spring for each. Each frame, pedal, updateTilt and steer
 * adjust the torque fields, and simulate then moves the wheels over the ScrollingLevel, keeps them
 * trackLength apart, handles landing and take-off, and picks the body sprite frame from the link
 * tilt. paint then draws the struts, the wheels and the body. Several force values and Kart.grip
 * are static, so every instance shares them and they carry over between stages.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene
{
    /**
     * When true, the first step with both wheels down mixes the two wheel velocities through
     * perpendicular turns in simulate.
     */
    private static boolean steerAssist = true;

    /**
     * Number of equal-width frames side by side in the body image strip; the middle one, index 10,
     * is the upright pose.
     */
    private static int frameCount = 21;
    private Image bodyImage;
    /**
     * Six shorts per body frame: the draw offset x and y inside the strip, the frame width and
     * height, and the anchor offset subtracted from the rear link end.
     */
    private short[] offsets;
    private int frameIndex = frameCount / 2;
    public int frameWidth;
    public int frameHeight;
    public FixedVector anchorPoint;
    private long timeAccum;
    public boolean boosting;
    public Kart frontWheel;
    public Kart rearWheel;
    public Linkage frontLink;
    public Linkage rearLink;
    public int tiltState;
    public Image overlayImage;
    public int type;

    private int dampShift = 32;
    private int finishX;
    private int trackLength;
    private int halfTrackLength;
    /**
     * Two thirds of trackLength; steering keeps a wheel's slip growing only while the slip is
     * below this.
     */
    private int sustainLimit;
    /**
     * Static and shared: the constructor adds an eighth for stages other than 0, boosting adds
     * 1.0, and setBoosting(false) restores 0x19999.
     */
    private static long baseForce = 0x19999;
    private long peakForce = 0x38000;
    /**
     * Static; each constructor resets it and adjusts it by stage, and setupWheels copies it to
     * maxSteer as the steering limit.
     */
    private static long pedalForce = 0x20000;

    public static final int MAX_LEVEL = Kart.ADJUST_LIMIT;

    public int trackEnd;
    public int position;
    private int quarterTrack;
    private int midTrack;
    private long pedalTorque;
    /**
     * pedal scales its ramp by this; boosting raises it above peakForce.
     */
    private long targetForce = peakForce;
    private long tiltRate;
    private long speed;
    private long steerTorque;
    private long maxSteer;

    {
        new FixedVector(0, 1);
        new FixedVector(1, 0);
        new FixedVector(0, 0);
    }

    private FixedVector trackVector = new FixedVector();
    private FixedVector tiltVector = new FixedVector();

    /**
     * Rear wheel position recorded when both wheels touch down; getWheelGap measures travel from
     * it.
     */
    private FixedVector restPosition = new FixedVector();

    private FixedVector torqueVector = new FixedVector();
    /**
     * Set on the first step with both wheels down and cleared when either leaves the ground; these
     * changes drive landing and take-off handling in simulate.
     */
    private boolean grounded;

    public GameScene(int stageType)
    {
        type = stageType;
        // Chassis length between the wheels: 22.0 for stage 0 and 20.0 otherwise. For 0x160000,
        // sustainLimit is 0xEAAAA and halfTrackLength is 0xB0000.
        trackLength = stageType == 0 ? 0x160000 : 0x140000;
        sustainLimit = trackLength / 3 << 1;
        halfTrackLength = trackLength >> 1;


        bodyImage = ImageLoader.getImage(FrameTables.waterFrames[stageType]);
        offsets = DrawUtil.readShorts(FrameTables.fireFrames[stageType]);
        overlayImage = ImageLoader.getImage(FrameTables.treeFrames[stageType]);

        if (bodyImage != null)
        {
            // Each frame is a twenty-first of the strip width; simulate later overwrites
            // frameWidth and frameHeight from the offsets table.
            frameWidth = bodyImage.getWidth() / frameCount;
            frameHeight = bodyImage.getHeight();
        }

        // Because pedalForce is static it is reset before the stage adjustment: stage 0 ends at
        // 0x10000 and the other stage at 0x30000.
        pedalForce = 0x20000L;

        if (stageType == 0)
        {
            trackEnd = 0x51999;

            addPedalForce(-0x10000L);
        }
        else
        {
            trackEnd = 0x31999;
            peakForce += 0x95554L;
            long l = baseForce >> 3;
            baseForce += l;
            addPedalForce(0x10000L);
        }

        // Zone thresholds. With trackEnd 0x51999, quarterTrack is 0x14666 and midTrack is 0x28CCC.
        quarterTrack = trackEnd >> 2;
        midTrack = trackEnd >> 1;

        setupWheels(40);
    }

    /**
     * Returns 2 for a position up to half of trackEnd, 1 up to three quarters and 0 above that.
     */
    public final int getZone()
    {
        return position <= midTrack ? 2 : position <= trackEnd - quarterTrack ? 1 : 0;
    }

    /**
     * Builds new wheels 22 units apart with the front ahead and one Linkage per wheel, setting
     * spring values for stage 0. Also resets tilt, position and torques, so it can restart a ride.
     */
    public final void setupWheels(int startX)
    {
        anchorPoint = new FixedVector(0, 0);
        new FixedVector(1, 0);
        frontWheel = new Kart(new FixedVector(startX + 22, 96), this);
        rearWheel = new Kart(new FixedVector(startX, 96), this);
        frontLink = new Linkage(frontWheel.position);
        rearLink = new Linkage(rearWheel.position);

        if (type == 0)
        {
            frontLink.setStiffness(0x20000L);
            rearLink.setStiffness(0x20000L);
            frontLink.setDamping(0x80000L);
            rearLink.setDamping(0x80000L);
            frontLink.setRestLength(0x50000L);
            rearLink.setRestLength(0x50000L);
        }

        tiltState = 0;
        position = trackEnd;
        // steer caps steerTorque at maxSteer, so the value of the static pedalForce at this moment
        // fixes the steering strength.
        maxSteer = pedalForce;
        targetForce = peakForce;
        pedalTorque = 0L;
        steerTorque = 0L;
    }

    /**
     * Boosting adds to the static baseForce, lowers the shared Kart.grip and raises the target
     * force. Ending the boost restores fixed defaults instead of undoing the changes, so repeated
     * true calls add up until the next false.
     */
    public final void setBoosting(boolean flag)
    {
        boosting = flag;

        if (boosting)
        {
            baseForce += 0x10000L;
            Kart.grip -= Kart.ADJUST_STEP;
            targetForce = peakForce + 0x4AAAAL;
        }
        else
        {
            baseForce = 0x19999L;
            Kart.grip = Kart.DEFAULT_GRIP;
            targetForce = peakForce;
            dampShift = 32;
        }
    }

    public final void stepForward()
    {
        // With trackEnd 0x51999, each call adds 0x14666 and never goes past trackEnd.
        position += trackEnd >> 2;

        if (position > trackEnd)
        {
            position = trackEnd;
        }
    }

    public final void setDamping(int shift)
    {
        dampShift = shift;
    }

    /**
     * Where the level puts the start flag, two thirds of the screen width in; the bike starts
     * behind it.
     */
    public final void setFinishX(int x)
    {
        finishX = x;
    }

    private static void addPedalForce(long delta)
    {
        pedalForce += delta;
    }

    /**
     * simulate calls this while the rear wheel slips under steering. Below speed 0x4000,
     * pedalTorque moves toward -baseForce by half the gap per unit of dt and is floored at 0, so
     * it can only decay. Otherwise tiltRate approaches 0x33332 by a quarter of the gap and pedal
     * torque is dropped. Clearing timeAccum restarts the fade in simulate.
     */
    public final void updateTilt(long dt)
    {
        timeAccum = 0L;

        if (speed < 0x4000)
        {
            pedalTorque += dt * (-baseForce - pedalTorque >> 1) >> 16;

            if (pedalTorque < 0L)
            {
                pedalTorque = 0L;
            }

            tiltRate = 0L;
        }
        else
        {
            tiltRate += dt * (0x33332L - tiltRate >> 2) >> 16;
            pedalTorque = 0L;
        }
    }

    /**
     * Does nothing while the rear wheel slips and up is held. The first press jumps to half of
     * baseForce. Later calls close a quarter of the gap to baseForce plus a boost term, scaled by
     * dt times targetForce, and the result is capped at baseForce. Clearing timeAccum stops
     * simulate from fading the torque.
     */
    public final void pedal(long dt)
    {
        timeAccum = 0L;

        if (rearWheel.slip == 0L || !RideGameScreen.upHeld)
        {
            if (pedalTorque == 0L)
            {
                pedalTorque = baseForce >> 1;
            }
            else
            {
                tiltRate = 0L;
                // the shift amounts are taken as int shifts, so a shift of 32 leaves the value unchanged
                pedalTorque += (baseForce + (0x10000 >> dampShift) - pedalTorque >> 2) * (dt * (targetForce + (0x4AAAA >> dampShift)) >> 16) >> 16;
            }

            if (pedalTorque > baseForce)
            {
                pedalTorque = baseForce;
            }
        }
    }

    /**
     * Negative input drives steerTorque toward -maxSteer and positive toward +maxSteer, each step
     * closing half the remaining gap times dt. A reversal first drops torque of the other sign,
     * and zero input clears it. Example: maxSteer 0x10000, torque 0 and dt 0x10000 give 0x8000,
     * then 0xC000.
     */
    public final void steer(long dt, int input)
    {
        if (input == 0)
        {
            steerTorque = 0L;
        }
        else if (input < 0)
        {
            if (steerTorque > 0L)
            {
                steerTorque = 0L;
            }

            steerTorque += dt * (-maxSteer - steerTorque >> 1) >> 16;
        }
        else
        {
            if (steerTorque < 0L)
            {
                steerTorque = 0L;
            }

            steerTorque += dt * (maxSteer - steerTorque >> 1) >> 16;
        }
    }

    public final int getSpeed()
    {
        return (int)speed;
    }

    /**
     * Whole units the rear wheel has moved in x since the last touchdown, divided by 8; at
     * take-off simulate reports an impact only for a gap above 4.
     */
    public final int getWheelGap()
    {
        return (int)((rearWheel.position.x - restPosition.x) / 8L >> 16);
    }

    /**
     * Runs one step of dt. Returns Long.MAX_VALUE unless the bike leaves the ground after a gap
     * above 4; then it returns the absolute sum of the lifted wheel's headingY and tiltVector.x.
     * It reads pedalTorque, tiltRate and steerTorque, so input calls for the step go first.
     */
    public final long simulate(ScrollingLevel tileMap, long dt)
    {
        long impact = Long.MAX_VALUE;
        // Pedal torque fades toward zero by timeAccum without changing sign. For example, 0x8000
        // with timeAccum 0xA000 gives 0, and -0x8000 with 0x3000 gives -0x5000.
        long torque = pedalTorque > 0L ? pedalTorque - timeAccum < 0L ? 0L : pedalTorque - timeAccum : pedalTorque < 0L ? pedalTorque + timeAccum > 0L ? 0L : pedalTorque + timeAccum : 0L;
        torque -= tiltRate * speed >> 16;
        // Grows by about 0.8 per unit of dt until pedal or updateTilt clears it, so torque that is
        // not renewed dies away over later steps.
        timeAccum += dt * 0xCCCCL >> 16;

        // A front slip starts only when neither wheel slips or touches ground, steering is
        // negative and the front headingY is above -23170. The rear x at that moment goes to
        // RideGameScreen.
        if (frontWheel.slip == 0L && rearWheel.slip == 0L && !frontWheel.isGrounded() && !rearWheel.isGrounded() && steerTorque < 0L && 46340L + frontWheel.headingY > 23170L)
        {
            frontWheel.slip += dt * 32768L * 50L >> 16;
            rearWheel.slip = 0L;
            RideGameScreen.instance.setStartTarget(rearWheel.position.x);
        }

        if (steerTorque != 0L)
        {
            // While a slip is below sustainLimit, steering one way grows it and the other way
            // shrinks it, by dt·50 times half of (1 - slip/sustainLimit). Example: a slip at half
            // the limit gives absSlip 0x8000 and a factor of 0x4000, so change slows as the limit
            // nears.
            if (frontWheel.slip != 0L && frontWheel.slip < sustainLimit)
            {
                long absSlip = (frontWheel.slip << 16) / sustainLimit;

                if (steerTorque < 0L)
                {
                    frontWheel.slip += dt * 50L * (65536L - absSlip >> 1) >> 16;
                }
                else
                {
                    frontWheel.slip -= dt * 50L * (65536L - absSlip >> 1) >> 16;

                    if (frontWheel.slip < 0L)
                    {
                        frontWheel.slip = 0L;
                    }
                }
            }

            // The rear slip changes only while rear headingY is not positive, and it grows under
            // steering of the opposite sign from the front.
            if (rearWheel.slip != 0L && rearWheel.headingY <= 0L && rearWheel.slip < sustainLimit)
            {
                long absSlip = (rearWheel.slip << 16) / sustainLimit;

                if (steerTorque > 0L)
                {
                    rearWheel.slip += dt * 50L * (65536L - absSlip >> 1) >> 16;
                }
                else
                {
                    rearWheel.slip -= dt * 50L * (65536L - absSlip >> 1) >> 16;

                    if (rearWheel.slip < 0L)
                    {
                        rearWheel.slip = 0L;
                    }
                }
            }
        }

        // A front slip that steering does not sustain decays, fast while left is held and at half
        // that rate with no steering, and it is floored at zero.
        if (frontWheel.slip != 0L)
        {
            if (RideGameScreen.leftHeld)
            {
                frontWheel.slip -= dt * 32768L * 50L >> 16;

                if (frontWheel.slip < 0L)
                {
                    frontWheel.slip = 0L;
                }
            }
            else if (steerTorque == 0L)
            {
                frontWheel.slip -= dt * 16384L * 50L >> 16;

                if (frontWheel.slip < 0L)
                {
                    frontWheel.slip = 0L;
                }
            }
        }

        // The rear slip decays at a quarter of the fast front rate when there is no steering or no
        // forward speed. Otherwise updateTilt runs, and below speed 0x4000 the slip is cleared
        // outright.
        if (rearWheel.slip != 0L)
        {
            if (steerTorque == 0L || speed <= 0L)
            {
                rearWheel.slip -= dt * 8192L * 50L >> 16;

                if (rearWheel.slip < 0L)
                {
                    rearWheel.slip = 0L;
                }
            }
            else
            {
                updateTilt(dt);
            }

            if (speed < 0x4000)
            {
                rearWheel.slip = 0L;
            }
        }

        // The wheels compute their velocities first; positions then advance by velocity scaled by
        // 50·dt, reusing one scratch vector.
        frontWheel.update(tileMap, torque, dt);
        rearWheel.update(tileMap, torque, dt);
        FixedVector dv = new FixedVector(frontWheel.velocity);
        dv.scale(50L * dt);
        frontWheel.position.add(dv);
        dv.set(rearWheel.velocity.x, rearWheel.velocity.y);
        dv.scale(50L * dt);
        rearWheel.position.add(dv);

        // A wheel's y is capped at its groundY.
        if (frontWheel.position.y > frontWheel.groundY)
        {
            frontWheel.position.y = frontWheel.groundY;
        }

        if (rearWheel.position.y > rearWheel.groundY)
        {
            rearWheel.position.y = rearWheel.groundY;
        }

        // The rear wheel is kept at x 0 or more, with the front placed trackLength ahead of it.
        if (rearWheel.position.x < 0L)
        {
            rearWheel.position.x = 0L;
            frontWheel.position.x = trackLength;
        }

        if (rearWheel.isGrounded() && frontWheel.isGrounded())
        {
            if (!grounded)
            {
                restPosition.set(rearWheel.position.x, rearWheel.position.y);

                if (steerAssist)
                {
                    FixedVector n = new FixedVector(rearWheel.velocity);
                    n.add(frontWheel.velocity);
                    n.perpendicular();
                    rearWheel.velocity.add(n);
                    rearWheel.velocity.perpendicular();
                    frontWheel.velocity.add(n);
                    frontWheel.velocity.perpendicular();
                }

                grounded = true;
            }

            // While grounded, steering moves the two wheels by the same amount in opposite y
            // directions, tilting the chassis.
            if (steerTorque != 0L && grounded)
            {
                frontWheel.position.y += steerTorque * (dt * 50L) >> 16;
                rearWheel.position.y -= steerTorque * (dt * 50L) >> 16;
            }
        }
        else if (!rearWheel.isGrounded() || !frontWheel.isGrounded())
        {
            // At take-off after a grounded stretch, tiltState records the gap travelled, or 0 if
            // it was 4 or less. Only the longer case resets the lifted wheel's heading and sets
            // impact.
            if (grounded)
            {
                int gap = getWheelGap();

                if (gap > 4)
                {
                    long angle;

                    if (!frontWheel.isGrounded())
                    {
                        angle = frontWheel.headingY;
                        frontWheel.heading.reset();
                    }
                    else
                    {
                        angle = rearWheel.headingY;
                        rearWheel.heading.reset();
                    }

                    impact = angle + tiltVector.x;

                    if (impact < 0L)
                    {
                        impact = -impact;
                    }
                }
                else
                {
                    gap = 0;
                }

                tiltState = gap;
            }

            grounded = false;
            steerTorque = 0L;
        }

        // Keeps the rear wheel at least half a chassis length plus 0.25 behind the front. If the
        // rear has the smaller y, the difference in y velocity becomes the steering torque.
        if (rearWheel.position.x >= frontWheel.position.x - halfTrackLength)
        {
            rearWheel.position.x = frontWheel.position.x - (halfTrackLength + 16384);
            steerTorque = 0L;

            if (rearWheel.position.y < frontWheel.position.y)
            {
                steerTorque = -(frontWheel.velocity.y - rearWheel.velocity.y);
            }
        }

        trackVector.set(rearWheel.position, frontWheel.position);
        long length = trackVector.getLength();
        trackVector.setLength(length);

        // While grounded, both wheels are pushed along the rear-to-front line by a quarter of the
        // rear wheel's speed, times dt.
        if (grounded)
        {
            torqueVector.copyFrom(trackVector);
            torqueVector.scale(rearWheel.speed >> 2);
            torqueVector.scale(dt);
            frontWheel.velocity.add(torqueVector);
            rearWheel.velocity.add(torqueVector);
        }

        // The rear-to-front direction turned a quarter turn; the links use it and the take-off
        // impact adds its x.
        tiltVector.set(-trackVector.y, trackVector.x);
        // Corrects the length error: the rear wheel's position is moved, and its force raised,
        // along the chassis by the difference from trackLength, which holds the wheel spacing.
        trackVector.scale(length - trackLength);
        rearWheel.position.add(trackVector);
        trackVector.scale(dt);
        rearWheel.force.add(trackVector);
        speed = frontWheel.speed < rearWheel.speed ? frontWheel.speed : rearWheel.speed;
        // The links take the wheel position objects themselves, so later moves of the wheels also
        // move pointA.
        frontLink.pointA = frontWheel.position;
        rearLink.pointA = rearWheel.position;
        frontLink.update(dt, tiltVector);
        rearLink.update(dt, tiltVector);
        // Slope between the two link ends per unit of chassis length; trackLength >> 16 is 22 or
        // 20.
        trackVector.set(rearLink.pointB, frontLink.pointB);
        trackVector.x /= trackLength >> 16;
        trackVector.y /= trackLength >> 16;
        long tilt = 0L;

        // Tilt is pulled 3120 toward zero (a twenty-first of 1.0), and the ±3120 dead band then
        // keeps any slope within ±6240 on the upright frame. Example: a slope of 0x8000 + 3120
        // gives tilt 0x8000 and frame (0x8000·10 >> 16) + 10 = 15.
        if (trackVector.y < 0L)
        {
            tilt = trackVector.y + 0x10000 / frameCount;
        }
        else
        {
            tilt = trackVector.y - 0x10000 / frameCount;
        }

        if (tilt >= -3120L && tilt <= 3120L)
        {
            frameIndex = frameCount >> 1;
        }
        else
        {
            frameIndex = (int)(tilt * (frameCount - 1 >> 1) >> 16) + (frameCount - 1 >> 1);
        }

        anchorPoint.x = rearLink.pointB.x;
        anchorPoint.y = rearLink.pointB.y;

        // Frames 0 and 20 are never shown; the index stays in 1..19.
        if (frameIndex <= 0)
        {
            frameIndex = 1;
        }
        else if (frameIndex >= frameCount - 1)
        {
            frameIndex = frameCount - 2;
        }

        // The body anchor follows the rear link end, shifted by this frame's offsets converted to
        // 16.16.
        anchorPoint.x -= offsets[frameIndex * 6 + 4] << 16;
        anchorPoint.y -= offsets[frameIndex * 6 + 5] << 16;
        frameWidth = offsets[frameIndex * 6 + 2];
        frameHeight = offsets[frameIndex * 6 + 3];
        trackVector.set(rearLink.pointB, frontLink.pointB);
        trackVector.normalize();
        return impact;
    }

    /**
     * Shifts every stored world x by offsetX. After simulate, link pointA shares the wheel
     * position objects, so only pointB is shifted here.
     */
    public final void scroll(int offsetX)
    {
        frontWheel.position.shiftX(offsetX);
        rearWheel.position.shiftX(offsetX);
        anchorPoint.shiftX(offsetX);
        frontLink.pointB.shiftX(offsetX);
        rearLink.pointB.shiftX(offsetX);
        restPosition.shiftX(offsetX);
    }

    final boolean isGrounded()
    {
        return grounded;
    }

    /**
     * Draws black strut lines between the link ends, then a shadow pass of the wheels two pixels
     * right and one up, then the body frame, then the wheels on top.
     */
    public final void paint(Graphics g, int camX, int camY)
    {
        g.setColor(0);
        g.setClip(0, 0, ImageLoader.getWidth(), ImageLoader.getHeight());

        g.drawLine(frontLink.pointA.getX() - camX, frontLink.pointA.getY() - camY, frontLink.pointB.getX() - camX, frontLink.pointB.getY() - camY - 3);
        g.drawLine(rearLink.pointA.getX() - camX, rearLink.pointA.getY() - camY, rearLink.pointB.getX() - camX, rearLink.pointB.getY() - camY);
        g.drawLine(frontLink.pointA.getX() - camX, frontLink.pointA.getY() - camY, rearLink.pointB.getX() - camX, rearLink.pointB.getY() - camY - 2);
        g.drawLine(frontLink.pointA.getX() - camX + 1, frontLink.pointA.getY() - camY, rearLink.pointB.getX() - camX + 1, rearLink.pointB.getY() - camY - 2);
        g.drawLine(rearLink.pointA.getX() - camX, rearLink.pointA.getY() - camY, frontLink.pointB.getX() - camX, frontLink.pointB.getY() - camY - 2);
        g.drawLine(rearLink.pointA.getX() - camX - 1, rearLink.pointA.getY() - camY, frontLink.pointB.getX() - camX - 1, frontLink.pointB.getY() - camY - 2);

        drawWheels(g, camX - 2, camY + 1, true);

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        // The whole strip is drawn at the anchor minus this frame's offset, and the clip limits it
        // to one frame rectangle.
        short frameOffsetX = offsets[frameIndex * 6];
        short frameOffsetY = offsets[frameIndex * 6 + 1];

        int y1 = anchorPoint.getY() - camY;
        int h1 = frameHeight;

        // The body is skipped when its rectangle lies fully below or above the current clip;
        // otherwise its top and height are trimmed to the clip.
        if (y1 <= clipY + clipH)
        {
            if (y1 + frameHeight > clipY + clipH)
            {
                h1 = clipH - y1;
            }

            if (y1 + frameHeight >= clipY)
            {
                if (y1 < clipY)
                {
                    y1 = clipY;
                }

                g.setClip(anchorPoint.getX() - camX, y1, frameWidth, h1);
                // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                g.drawImage(bodyImage, anchorPoint.getX() - camX - frameOffsetX, anchorPoint.getY() - camY - frameOffsetY, 20);
                g.setClip(clipX, clipY, clipW, clipH);
            }
        }

        drawWheels(g, camX, camY, false);
    }

    private void drawWheels(Graphics g, int camX, int camY, boolean shadow)
    {
        frontWheel.draw(g, camX, camY, shadow);
        rearWheel.draw(g, camX, camY, shadow);
    }
}
