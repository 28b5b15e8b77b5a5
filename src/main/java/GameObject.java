import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static helpers over a cell's int descriptor. [0] frame (0 hidden), [1] dirty, [2] row, [3]
 * column, [4]/[5] screen pixels, [6] alternate-set flag, [7]/[8] maze-relative top-left in 10-bit
 * fixed point, [9] done, [10] animation row.
 */
public final class GameObject {

    // --- Static fields ---
    /** Primary sprites of each object type (up to 5 types). */
    public static Sprite[] frames = new Sprite[5];
    /** Alternate sprites of each object type (up to 5 types). */
    public static Sprite[] altFrames = new Sprite[5];

    /**
     * Vertical frame counts per type. Index 0 stays unused because frame 0 draws nothing.
     */
    public static byte[] frameCounts = new byte[5];
    public static byte[] altFrameCounts = new byte[5];

    /** Shared 'placeholder' image drawn when the tile background is null. */
    public static Image  placeholderImage;

    // --- Constructors ---
    public GameObject() {
    }

    // --- Public methods ---

    /**
     * Sets the object's done flag from {@code flag} and marks it dirty.
     *
     * @param data object descriptor array
     * @param flag {@code true} to mark as done
     */
    public static void setDone(int[] data, boolean flag) {
        data[9] = flag ? 1 : 0;
        data[1]  = 1;
    }

    /**
     * Returns {@code true} if the object's done flag is set.
     *
     * @param data object descriptor array
     * @return {@code true} if done
     */
    public static boolean isDone(int[] data) {
        if (data[9] == 1) return true;
        return false;
    }

    /**
     * Initialises an object descriptor: sets the animation frame, screen position,
     * row/column, marks it dirty, and computes its top-left world coordinates
     * in 10-bit fixed-point.
     *
     * @param data     object descriptor array
     * @param frame    animation frame (0 = hidden/revealed background)
     * @param pos      pixel position array {@code [x, y]}
     * @param row      tile row
     * @param col      tile column
     */
    public static void initObject(int[] data, int frame, int[] pos,
                                   int row, int col) {
        data[0]  = frame;
        data[4]  = pos[0];
        data[5]  = pos[1];
        data[2]   = row;
        data[3]   = col;
        data[1]  = 1;
        data[6] = 0;
        // Maze-relative, with the origin excluded: column 3 gives 3 × 11 × 1024 = 33792.
        data[7] = col * 11 << 10;
        data[8] = row * 11 << 10;
    }

    /**
     * Draws the object and clears its dirty flag. When {@code clearBackground} is
     * {@code true}, the tile's background pattern (or placeholder) is drawn first
     * to erase the previous frame before drawing the new object sprite.
     *
     * @param data            object descriptor array
     * @param g               the graphics context
     * @param clearBackground whether to erase the area before drawing
     */
    public static void drawObject(int[] data, Graphics g, boolean clearBackground) {
        // Cleared before drawing, so a cell draws once per dirty mark.
        data[1] = 0;
        int px = data[4];
        int py = data[5];

        if (clearBackground) {
            if (TileMap.background == null) {
                g.drawImage(placeholderImage, px, py, Graphics.TOP | Graphics.LEFT);
            } else {
                // The clip confines the background to this 11 × 11 cell and stays set after the
                // call.
                g.setClip(px, py, 11, 11);
                int bw = TileMap.background.width;
                if (bw < GameControl.screenWidth) {
                    // Starts at the tile-aligned x at or left of px. Width 40 and px 55 give one
                    // copy at 40, covering 55–65.
                    for (int tx = px / bw * bw; tx < px + 11; tx += bw) {
                        TileMap.background.draw(g, tx, 0);
                    }
                } else {
                    TileMap.background.draw(g, 0, 0);
                }
            }
        }

        // Hidden (frame 0) or done objects draw no sprite, only the erased background.
        if (data[0] != 0 && data[9] == 0) {
            byte count = 0;
            Sprite[] sprites;
            if (data[6] == 1) {
                count = altFrameCounts[data[0]];
                sprites = altFrames;
            } else {
                count = frameCounts[data[0]];
                sprites = frames;
            }
            Sprite frame = sprites[data[0]];
            if (count > 1) {
                // Splits the sheet height into count equal frames. data[10] selects the row, so it
                // must be below count.
                int fw = frame.height / count;
                frame.drawRegion(g, 0, fw * data[10], frame.width, fw, px, py, Graphics.TOP | Graphics.LEFT);
            } else {
                frame.drawAnchored(g, px, py, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Changes the object's animation frame index. When switching from hidden
     * (frame 0) to a visible frame, increments the tile's revealed count;
     * when hiding it again (frame 0), decrements it and clears the alternate
     * frame flag. Any change marks the object dirty.
     *
     * @param data  object descriptor array
     * @param frame new animation frame (0 = hidden)
     */
    public static void setFrame(int[] data, int frame) {
        if (data[0] != frame) {
            // revealed rises when a cell leaves frame 0 and drops when it returns, keeping
            // TileMap.progress in step.
            if (data[0] == 0 && frame != 0) {
                TileMap.revealed++;
            }
            data[0] = frame;
            if (frame == 0) {
                TileMap.revealed--;
                data[6] = 0;
            }
            data[1]  = 1;
        }
    }

    /**
     * Switches to or from the alternate frame set. Only marks dirty when the
     * state actually changes.
     *
     * @param data object descriptor array
     * @param flag {@code true} to use the alternate sprite frames
     */
    public static void setAltFrames(int[] data, boolean flag) {
        int intFlag = flag ? 1 : 0;
        // The early return keeps the cell clean when the set does not change.
        if (data[6] == intFlag) return;
        data[1] = 1;
        data[6] = intFlag;
    }

    /**
     * Populates {@code outMin} and {@code outMax} with the object's
     * world bounding box (top-left corner to top-left + tile size,
     * both scaled in 10-bit fixed-point).
     *
     * @param data object descriptor array
     * @param outMin output minimum corner array
     * @param outMax output maximum corner array
     */
    public static void getBounds(int[] data, int[] outMin, int[] outMax) {
        int wx = data[7];
        int wy = data[8];
        outMin[0] = wx;
        outMin[1] = wy;
        // 11264 is one 11 px tile in fixed point.
        outMax[0] = wx + 11264;
        outMax[1] = wy + 11264;
    }
}
