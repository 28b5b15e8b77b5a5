/*
 * Runs a falling object whose state is held in an int array. init places it above a column and
 * picks some empty rows of that column; update moves it down each frame and marks the picked tiles
 * as it passes them; onHit changes its speed or ends it. The slots used are 0 x, 1 y, 15 active,
 * 16 current speed, 17 speed after a hit, 18 target row, 19 hits, 20 row count, and 21 onward the
 * rows.
 */
import javax.microedition.lcdui.Graphics;

public final class Ship {
    public static int[] buffer = new int[2];

    public static int[] getBuffer() {
        // Zeroes the same shared array and returns it on each call.
        buffer[0] = 0;
        buffer[1] = 0;
        return buffer;
    }

    public static void reset(int[] header) {
        ActorState.reset(header);
        header[15] = 0;
        ActorState.setKind(header, 12);
    }

    public static void update(int[] header, int deltaMs) {
        if (header[15] == 0) return;
        ActorState.animate(header, deltaMs);
        ActorState.refreshBounds(header);
        move(header, deltaMs);
        // 202752 is 198 << 10, the bottom of 18 rows of 11 pixels; once past it, the ship is
        // switched off.
        if (header[1] - (header[2] >> 1) > 202752) {
            deactivate(header);
            return;
        }

        // Converts fixed point to a cell by dropping 10 bits and dividing by 11, so y 50000 gives
        // 48 px and row 4.
        int row = (header[1] >> 10) / 11;
        int col = (header[0] >> 10) / 11;
        for (int i = 0; i < header[20]; ++i) {
            if (header[21 + i] != row) continue;
            int[] tile = TileMap.cells[row][col];
            if (tile[0] == 0) {
                GameObject.setFrame(tile, 1);
            }
            break;
        }
    }

    public static void init(int[] header, int column, int speed, int hitSpeed, int max) {
        header[15] = 1;
        header[16] = speed;
        // Centre of the column: column * 11 px plus 5.5 px (5632). For example, column 2 gives
        // 28160. y starts half a tile above the top.
        int x = column * 11;
        x <<= 10;
        x += (5632);
        header[0] = x;
        header[1] = -(5632);
        // This is the row, from 0 to 16, at which isArrived turns true.
        header[18] = Util.nextBounded(17);
        header[19] = 0;
        header[17] = hitSpeed;
        // Collect the empty rows of this column, then shuffle them.
        int candidates = 0;
        for (int row = 0; row < 17; ++row) {
            int[] tile = TileMap.cells[row][column];
            if (tile[0] == 0) {
                header[21 + candidates++] = row;
            }
        }
        // The shuffle below covers all candidates, so the first max entries are a random choice of
        // the empty rows.
        header[20] = candidates < max ? candidates : max;
        for (int i = 0; i < candidates; ++i) {
            int swap = Util.nextBounded(candidates);
            int tmp = header[21 + i];
            header[21 + i] = header[21 + swap];
            header[21 + swap] = tmp;
        }
    }

    public static boolean isActive(int[] header) {
        return header[15] == 1;
    }

    public static boolean isArrived(int[] header) {
        int row = (header[1] >> 10) / 11;
        return row >= header[18];
    }

    public static void draw(int[] header, Graphics graphics) {
        if (header[15] == 0) return;
        ActorState.paint(header, graphics);
    }

    public static void deactivate(int[] header) {
        ActorState.refreshBounds(header);
        header[15] = 0;
    }

    public static void onHit(int[] header) {
        int hits = header[19];
        ++hits;
        header[19] = hits;
        // The first hit switches to the hit speed, and the second scores and ends the ship.
        if (hits == 2) {
            GameState.addHit(200, 3);
            Actor.tryStart(header, false);
            deactivate(header);
        } else {
            header[16] = header[17];
        }
    }

    public static void move(int[] header, int deltaMs) {
        if (header[15] == 0) return;
        // Speed is in fixed-point units per second, so 40960 over 25 ms moves 1024, one pixel.
        header[1] += header[16] * deltaMs / 1000;
    }

}
