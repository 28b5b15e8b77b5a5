/*
 * Receives device key, paint and command callbacks for the game screen and passes them to
 * GameControl. A key press is converted by MainMidlet.minisoyoKeyConvert and offered to
 * GameControl.handleKey; if that does not consume it, it becomes a bit mask that is both held and
 * pressed. Commands are queued instead of handled on the event thread, and run simply drives
 * GameControl.runLoop.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas
        implements Runnable, CommandListener
{

    public GameCanvas()
    {
        setFullScreenMode(true);
        setFullScreenMode(true);

    }

    public final void keyPressed(int keyCode)
    {
        keyCode = MainMidlet.minisoyoKeyConvert(keyCode);
        if(GameControl.handleKey(keyCode, true))
        {
            // A true result from handleKey consumes the key, so no mask is held or pressed for it.
            return;
        }
        int action = action(keyCode);
        GameControl.holdKey(action);
        GameControl.pressKey(action);
    }

    public final void keyReleased(int keyCode)
    {
        keyCode = MainMidlet.minisoyoKeyConvert(keyCode);
        // Releasing any key clears every held key, not only the one released.
        GameControl.clearHeldKeys();
    }

    // Maps a converted key code to the engine's key bit mask.
    private int action(int keyCode)
    {
        if(keyCode == GameControl.backKeyCode)
        {
            return 35651584;
        }
        // Number keys and the '#' (35) and '*' (42) codes are matched before any game-action
        // lookup; several digit masks also carry a direction bit, for example 262400 for key 2 is
        // 262144 plus the 256 that UP gives.
        switch(keyCode)
        {
        case 35:
            return 1024;

        case 42:
            return 512;

        case 48:
            return 1048576;

        case 49:
            return 524288;

        case 50:
            return 262400;

        case 51:
            return 131072;

        case 52:
            return 65600;

        case 53:
            return 32784;

        case 54:
            return 16416;

        case 55:
            return 8192;

        case 56:
            return 4224;

        case 57:
            return 2048;

        default:
            break;
        }
        int gameAction = 0;
        try
        {
            // Other codes, such as converted arrows, go through minisoyoGameAction: -1 becomes 1,
            // the UP action, giving 256, while the soft keys 21 and 22 give 0 and therefore no
            // mask, as does any exception.
            gameAction = MainMidlet.minisoyoGameAction(keyCode);
        }
        catch(Exception _ex)
        {
            return 0;
        }
        switch(gameAction)
        {
        case 2:
            return 64;

        case 5:
            return 32;

        case 6:
            return 128;

        case 1:
            return 256;

        case 8:
            return 16;

        case 9:
            return 8;

        case 10:
            return 4;

        case 11:
            return 2;

        case 12:
            return 1;
        }
        return 0;
    }

    public static void setPaused(boolean newPaused)
    {
        paused = newPaused;
    }

    public static void checkTimeout(long elapsed)
    {
        if(elapsed > GameControl.idleThreshold)
        {
            // An idle period longer than the threshold runs a full pause then resume cycle.
            GameControl.pauseGame();
            GameControl.resumeGame();
        }
    }

    public static void openUrl(MIDlet midlet, String url)
    {
        try
        {
            // A failed platform request is ignored and the MIDlet is destroyed either way.
            midlet.platformRequest(url);
        }
        catch(Exception _ex) { }
        midlet.notifyDestroyed();
    }

    public final void run()
    {
        GameControl.runLoop();
    }

    public final void paint(Graphics graphics)
    {
        try
        {
            // Exceptions are printed instead of propagating out of the paint callback.
            GameControl.paint(graphics);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        GameControl.queueCommand(command);
    }

    public static boolean paused = false;
}
