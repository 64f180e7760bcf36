/*
 * Tracks a two-axis position in fixed point with 10 fractional bits and moves it toward a target
 * at a bounded speed. jumpTo places it at once, moveTo sets a target, and step advances the
 * current position on each call while moving is set. Both routes write through setPosition, which
 * keeps the whole-unit slots in step and raises dirty whenever a whole unit changes; nothing here
 * lowers dirty again.
 */
package unnamed;

public final class Scroller {
    public static short[] snapshot = new short[6];
    // Slots 0-1 hold whole units, 2-3 the current and 4-5 the target position in fixed point with 10 fractional bits.
    public static int[] position = new int[6];
    public static boolean dirty = true;
    public static boolean moving = false;
    public static int maxStep = 262144;

    /**
     * Each value is cast to short, so only its low 16 bits are kept.
     */
    public static final void setSnapshot(int value0, int value1, int value2, int value3, int value4, int value5) {
        snapshot[0] = (short)value0;
        snapshot[1] = (short)value1;
        snapshot[2] = (short)value2;
        snapshot[3] = (short)value3;
        snapshot[4] = (short)value4;
        snapshot[5] = (short)value5;
    }

    public static final void jumpTo(int x, int y) {
        setPosition(x << 10, y << 10);
        // Copying the current position into the target leaves step with nothing to do until the
        // next moveTo.
        position[4] = position[2];
        position[5] = position[3];
        moving = false;
    }

    public static final void moveTo(int x, int y) {
        int oldX = position[2];
        int oldY = position[3];
        position[4] = x <<= 10;
        position[5] = y <<= 10;
        // moving compares the new target with the current position, not with the old target, and
        // dirty can only be raised here, never cleared.
        dirty |= moving = oldX != x || oldY != y;
    }

    public static final void step(int elapsed) {
        if (moving) {
            int x = position[2];
            int y = position[3];
            int targetX = position[4];
            int targetY = position[5];
            // Travel limit for this call: with maxStep 262144 (256 units) and elapsed 50, the
            // limit is 13107, about 12.8 units.
            int maxDistance = elapsed * maxStep / 1000;
            int dx = targetX - x;
            int absDx = dx;
            if (dx < 0) {
                absDx = -dx;
            }

            int dy = targetY - y;
            int absDy = dy;
            if (dy < 0) {
                absDy = -dy;
            }
            // Vertical distance counts double when limiting the step.
            int distance;
            if ((distance = absDx + (absDy << 1)) > maxDistance) {
                // Long math keeps dx * maxDistance from overflowing. Example: dx 3000 and dy 1000
                // give distance 5000; with limit 2500, dx becomes 1500 and dy (2000*2500/5000)>>1
                // = 500, so the weighted step equals the limit.
                dx = (int)((long)dx * maxDistance / distance);
                dy = (int)((long)(dy << 1) * maxDistance / distance) >> 1;
            }

            x += dx;
            y += dy;
            setPosition(x, y);
            // When the remaining weighted distance fits within the limit, the step lands exactly
            // on the target and movement stops.
            moving = x != targetX || y != targetY;
        }

    }

    private static void setPosition(int x, int y) {
        int oldX = position[2];
        int oldY = position[3];
        if (oldX != x) {
            position[2] = x;
            // The arithmetic shift floors toward negative infinity, so -1 maps to unit -1, not 0.
            int oldUnit = oldX >> 10;
            int newUnit = x >> 10;
            if (oldUnit != newUnit) {
                dirty = true;
                position[0] = newUnit;
            }
        }

        if (oldY != y) {
            position[3] = y;
            int oldUnit = oldY >> 10;
            int newUnit = y >> 10;
            if (oldUnit != newUnit) {
                dirty = true;
                position[1] = newUnit;
            }
        }

    }
}
