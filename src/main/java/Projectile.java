/*
 * Static helpers that drive two kinds of actor held in plain int arrays, on the same fixed-point
 * grid as the units (11264 per tile, 10 fractional bits). advance and initProjectile run one that
 * rises each step until GameState2.checkCollision reports a hit, then waits GameConfig.dashTime
 * before the impact effects and stop. init, spawn, update, move, paint, toCell and isActive run a
 * horizontal mover that enters a lane from one side and is deactivated once fully past the other;
 * the two groups read slots 16 to 19 with different meanings.
 */
import javax.microedition.lcdui.Graphics;

public final class Projectile {
    public static void advance(int[] data, int dt) {
        if (data[16] == 0) {
            return;
        }
        int oldFrame = data[4];
        ActorState.animate(data, dt);
        // Holds the last frame instead of letting it wrap.
        if (oldFrame == data[11] - 1) {
            data[4] = oldFrame;
        }
        ActorState.refreshBounds(data);
        if (data[18] == 1) {
            data[19] -= dt;
            if (data[19] < 0) {
                Actor.tryStartAt(data, false, 20, 0);
                SoundPlayer.vibrate(800);
                GameState2.hitWithin(data, GameConfig.dashRange);
                resetState(data);
                data[19] = 0;
            }
        } else {
            // Tests the box shifted up by this step; on a hit the position stays put and the
            // countdown starts.
            int step = (data[17] * dt) / 1000;
            int[] bmin = ActorState.minCorner;
            int[] bmax = ActorState.maxCorner;
            ActorState.computeBounds(data, bmin, bmax);
            bmin[1] -= step;
            bmax[1] -= step;
            data[4] = 0;
            if (GameState2.checkCollision(bmin, bmax, false, data)) {
                data[18] = 1;
                data[19] = GameConfig.dashTime;
            } else {
                data[1] -= step;
            }
            // Stops once the whole box is above y = 0.
            if (bmax[1] < 0) {
                data[16] = 0;
            }
        }
    }

    public static void initProjectile(int[] data, int[] pos, int type) {
        Sprite.start(data, pos, type);
        Sprite.setKind(data, Sprite.mapKind(type));
        data[6] = 0;
        data[18] = 0;
        data[4] = 0;
        data[17] = GameConfig.dashSpeed;
    }

    public static void resetState(int[] data) {
        Sprite.stop(data);
    }

    public static int[] buffer = new int[2];

    public static void init(int[] state) {
        ActorState.reset(state);
        state[15] = 0;
        ActorState.setKind(state, 13);
        // Frame count is half the level table entry; paint doubles it while drawing.
        state[11] = GameState2.levelTileTable[GameState2.levelIndex][13] >> 1;
        state[16] = 0;
    }

    public static void spawn(int[] state, int lane, boolean fromRight, int speed) {
        state[15] = 1;
        state[17] = fromRight ? 1 : 0;
        state[16] = speed;
        // Starts half a tile outside the grid: x -5632 when moving toward larger x, else 185856
        // (16.5 tiles); y is the lane's row centre.
        if (fromRight) {
            state[0] = -5632;
        } else {
            state[0] = 185856;
        }

        state[1] = 5632 + lane * 11264;
    }

    public static void deactivate(int[] state) {
        ActorState.refreshBounds(state);
        state[15] = 0;
    }

    public static void update(int[] state, int dt) {
        if (state[15] == 0) {
            return;
        }

        ActorState.animate(state, dt);
        if (state[17] != 0) {
            ActorState.refreshBounds(state);
            move(state, dt);
            // Deactivated only once fully past the far edge, 180224 being 16 columns.
            if (state[0] - (state[2] >> 1) > 180224) {
                deactivate(state);
                return;
            }
        } else {
            ActorState.refreshBounds(state);
            move(state, dt);
            if (state[0] + (state[2] >> 1) < 0) {
                deactivate(state);
                return;
            }
        }

        ActorState.refreshBounds(state);
    }

    public static void toCell(int[] state, int[] cell) {
        // Row from y and column from x, e.g. y 16896 gives 16 / 11 = row 1.
        cell[0] = (state[1] >> 10) / 11;
        cell[1] = (state[0] >> 10) / 11;
    }

    public static boolean isActive(int[] state) {
        if (state[15] == 1) {
            return true;
        }

        return false;
    }

    public static void paint(int[] state, Graphics graphics) {
        if (state[15] == 0) {
            return;
        }

        // Draw with doubled frame width, shifted for the mirrored direction
        state[11] <<= 1;
        if (state[17] == 1) {
            // The offset equals the original frame count, so this direction draws the second half
            // of the strip.
            state[4] += state[11] >> 1;
        }

        ActorState.paint(state, graphics);
        if (state[17] == 1) {
            state[4] -= state[11] >> 1;
        }

        state[11] >>= 1;
    }

    public static void move(int[] state, int dt) {
        if (state[15] == 0) {
            return;
        }

        if (state[17] == 1) {
            // Speed is per 1024 dt units.
            state[0] += state[16] * dt >> 10;
        } else {
            state[0] -= state[16] * dt >> 10;
        }

    }

    /**
     * Returns the shared buffer, overwritten by the next call.
     */
    public static int[] getDirection(int direction) {
        if (direction == 0) {
            buffer[0] = -4096;
        } else {
            buffer[0] = 3072;
        }

        buffer[1] = 0;
        return buffer;
    }

    public static int getLimit(int kind) {
        return 5120;
    }
}
