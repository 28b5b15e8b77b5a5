/*
 * Runs the MIDlet's start work on its own thread, holding the class lock so overlapping starts
 * take turns: initCanvas runs on the first run in the process only, resume on every run.
 * currentScreen returns what GameControl.display shows.
 */
import javax.microedition.lcdui.Displayable;

/**
 * Brings the MIDlet up from startApp off the system thread: the first start builds the canvas,
 * and every start then puts the game's screen back and resumes it.
 */
public final class Launcher extends Thread {
    private static boolean initialized;
    private final MainMidlet midlet;

    public Launcher(MainMidlet midlet) {
        this.midlet = midlet;
    }

    public void run() {
        synchronized (Launcher.class) {
            if (!initialized) {
                midlet.initCanvas();
                initialized = true;
            }
            midlet.resume();
        }
    }

    public static Displayable currentScreen() {
        return GameControl.display.getCurrent();
    }
}
