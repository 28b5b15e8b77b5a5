/**
 * Provides two swept hit tests on 10-bit fixed-point 2D positions, which share static scratch
 * arrays and report through static results. sweepCollide treats two moving points as circles,
 * rejects them early by comparing swept bounding boxes, then solves for the step of closest
 * approach. sweepAxes finds when a moving box first crosses a side of one 11-pixel tile. Both
 * overwrite deltas, bounds and scratch on every call, so callers must read hitDistance or hitFlags
 * before the next test.
 */
public final class Collision {
    public static int hitDistance;
    public static int hitFlags;
    public static int[][] deltas = new int[2][2];
    public static int[][] bounds = new int[2][2];
    public static int[] scratch = new int[2];
    public static int[] maxA = new int[2];
    public static int[] maxB = new int[2];

    /**
     * Each unit of tileHeights[10] takes 512 off a base of 3072; for example, a value of 2 gives
     * 3072 - 1024 = 2048.
     */
    public static void updateLimit() {
        GameState2.stepCounter = 3072 - (GameState2.tileHeights[10] << 9);
    }

    // Swept circle test of two moving points; stores the step of closest approach in hitDistance.
    public static boolean sweepCollide(int[] startA, int[] endA, int[] startB, int[] endB,
                                        int radiusA, int radiusB, int steps) {
        // minA and minB alias deltas, and the local maxA and maxB alias bounds, shadowing the
        // static fields; all four are overwritten again below once the box test passes.
        int[] minA = deltas[0];
        int[] minB = deltas[1];
        int[] maxA = bounds[0];
        int[] maxB = bounds[1];

        int ax0 = startA[0];
        int ay0 = startA[1];
        int bx0 = startB[0];
        int by0 = startB[1];
        int ax1 = endA[0];
        int ay1 = endA[1];
        int bx1 = endB[0];
        int by1 = endB[1];

        // Each swept box spans both endpoints, widened by the radius; for example, x from 1000 to
        // 3000 with radius 500 gives 500 to 3500.
        if (ax0 < ax1) {
            minA[0] = ax0 - radiusA;
            maxA[0] = ax1 + radiusA;
        } else {
            maxA[0] = ax0 + radiusA;
            minA[0] = ax1 - radiusA;
        }
        if (ay0 < ay1) {
            minA[1] = ay0 - radiusA;
            maxA[1] = ay1 + radiusA;
        } else {
            maxA[1] = ay0 + radiusA;
            minA[1] = ay1 - radiusA;
        }
        if (bx0 < bx1) {
            minB[0] = bx0 - radiusB;
            maxB[0] = bx1 + radiusB;
        } else {
            maxB[0] = bx0 + radiusB;
            minB[0] = bx1 - radiusB;
        }
        if (by0 < by1) {
            minB[1] = by0 - radiusB;
            maxB[1] = by1 + radiusB;
        } else {
            maxB[1] = by0 + radiusB;
            minB[1] = by1 - radiusB;
        }

        // If the swept boxes never meet, the circles cannot touch.
        if (!GameState2.overlapsBounds(minA, maxA, minB, maxB)) {
            return false;
        }

        int radiusSum = radiusA + radiusB;
        // The squared reach is shifted right 10 bits, and every distanceSq result below is
        // compared with this value; a radius sum of 2048 gives 4096.
        int radiusSumSq = radiusSum * radiusSum >> 10;
        int stepsFixed = steps << 10;
        int distance = GameState2.distanceSq(endA, endB);
        // When the points are already in reach at the end, the last step is reported; a distance
        // of exactly 0 skips this shortcut and goes on to the closest-approach solve.
        if (distance > 0 && distance <= radiusSumSq) {
            hitDistance = steps;
            return true;
        }
        // Guards the divisions by stepsFixed below, which is zero when steps is 0.
        if (steps < 1) {
            return false;
        }
        Trig.subVec(scratch, endA, startA);
        // Multiplying by 1024 and dividing by steps << 10 equals dividing by steps, so 6000 over 3
        // steps gives a per-step velocity of 2000.
        deltas[0][0] = scratch[0] * 1024 / stepsFixed;
        deltas[0][1] = scratch[1] * 1024 / stepsFixed;
        Trig.subVec(scratch, endB, startB);
        deltas[1][0] = scratch[0] * 1024 / stepsFixed;
        deltas[1][1] = scratch[1] * 1024 / stepsFixed;
        int[] deltaA = bounds[0];
        int[] deltaB = bounds[1];
        // deltaA becomes the relative velocity of A against B, and deltaB their starting offset.
        Trig.subVec(deltaA, deltas[0], deltas[1]);
        Trig.subVec(deltaB, startA, startB);
        int a = GameState2.distanceSq(deltas[1], deltas[0]);
        int b = (deltaA[0] >> 5) * (deltaB[0] >> 5) + (deltaA[1] >> 5) * (deltaB[1] >> 5) << 1;
        int initial = GameState2.distanceSq(startB, startA);
        // The closest approach is at t = -b / 2a, in 1024ths of a step; with no relative motion (a
        // < 1), the start counts as closest.
        int stepFixed = a < 1 ? 0 : -(b * 1024 / (a << 1));
        if (stepFixed <= 0) {
            hitDistance = 0;
            distance = initial;
        } else {
            // When the minimum lies inside the sweep, both points are moved stepFixed along their
            // per-step velocities and the gap is measured there; the 10 fractional bits are then
            // dropped to give whole steps.
            if (stepFixed < stepsFixed) {
                Trig.scaleVec(deltas[0], deltas[0], stepFixed);
                Trig.addVec(deltas[0], deltas[0], startA);
                Trig.scaleVec(deltas[1], deltas[1], stepFixed);
                Trig.addVec(deltas[1], deltas[1], startB);
                distance = GameState2.distanceSq(deltas[0], deltas[1]);
                stepFixed >>= 10;
            } else {
                // When the minimum lies past the end, the end distance from before is kept and the
                // last step is reported.
                stepFixed = steps;
            }
            hitDistance = stepFixed;
        }
        return distance <= radiusSumSq;
    }

    // Swept box test against one tile; sets hitFlags per crossed side and hitDistance on a hit.
    public static boolean sweepAxes(int[] start, int[] end, int halfWidth, int halfHeight,
                                    int row, int column, int steps) {
        int[] tileMin = deltas[0];
        int[] tileMax = deltas[1];
        int[] minA = bounds[0];
        int[] minB = bounds[1];
        int[] vector = scratch;
        Trig.subVec(vector, end, start);

        hitFlags = 0;
        // Tiles are 11 pixels wide (11264 in fixed point), so column 3 spans 33792 to 45056.
        tileMin[0] = 11 * column << 10;
        tileMin[1] = 11 * row << 10;
        tileMax[0] = tileMin[0] + 11264;
        tileMax[1] = tileMin[1] + 11264;
        // minA and minB hold the box's min corners at start and end, and the static maxA and maxB
        // hold its max corners.
        minA[0] = start[0] - halfWidth;
        minA[1] = start[1] - halfHeight;
        minB[0] = end[0] - halfWidth;
        minB[1] = end[1] - halfHeight;
        maxA[0] = start[0] + halfWidth;
        maxA[1] = start[1] + halfHeight;
        maxB[0] = end[0] + halfWidth;
        maxB[1] = end[1] + halfHeight;

        int hitTime = -1;
        int candidate = -1;
        // When moving left, the box's left edge must start at or right of the tile's right edge
        // and end inside it; for example, steps 4, gap -4944 and move -8000 give step 2 by integer
        // division.
        if (end[0] < start[0]) {
            if (minB[0] < tileMax[0] && minA[0] >= tileMax[0]) {
                candidate = steps * (tileMax[0] - minA[0]) / vector[0];
                // The flags are 1 for the min-x side, 2 for max-x, 4 for min-y and 8 for max-y,
                // and they are set even if the other axis later rules the hit out.
                hitFlags |= 2;
            }
        } else if (end[0] > start[0]) {
            if (maxB[0] > tileMin[0] && maxA[0] <= tileMin[0]) {
                candidate = steps * (tileMin[0] - maxA[0]) / vector[0];
                hitFlags |= 1;
            }
        }
        if (candidate != -1) {
            // The crossing counts only if the box's span on the other axis at that step still
            // overlaps the tile.
            int y = candidate * vector[1] / steps;
            int top = minA[1] + y;
            int bottom = top + (halfHeight << 1);
            if (top <= tileMax[1] && bottom >= tileMin[1]) {
                hitTime = candidate;
            }
        }

        candidate = -1;
        if (end[1] < start[1]) {
            if (minB[1] < tileMax[1] && minA[1] >= tileMax[1]) {
                candidate = steps * (tileMax[1] - minA[1]) / vector[1];
                hitFlags |= 8;
            }
        } else if (end[1] > start[1]) {
            if (maxB[1] > tileMin[1] && maxA[1] <= tileMin[1]) {
                candidate = steps * (tileMin[1] - maxA[1]) / vector[1];
                hitFlags |= 4;
            }
        }
        if (candidate != -1) {
            int x = candidate * vector[0] / steps;
            int left = minA[0] + x;
            int right = left + (halfWidth << 1);
            // The y-axis crossing wins only if it comes earlier than an accepted x-axis one.
            if (left <= tileMax[0] && right >= tileMin[0]
                    && (hitTime == -1 || candidate < hitTime)) {
                hitTime = candidate;
            }
        }

        // On a miss, hitDistance keeps its previous value.
        if (hitTime != -1) {
            hitDistance = hitTime;
        }
        return hitTime != -1;
    }
}
