/*
 * Serves as the MIDlet entry point and as a Runnable for background game work. startApp hands
 * control to a Launcher, initCanvas builds the canvas through GameControl.initialize, and
 * restoreScreen puts that canvas or a pending screen back on the display before resuming the game.
 * It also keeps a persisted lives count and translates between device key codes, MIDP game actions
 * and the game's own key codes.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet implements Runnable
{
    private static GameCanvas canvas;
    
    public MainMidlet() 
    {
        super();
    }
    
    public final void destroyApp(boolean arg0) 
    {
        
    }

    public final void pauseApp() 
    {
        // Suspending the MIDlet pauses the game.
        GameControl.pauseGame();
    }
    public static int lives = 0;
    public static int maxLives;
    // Lives are only limited when maxLives is positive; the remaining count is kept in record store 2.
    public static boolean hasLives()
    {
        if (maxLives <= 0)
            return true;
        if (PageStorage.hasRecords(2))
            lives = PageStorage.loadRecord(2, 1)[0];
        else
            lives = maxLives;
        return lives > 0;
    }
    public static void loseLife()
    {
        if (maxLives <= 0)
            return;
        // This decrements the in-memory count, so hasLives should have loaded it first; the result
        // is saved as a single byte.
        lives--;
        PageStorage.saveRecord(2, 1, new byte[] { (byte)lives });
    }
	
    public final void startApp() 
    {
        new Launcher(this).start();
    }

    public static void restoreScreen()
    {
        if (Launcher.currentScreen() == null)
            GameControl.display.setCurrent(canvas);
        else if (pendingScreen != null && Launcher.currentScreen() != pendingScreen)
            GameControl.display.setCurrent(pendingScreen);
        GameControl.resumeGame();
    }

    private static Displayable pendingScreen;

    public final void run()
    {
        // idleWait is incremented before and decremented after the work, so it counts runs still
        // in progress.
        GameControl.idleWait++;
        switch (GameControl.connectState)
        {
            case 0:
                // State 0 releases resources, flushes pending cache work and waits 300 ms before
                // signalling that the game is hidden.
                GameControl.releaseResources();
                ResourceCache.flushPending();
                Util.sleep(300L);
                GameControl.notifyHidden();
                break;
            case 2:
                // State 2 switches scene using the two nodes in eventArgs, so both must be set
                // before this runs; other states do nothing.
                GameControl.switchScene((Node)GameControl.eventArgs[0], (Node)GameControl.eventArgs[1], false);
                break;
            default:
                break;
        }
        GameControl.idleWait--;
    }

    public void initCanvas()
    {
        canvas = GameControl.initialize(this);
    }

    public void resume()
    {
        restoreScreen();
    }

    // Maps device soft and arrow key codes to the game's own key codes.
    public static int minisoyoKeyConvert(int keyCode)
    {
        // -1 to -4 become the MIDP UP, DOWN, LEFT and RIGHT values 1, 6, 2, 5, and -5 becomes 20,
        // which minisoyoGameAction treats as FIRE.
        if(keyCode == -6)
            return 21;
        if(keyCode == -7)
            return 22;
        if(keyCode == -5)
            return 20;
        if(keyCode == -1)
            return 1;
        if(keyCode == -2)
            return 6;
        if(keyCode == -3)
            return 2;
        if(keyCode == -4)
            return 5;
        return keyCode;
    }

    public static int minisoyoGameAction(int keyCode)
    {
        // Codes 21 and 22 give no action; arrow codes and digits 2, 4, 6, 8 give directions, 20
        // and 5 give FIRE, and 7, 9, '*', '#' give GAME_A to GAME_D.
        if(keyCode == 21)
            return 0;
        if(keyCode == 22)
            return 0;
        if(keyCode == 20 || keyCode == 53)
            return 8;
        if(keyCode == 1 || keyCode == 50)
            return 1;
        if(keyCode == 6 || keyCode == 56)
            return 6;
        if(keyCode == 2 || keyCode == 52)
            return 2;
        if(keyCode == 5 || keyCode == 54)
            return 5;
        if(keyCode == 35)
            return 12;
        if(keyCode == 42)
            return 11;
        if(keyCode == 57)
            return 10;
        if(keyCode == 55)
            return 9;
        else
            return 0;
    }

    public static int minisoyoKeyCode(int gameAction)
    {
        // This reverses minisoyoGameAction, returning arrow codes for directions, 20 for FIRE and
        // key character codes for GAME_A to GAME_D; unknown actions give 0.
        if(gameAction == 1)
            return 1;
        if(gameAction == 6)
            return 6;
        if(gameAction == 2)
            return 2;
        if(gameAction == 5)
            return 5;
        if(gameAction == 8)
            return 20;
        if(gameAction == 9)
            return 55;
        if(gameAction == 10)
            return 57;
        if(gameAction == 11)
            return 42;
        if(gameAction == 12)
            return 35;
        else
            return 0;
    }
}
