import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An 18 × 16 grid of 11 px cells. World coordinates are maze-relative pixels × 1024, so the maze
 * spans 180224 × 202752; origin[0] offsets it on screen.
 */
public final class TileMap {

    /** 3-D tile grid: [row][col][property_index]. Rows 0-17, cols 0-15, 12 props per tile. */
    public static int[][][] cells = new int[18][16][12];
    public static boolean   dirty = true;

    /** Packed RGB background colour used when background is null. */
    public static int bgColor;
    public static Sprite background = null;
    /** Maze origin offsets: [0] = top-left offset, [1] = maze extent. */
    public static int[][] origin = new int[2][2];
    /** Background colours per level as RGB triples. */
    private static final byte[] BG_COLORS = {
        0, 0, 0,
        0, 45, 0,
        0, 0, 0,
        0, 45, 0,
        0, 0, 0,
        0, 45, 0,
    };
    /**
     * Shuffle order for the 272 cells of rows 0–16.
     */
    public static short[] shuffle = new short[272];
    /** Scratch coordinate pair for tile position calculations. */
    public static int[]  tmpPos = new int[2];
    /** Count of tiles that are currently revealed (non-zero type). */
    public static int revealed = 0;

    public TileMap() {
    }

    /**
     * out may be the same array as a or b, since each component is read before it is written.
     */
    public static int[] addVectors(int[] out, int[] a, int[] b) {
        out[0] = a[0] + b[0];
        out[1] = a[1] + b[1];
        return out;
    }

    /**
     * Components must be 0–255 for the sum to equal a packed 0xRRGGBB value.
     */
    public static final int rgb(int r, int g, int b) {
        return (r << 16) + (g << 8) + b;
    }

    /**
     * Loads a level's background, assigns per-tile frame and alt-frame sprites,
     * optionally scatters {@code pct * 272 / 1024} revealed tiles,
     * and initialises every tile's state.
     *
     * @param levelId     level index into the background colour table
     * @param seed        RNG seed for the random shuffle
     * @param pct         fraction of the 272 shuffled tiles that start revealed (0–1024, divided by 1024)
     * @param setupTiles  true to reset all tile states and re-place revealed tiles
     */
    public static void setup(int levelId, int seed, int pct, boolean setupTiles) {
        // BG_COLORS holds six triples, so levelId must be 0–5.
        int colorIdx = levelId * 3;
        bgColor = rgb(BG_COLORS[colorIdx] & 0xFF, BG_COLORS[colorIdx + 1] & 0xFF, BG_COLORS[colorIdx + 2] & 0xFF);
        background = GameState2.tileSprites[23];
        // The placeholder is created once and refilled with the current colour on each setup
        // without a background.
        if (GameObject.placeholderImage == null) {
            GameObject.placeholderImage = Image.createImage(11, 11);
        }
        if (background == null) {
            Graphics g;
            (g = GameObject.placeholderImage.getGraphics()).setColor(bgColor);
            g.fillRect(0, 0, 11, 11);
        }

        // Types 1–4 only. Type i uses tileSprites[i - 1], with alternate tileSprites[13 + i].
        for (int i = 1; i < 5; i++) {
            GameObject.frames[i] = GameState2.tileSprites[i - 1];
            GameObject.frameCounts[i] = GameState2.levelTileTable[GameState2.levelIndex][i - 1];
            GameObject.altFrames[i] = GameState2.tileSprites[13 + i];
            GameObject.altFrameCounts[i] = GameState2.levelTileTable[GameState2.levelIndex][13 + i];
        }

        if (setupTiles) {
            int count = 272;
            // pct 512 reveals 512 × 272 >> 10 = 136 tiles; pct 1024 reveals all 272.
            int revealCount = pct * count >> 10;

            for (int i = 0; i < count; i++) {
                shuffle[i] = (short) i;
            }
            Util.setSeed(seed);
            revealed = 0;

            for (int i = 0; i < count; i++) {
                int j;
                // Swaps each position with a random index in 0–271.
                if ((j = Util.nextBounded(count)) != i) {
                    short t = shuffle[j];
                    shuffle[j] = shuffle[i];
                    shuffle[i] = t;
                }
            }

            // The last 16 cells (row 17) are not shuffled
            for (int i = 0; i < count + 16; i++) {
                // Indices 272–287 are row 17, placed unshuffled. For pct up to 1024, revealCount
                // never exceeds 272, so these cells start hidden.
                int idx = i < count ? shuffle[i] : i;
                int ri = idx / 16;
                int ci = idx % 16;
                int frame;
                if ((frame = i < revealCount ? 1 : 0) == 1) {
                    revealed++;
                }
                // The screen position includes the origin; initObject's world position does not.
                tmpPos[0] = origin[0][0] + ci * 11;
                tmpPos[1] = origin[0][1] + ri * 11;
                GameObject.initObject(cells[ri][ci], frame, tmpPos, ri, ci);
            }
        }
    }

    /**
     * Redraws the tile grid. When the dirty flag is set (full repaint
     * requested), clears the draw region to the background first.
     * Always iterates all 18×16 cells and calls {@link GameObject#drawObject} on dirty cells.
     *
     * @param g the graphics context
     */
    public static void draw(Graphics g) {
        boolean redraw = dirty;
        dirty = false;
        if (redraw) {
            g.setColor(bgColor);
            g.setClip(0, 0, GameControl.screenWidth, GameControl.screenHeight);
            if (background == null) {
                g.fillRect(0, 0, GameControl.screenWidth, GameControl.screenHeight);
            } else {
                int w;
                if ((w = background.width) < GameControl.screenWidth) {
                    for (int i = 0; i < GameControl.screenWidth; i += w) {
                        background.draw(g, i, 0);
                    }
                } else {
                    background.draw(g, 0, 0);
                }
            }
        }

        // Iterate all cells, drawing dirty ones
        for (int ri = 0; ri < 18; ri++) {
            for (int ci = 0; ci < 16; ci++) {
                int[] cell;
                if ((cell = cells[ri][ci])[1] == 1) {
                    // After a full clear the background is already fresh, so cells skip erasing;
                    // otherwise each cell erases its own 11 × 11 area first. Only cells with flag
                    // [1] set are drawn, even on a full redraw.
                    GameObject.drawObject(cell, g, !redraw);
                }
            }
        }
    }

    /**
     * Marks every cell and the full-screen background as dirty (forces a full
     * redraw on the next frame).
     */
    public static void markAllDirty() {
        dirty = true;
        for (int i = 0; i < 18; i++) {
            for (int j = 0; j < 16; j++) {
                cells[i][j][1] = 1;
            }
        }
    }

    /**
     * Marks the two bottom rows (rows 16 and 17) of the tile grid as dirty.
     */
    public static void markBottomDirty() {
        for (int j = 0; j < 16; j++) {
            cells[17][j][1] = 1;
            cells[16][j][1] = 1;
        }
    }

    /**
     * Returns the fraction of revealed tiles as a 10-bit fixed-point value
     * (0–1024), used to drive the level-progress indicator.
     *
     * @return revealed × 1024 / 272
     */
    public static int progress() {
        // revealed 136 gives 136 × 1024 / 272 = 512.
        return (revealed << 10) / 272;
    }

    /**
     * Marks all tiles intersecting the rectangle [{@code min} → {@code max}]
     * (in 10-bit fixed-point coordinates) as dirty. Coordinates are
     * clamped to the maze area before conversion to tile indices.
     *
     * @param min top-left corner {@code [x, y]}
     * @param max bottom-right corner {@code [x, y]}
     */
    public static void markRect(int[] min, int[] max) {
        int left = min[0];
        int top = min[1];
        int right = max[0];
        int bottom = max[1];
        // Rectangles starting past the maze or ending before it are ignored. Partly outside ones
        // are clamped to 0–180224 across and 0–202752 down.
        if (left < 0) {
            left = 0;
        } else if (left >= 180224) {
            return;
        }
        if (right < 0) {
            return;
        } else if (right > 180224) {
            right = 180224;
        }
        if (top < 0) {
            top = 0;
        } else if (top >= 202752) {
            return;
        }
        if (bottom < 0) {
            return;
        } else if (bottom > 202752) {
            bottom = 202752;
        }
        int col1 = (left >> 10) / 11;
        // Right and bottom are exclusive: right 11264 gives (11263 >> 10) / 11 = 0, so only column
        // 0 is marked.
        int col2 = ((right - 1) >> 10) / 11;
        int row1 = (top >> 10) / 11;
        for (int row2 = ((bottom - 1) >> 10) / 11, i = row1; i <= row2; i++) {
            for (int j = col1; j <= col2; j++) {
                cells[i][j][1] = 1;
            }
        }
    }

    /**
     * Returns the fixed-point world coordinates of the center of cell (row, col).
     * For rows inside the grid the tile's stored position is used; otherwise
     * the position is computed directly from {@code row} and {@code col}.
     *
     * @param row  tile row
     * @param col  tile column
     * @param out  output [x, y] array (10-bit fixed-point)
     */
    public static void cellPosition(int row, int col, int[] out) {
        // Rows off the grid are computed directly. For in-grid rows, col must be 0–15 or the
        // lookup throws.
        if (row < 0 || row > 17) {
            // 5632 is half a tile, so the result is the cell centre.
            out[0] = col * 11264 + 5632;
            out[1] = row * 11264 + 5632;
        } else {
            int[] cell = cells[row][col];
            out[0] = cell[7] + 5632;
            out[1] = cell[8] + 5632;
        }
    }

    /**
     * Returns the cell state array at (row, col), or {@code null} if out of range.
     *
     * @param row tile row
     * @param col tile column
     * @return the 12-element cell state array, or {@code null}
     */
    public static int[] getCell(int row, int col) {
        if (row >= 0 && col >= 0 && row <= 17 && col <= 15) {
            return cells[row][col];
        }
        return null;
    }
}
