/*
 * Runs short-lived actors whose whole state is one int array. Index 15 marks the slot active, 16
 * holds a start delay, 4 the current frame, 5 a countdown to the next frame and 11 the frame
 * count. tryStartAt picks a free slot among the 20 arrays in GameState2.actors and fills it
 * through start or spawnAt. tick then counts the delay down and steps one frame every 100 units
 * until index 11 is reached, when the slot frees itself. draw paints active slots, using the bonus
 * sprite strip when index 12 is 1 and ActorState.paint otherwise.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor {

    public static void initialize(int[] state) {
        ActorState.reset(state);
        state[6] = 0;
        state[7] = 1;
        state[15] = 0;
        state[16] = 0;
    }

    /**
     * The delay in index 16 absorbs steps first; if it runs out within this call it is clamped to
     * 0 and the full steps value is still taken off the frame timer, e.g. delay 30 and steps 50
     * leave the timer 50 lower.
     */
    public static void tick(int[] state, int steps) {
        if (state[15] == 0) return;

        if (state[16] > 0) {
            state[16] -= steps;
            if (state[16] >= 0) return;
            state[16] = 0;
        }

        state[5] -= steps;
        if (state[5] > 0) return;

        ActorState.refreshBounds(state);
        // The timer overshoot is not carried over: index 5 is reset to exactly 100 below, so one
        // call advances at most one frame however large steps is.
        state[4]++;

        // Equality ends the run, so with 3 frames the slot frees itself at the end of the third
        // 100-unit period; index 11 must be at least 1 for this ever to match.
        if (state[4] == state[11]) {
            state[15] = 0;
        } else {
            state[5] = 100;
        }
    }

    public static void draw(int[] state, Graphics g) {
        if (state[15] == 0) return;

        // Bonus actors stay hidden while their delay is pending and draw row state[4] of a
        // vertical strip; with height 16 and frame 2 the source rectangle starts at y 32.
        // Positions are fixed point with 10 fractional bits, and the sprite is centred on them.
        if (state[12] == 1) {
            if (state[16] <= 0) {
                Sprite sprite = GameState2.bonusSprites[state[10]];
                short w = GameState2.bonusWidths[state[10]];
                short h = GameState2.bonusHeights[state[10]];
                int dx = (state[0] >> 10) - (w >> 1) + TileMap.origin[0][0];
                int dy = (state[1] >> 10) - (h >> 1) + TileMap.origin[0][1];
                sprite.drawRegion(g, 0, h * state[4], w, h, dx, dy, Graphics.TOP | Graphics.LEFT);
            }
            return;
        }

        ActorState.paint(state, g);
    }

    /**
     * Starts the slot as a regular actor first, because start clears index 12; the kind, frame
     * count and size (shifted to 10-bit fixed point) are then overwritten from the bonus tables.
     */
    private static void spawnAt(int[] state, int[] position, int kind, int ticks) {
        start(state, position, false);
        state[16] = ticks;
        state[10] = kind;
        state[11] = GameState2.bonusTileTable[kind];
        state[2] = GameState2.bonusWidths[kind] << 10;
        state[3] = GameState2.bonusHeights[kind] << 10;
        state[12] = 1;
    }

    /**
     * Frame 0 with a full 100-unit timer; kind 21 is used for tile actors and 20 otherwise.
     */
    private static void start(int[] state, int[] position, boolean forTile) {
        state[4] = 0;
        state[5] = 100;
        state[0] = position[0];
        state[1] = position[1];
        ActorState.setKind(state, forTile ? 21 : 20);
        state[15] = 1;
        state[12] = 0;
    }

    public static boolean isActive(int[] state) {
        if (state[15] == 1) {
            return true;
        }
        return false;
    }

    public static void beginIdle(int[] state) {
        tryStartAt(state, false, -1, 0);
    }

    public static void tryStart(int[] state, boolean forTile) {
        tryStartAt(state, forTile, -1, 0);
    }

    /**
     * A bonusKind of -1 starts a regular actor; otherwise a bonus of that kind appears after ticks.
     * The new actor takes this state's position, and nothing spawns when the level table disables
     * kind 20 or 21.
     */
    public static void tryStartAt(int[] state, boolean forTile, int bonusKind, int ticks) {
        if (forTile) {
            if (GameState2.levelTileTable[GameState2.levelIndex][21] == 0) return;
        } else {
            if (GameState2.levelTileTable[GameState2.levelIndex][20] == 0) return;
        }

        for (int i = 0; i < 20; i++) {
            if (isActive(GameState2.actors[i])) continue;

            // the first free slot is used only if no active one is too close
            int j = 0;
            // Closeness is measured from the requesting state, not from slot i, against every
            // other active slot; j reaching 20 means none lay within squared distance 65536.
            while (j < 20) {
                if (i != j && isActive(GameState2.actors[j])
                        && GameState2.distanceSq(state, GameState2.actors[j]) < 65536) {
                    break;
                }
                j++;
            }

            if (j == 20) {
                if (bonusKind != -1) {
                    spawnAt(GameState2.actors[i], state, bonusKind, ticks);
                } else {
                    start(GameState2.actors[i], state, forTile);
                }
                return;
            }
            // Breaking here means later free slots are never tried, so one crowded check blocks
            // the spawn entirely.
            break;
        }
    }
}
