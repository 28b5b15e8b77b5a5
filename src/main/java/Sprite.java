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
     * Shares the base image and draws only the w by h area at (x, y) of it.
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
        // drawImage cannot crop or transform, so regions and transformed sprites use drawRegion. A
        // whole sprite keeps region origin 0, 0.
        if (isRegion || transform != 0) {
            g.drawRegion(image, regionX, regionY, width, height, transform, x + offsetX, y + offsetY, anchor);
        } else {
            g.drawImage(image, x + offsetX, y + offsetY, anchor);
        }
    }

    public final void drawRegion(Graphics g, int sx, int sy, int w, int h, int x, int y, int anchor) {
        g.drawRegion(image, sx, sy, w, h, transform, x + offsetX, y + offsetY, anchor);
    }
}
