/*
 * Fills or clips a Graphics context to the full GameControl screen size.
 */
import javax.microedition.lcdui.Graphics;

public final class ScreenUtil {

    public static void fillScreen(Graphics graphics, int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, GameControl.screenWidth, GameControl.screenHeight);
    }

    public static void clipScreen(Graphics graphics) {
        graphics.setClip(0, 0, GameControl.screenWidth, GameControl.screenHeight);
    }
}
