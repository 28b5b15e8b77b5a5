/*
 * Drives up to 16 GridMover units as one chain plus scattered spares. init spawns the chain one
 * tile apart above column 8 and moves the trailing spare units to random columns. update ticks
 * every unit and sets GameState2 state 3 once all units are in state 3. deploy revives one stopped
 * unit at the edge, and selectUnit takes out the unit a box hits and adjusts its neighbours'
 * states.
 */
import javax.microedition.lcdui.Graphics;

// Chain of GridMover units with spawn, phase and hit handling.
public final class UnitGroup {
    public static GridMover[] units = new GridMover[16];
    public static int spareCount;
    public static int count;
    public static int phase;
    public static int[] spawnPos = new int[2];
    public static int[] order = new int[16];
    public static int[] tmpA = new int[2];
    public static int[] midpoint = new int[2];
    public static int[] tmpB = new int[2];
    public static int[] center = new int[2];

    /**
     * The units are allocated once and reused by later calls.
     */
    public static void init(int count, int spare) {
        if (units[0] == null) {
            for (int i = 0; i < 16; ++i) units[i] = new GridMover();
        }
        UnitGroup.count = count;
        spareCount = spare;
        spawnPos[0] = (88 << 10) + (11 << 9);
        spawnPos[1] = -(11 << 9);

        int remaining = spare;
        for (int i = 0; i < count; ++i) {
            int mode;
            if (i == 0) {
                // remaining drops by one here whatever the result, so with no spares it becomes -1
                // and the first unit gets mode 1, or mode 2 when it is the only unit.
                if (i < remaining--) mode = 0;
                else mode = i == count - 1 ? 2 : 1;
            } else {
                mode = i == count - 1 ? 2 : 1;
            }
            units[i].spawn(i, mode, spawnPos, 9);
            spawnPos[1] -= 11 << 10;
        }

        if (remaining > 0) {
            for (int i = 0; i < 16; ++i) order[i] = i;
            // Column 8, where the chain spawns, is replaced by 15, and only indices 0 to 14 are
            // shuffled.
            order[8] = order[15];
            for (int i = 0; i < 15; ++i) {
                int swap = Util.nextBounded(15);
                int tmp = order[i];
                order[i] = order[swap];
                order[swap] = tmp;
            }
            int visual = 0;
            while (remaining > 0) {
                --remaining;
                // Spares are taken from the tail, and every 16 of them start one tile higher; for
                // example, the 18th goes to column order[1] at y -5632 - 11264.
                units[count - 1 - visual].setState(0);
                int col = order[visual % 16];
                spawnPos[0] = (col * 11 << 10) + (11 << 9);
                spawnPos[1] = -(11 << 9) - (visual / 16) * (11 << 10);
                units[count - 1 - visual].setPosition(spawnPos);
                ++visual;
            }
        }
    }

    public static void update(int dt) {
        int stopped = 0;
        for (int i = 0; i < count; ++i) {
            units[i].tick(dt);
            if (units[i].state == 3) ++stopped;
        }
        if (stopped == count) {
            GameState2.setState(3);
        }
    }

    public static void draw(Graphics graphics) {
        // Drawing in reverse order means unit 0 is drawn last, on top.
        for (int i = count - 1; i >= 0; --i) {
            units[i].render(graphics);
        }
    }

    public static void setPhases(int normal, int spareMode) {
        phase = normal;
        for (int i = 0; i < count; ++i) {
            // Only tail units where count - i is below spareCount get spareMode; with count 10 and
            // spareCount 3, that is units 8 and 9.
            if (count - i < spareCount) {
                units[i].setDelay(spareMode);
            } else {
                units[i].setDelay(normal);
            }
        }
    }

    public static void deploy(int screen) {
        int row = 14;
        int col;
        int rotation;
        // Screens below 8 revive at column 15 with rotation 0, and later ones at column 0 with
        // rotation 6; only the first stopped unit is revived per call.
        if (screen < 8) {
            col = 15;
            rotation = 0;
        } else {
            col = 0;
            rotation = 6;
        }
        for (int i = 0; i < count; ++i) {
            GridMover unit = units[i];
            if (unit.state != 3) continue;
            TileMap.cellPosition(row, col, spawnPos);
            unit.spawn(i, 0, spawnPos, rotation);
            unit.setDelayAndCount(phase, 1);
            return;
        }
    }

    public static boolean selectUnit(int[] start, int[] end) {
        int found = -1;
        int bestDistance = -1;
        Trig.addVec(center, start, end);
        center[0] >>= 1;
        center[1] >>= 1;
        // Pick the overlapping unit nearest to the centre of the given box.
        for (int i = 0; i < count; ++i) {
            if (units[i].state == 3 || units[i].state == 4) continue;
            units[i].computeBounds(tmpA, tmpB);
            if (!GameState2.overlapsBounds(tmpA, tmpB, start, end)) continue;
            Trig.addVec(midpoint, tmpA, tmpB);
            midpoint[0] >>= 1;
            midpoint[1] >>= 1;
            int dx = midpoint[0] - center[0];
            int dy = midpoint[1] - center[1];
            int distance = dx * dx + dy * dy;
            if (bestDistance == -1 || distance < bestDistance) {
                found = i;
                bestDistance = distance;
            }
        }
        if (found == -1) return false;

        // A unit in rows 0 to 16 goes to state 4 when the level's table entry 18 is positive,
        // setting frame 0 on its tile; if no cell is found, its state stays unchanged. Otherwise
        // it goes to state 3.
        int row = units[found].tileRow;
        int col = units[found].tileCol;
        int originalState = units[found].state;
        if (row < 17) {
            if (GameState2.levelTileTable[GameState2.levelIndex][18] > 0) {
                int[] tile = TileMap.getCell(row, col);
                if (tile != null) {
                    GameObject.setFrame(tile, 0);
                    units[found].setState(4);
                }
            } else {
                units[found].setState(3);
            }
        } else {
            units[found].setState(3);
        }

        // The unit at the next index in state 1 or 2 becomes state 0, and the unit at the previous
        // index in state 1 becomes state 2.
        if (found < count - 1 && (units[found + 1].state == 1 || units[found + 1].state == 2)) {
            units[found + 1].setState(0);
        }
        if (found > 0 && units[found - 1].state == 1) {
            units[found - 1].setState(2);
        }
        units[found].updateBounds();
        // Hitting a unit that was in state 0 scores through addHit, and any other unit adds 10
        // points.
        if (originalState == 0) GameState.addHit(100, 0);
        else GameState.addScore(10);
        return true;
    }
}
