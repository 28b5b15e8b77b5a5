/*
 * Wraps an Image, or a rectangle of another Sprite's Image, and draws it shifted by
 * offsetX/offsetY with an optional transform. The static methods work on int-array headers: start
 * and stop toggle index 16, and setKind loads kind, frame count and fixed-point size from the
 * GameState2 bonus tables. draw paints the current frame of that bonus strip, centred on the
 * header position.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

    private Image image;
    private boolean isRegion = false;
    public int regionX, regionY;
    public int width, height;
    public int offsetX, offsetY;
    private int transform = 0;

    public Sprite(byte[] data) {
        this.image = Image.createImage(data, 0, data.length);
        width = image.getWidth();
        height = image.getHeight();
        isRegion = false;
    }

    /**
     * A region shares the base's Image reference; offsets and transform start at 0.
     */
    public Sprite(Sprite base, int x, int y, int w, int h) {
        width = w; height = h;
        image = base.image;
        regionX = x; regionY = y;
        isRegion = true;
    }

    public final void draw(Graphics g, int x, int y) {
        drawAnchored(g, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawAnchored(Graphics g, int x, int y, int anchor) {
        // An untransformed full image uses drawImage; regions or a transform need drawRegion from
        // the region's origin.
        if (isRegion || transform != 0) {
            g.drawRegion(image, regionX, regionY, width, height, transform, x + offsetX, y + offsetY, anchor);
        } else {
            g.drawImage(image, x + offsetX, y + offsetY, anchor);
        }
    }

    /**
     * The source rectangle is taken in whole-image coordinates; regionX and regionY are not added.
     */
    public final void drawRegion(Graphics g, int sx, int sy, int w, int h, int x, int y, int anchor) {
        g.drawRegion(image, sx, sy, w, h, transform, x + offsetX, y + offsetY, anchor);
    }

    public static void draw(int[] header, Graphics graphics) {
        // Kind 21 and stopped headers are never drawn. A frame count of 1 draws the whole image;
        // otherwise row header[4] of a strip is drawn, e.g. frame 3 at height 20 starts at y 60.
        if (header[10] == 21) return;
        if (header[16] == 0) return;
        Sprite sprite = GameState2.bonusSprites[header[10]];
        short width = GameState2.bonusWidths[header[10]];
        short height = GameState2.bonusHeights[header[10]];
        int px = (header[0] >> 10) - (width >> 1) + TileMap.origin[0][0];
        int py = (header[1] >> 10) - (height >> 1) + TileMap.origin[0][1];
        if (header[11] == 1) {
            sprite.draw(graphics, px, py);
        } else {
            sprite.drawRegion(graphics, 0, height * header[4], width, height,
                    px, py, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static void setKind(int[] header, int kind) {
        header[10] = kind;
        header[11] = GameState2.bonusTileTable[kind];
        header[2] = GameState2.bonusWidths[kind] << 10;
        header[3] = GameState2.bonusHeights[kind] << 10;
    }

    public static void start(int[] header, int[] start, int kind) {
        header[16] = 1;
        header[15] = kind;
        header[0] = start[0];
        header[1] = start[1];
    }

    /**
     * Only a running header stops, so bounds refresh just once.
     */
    public static void stop(int[] header) {
        if (header[16] == 0) return;
        header[16] = 0;
        ActorState.refreshBounds(header);
    }

    /**
     * Unlike stop, this always clears the flag and resets through ActorState instead of refreshing
     * bounds.
     */
    public static void pause(int[] header) {
        header[16] = 0;
        ActorState.reset(header);
    }

    public static boolean isRunning(int[] header) {
        return header[16] == 1;
    }


    /**
     * Types 2, 6 and any other unlisted value map to 21, the kind draw skips.
     */
    public static int mapKind(int type) {
        switch (type) {
            case 0: return 8;
            case 1: return 9;
            case 3: return 13;
            case 4: return 14;
            case 5: return 15;
            case 7: return 19;
        }
        return 21;
    }
}
