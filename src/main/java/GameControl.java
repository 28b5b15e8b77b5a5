import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameControl {
    public static GameCanvas canvas;
    public static int connectState;
    public static boolean paused;
    public static Display display;
    public static int screenWidth;
    public static int screenHeight;
    public static BitmapFont font = new BitmapFont(Font.getDefaultFont(), 16777215, 0);
    public static MIDlet midlet;
    public static String labelSelect;
    public static String labelConfirm;
    public static String labelBack;
    public static String labelLeftSoft;
    public static String labelRightSoft;
    public static String labelExit;
    public static int[] resourceIds;

    public static Node stateLayer;
    public static Node pauseLayer;
    private static Node[] scenes;
    public static Thread gameThread;
    public static Thread runningThread;
    private static boolean repaintPending = false;
    public static int sceneIndex = -1;
    public static Object[] eventArgs;
    public static boolean demoMode = false;
    public static String demoType;
    public static String demoUrl;
    public static String demoText;
    public static String demoConfirm;
    public static String demoUpgrade;
    public static int demoTimeLimit;
    public static String wapMenu;
    public static String wapUrl;
    public static String wapText;
    public static String wapConfirm;
    public static boolean cheatsEnabled = false;
    public static boolean noVibration = false;
    public static boolean useDoubleBuffer = false;
    public static Image backBuffer = null;
    public static long lastTickTime;
    public static int idleThreshold = 0;
    public static int idleWait = 0;
    public static String version;
    public static int canvasVariance;
    public static int frameCount;
    public static int pressedKeys;
    public static int pendingKeys;
    private static Command leftCommand;
    private static Command rightCommand;
    private static int leftPriority;
    private static int rightPriority;
    public static int menuHeight = 0;
    public static int loadingFrame;
    private static boolean busy;
    private static String exitUrl = null;
    static final int LEFT_KEY = 4194304;
    public static int backKeyCode;

    public static GameCanvas initialize(MIDlet app) {
        canvas = new GameCanvas();
        stateLayer = new Node(4);
        pauseLayer = new Node(5);
        sceneIndex = -2;
        midlet = app;
        paused = false;
        display = Display.getDisplay(app);

        readAppProperties();
        screenWidth = 176;
        screenHeight = 208 + canvasVariance;

        loadStrings();
        computeCommandPriorities();
        PageStorage.openStores(3);
        loadSettings();
        scenes = new Node[]{new Node(0), new Node(1), new Node(2), new Node(3)};

        if(useDoubleBuffer) {
            backBuffer = Image.createImage(screenWidth, screenHeight);
        }
        changeScene(0);
        startTimer();

        return canvas;
    }

    private static void startTimer() {
        lastTickTime = System.currentTimeMillis();
        gameThread = new Thread(canvas);
        gameThread.start();
    }

    private static boolean parseFlag(String value) {
        return value != null && value.toLowerCase().equals("true")?true:false;
    }

    private static void readAppProperties() {
        String value = null;
        version = Util.getAppProperty(midlet, "MIDlet-Version");
        value = Util.getAppProperty(midlet, "Glu-Softkey-Reverse");
        GameCanvas.setPaused(parseFlag(value));
        demoType = Util.getAppProperty(midlet, "Glu-Demo-Type");
        demoUrl = Util.getAppProperty(midlet, "Glu-Demo-URL");
        demoText = Util.getAppProperty(midlet, "Glu-Demo-Text");
        demoConfirm = Util.getAppProperty(midlet, "Glu-Demo-Confirm");
        demoUpgrade = Util.getAppProperty(midlet, "Glu-Demo-Upgrade");
        if(demoType != null) {
            if(demoType.equals("Time-Limit")) {
                demoMode = true;
                value = Util.getAppProperty(midlet, "Glu-Demo-Time-Limit");
                if(value != null) {
                    demoTimeLimit = Integer.parseInt(value);
                } else {
                    demoTimeLimit = 30000;
                }
            } else if(demoType.equals("Activation-Count")) {
                demoMode = true;
                value = Util.getAppProperty(midlet, "Glu-Demo-Activation-Count");
                if(value != null) {
                    int count = Integer.parseInt(value);
                    MainMidlet.maxLives = count;
                } else {
                    MainMidlet.maxLives = 2;
                }
            }
        }

        value = Util.getAppProperty(midlet, "Glu-Canvas-Variance");
        if(value != null) {
            canvasVariance = Integer.parseInt(value);
        } else {
            canvasVariance = 23;
        }

        wapMenu = Util.getAppProperty(midlet, "Glu-Wap-Menu");
        wapUrl = Util.getAppProperty(midlet, "Glu-Wap-URL");
        wapText = Util.getAppProperty(midlet, "Glu-Wap-Text");
        wapConfirm = Util.getAppProperty(midlet, "Glu-Wap-Confirm");
        cheatsEnabled = parseFlag(Util.getAppProperty(midlet, "Glu-Cheats-Enable"));
        noVibration = parseFlag(Util.getAppProperty(midlet, "Glu-No-Vibration"));
        parseFlag(Util.getAppProperty(midlet, "Glu-No-Settings"));
        useDoubleBuffer = parseFlag(Util.getAppProperty(midlet, "Glu-Use-Double-Buffer"));
        value = Util.getAppProperty(midlet, "Glu-Idle-Threshold");
        if(value != null) {
            idleThreshold = Integer.parseInt(value);
        }

        Util.getAppProperty(midlet, "Glu-Sound-Type");
        value = Util.getAppProperty(midlet, "Glu-Back-Key-Code");
        backKeyCode = value != null?Integer.parseInt(value):-8;
        value = Util.getAppProperty(midlet, "Glu-Locale");
        setLocale(value);
        value = Util.getAppProperty(midlet, "Glu-Game");
        if(value == null) {
            return;
        }

        Integer.parseInt(value);
    }

    private static void loadStrings() {
        ResourceCache.addPending(621741303);
        ResourceCache.flushPending();
        labelSelect = ResourceCache.getString(1629422729);
        labelConfirm = ResourceCache.getString(1629422728);
        labelBack = ResourceCache.getString(1629422730);
        labelLeftSoft = ResourceCache.getString(1629422732);
        labelRightSoft = ResourceCache.getString(1629422731);
        labelExit = ResourceCache.getString(1629422733);
        resourceIds = ResourceCache.getIntArray(621741297);
        GameFlow.title = ResourceCache.getString(1629422735);
        ResourceCache.releasePending();
    }

    private static void computeCommandPriorities() {
        if(GameCanvas.paused) {
            leftPriority = 2;
            rightPriority = 1;
        } else {
            leftPriority = 1;
            rightPriority = 2;
        }

    }

    private static void loadSettings() {
        boolean loaded = false;
        if(PageStorage.hasRecords(0)) {
            try {
                byte[] data = PageStorage.loadRecord(0, 1);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                SoundPlayer.vibrationEnabled = in.readBoolean();
                int value = in.readInt();
                GameState2.difficulty = value;
                value = in.readInt();
                GameState2.levelIndex = value;
                value = in.readInt();
                GameState2.gameMode = value;
                HighScores.load(in);
                in.close();
                loaded = true;
            } catch (IOException e) {
                PageStorage.resetStore(0);
                throw new RuntimeException("I/O Exception reading Data Store");
            }
        }

        if(!loaded) {
            SoundPlayer.vibrationEnabled = false;

            HighScores.clear();
        }

    }

    public static void saveSettings() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(512);
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeBoolean(SoundPlayer.vibrationEnabled);
            out.writeInt(GameState2.difficulty);
            out.writeInt(GameState2.levelIndex);
            out.writeInt(GameState2.gameMode);
            HighScores.save(out);
            int padding = 512 - buffer.size();

            // pad the record to a fixed size
            while(padding-- > 0) {
                buffer.write(0);
            }

            PageStorage.saveRecord(0, 1, buffer.toByteArray());
        } catch (IOException e) {
            throw new RuntimeException("Could not save settings");
        }
    }

    private static void setLocale(String locale) {
        if(locale == null) {
            locale = " ";
        }

        if(!locale.equals("multi")) {
            // zero-separated list of supported locales; unknown ones fall back to the first
            String locales = "en\0";
            int start = 0;
            int end = 0;

            int index;
            for(index = 0; (end = locales.indexOf(0, start)) != -1 && !locales.substring(start, end).equals(locale); start = end + 1) {
                ++index;
            }

            if(end == -1) {
                index = 0;
            }

            ResourceCache.setDefaultBank(PackedIntReader.readInt("\u0800\u000e", index));
            PackedIntReader.readInt("\u0000\u0001", index);
        }

    }

    public static void runLoop() {
        Thread current = Thread.currentThread();

        long elapsed;
        while(runningThread != null) {
            Util.sleep(50L);
            if(gameThread != current) {
                return;
            }
        }

        runningThread = current;

        while(gameThread == runningThread) {
            try {
                long now = System.currentTimeMillis();
                elapsed = now - lastTickTime;
                lastTickTime = now;

                //idle timeout check
                if(idleThreshold > 0) {
                    GameCanvas.checkTimeout(elapsed);
                }

                //do updates
                if(!paused && !busy) {
                    dispatchEvent(null, null, -2000000009, (int)elapsed, null);
                    int nextScene = scenes[sceneIndex].order;

                    if(nextScene < 0) {
                        changeScene(nextScene);
                    }
                } else {
                    Util.sleep(50L);
                }

                //repaint
                ((Canvas)canvas).repaint();
                repaintPending = true;
                ((Canvas)canvas).serviceRepaints();

                //sleep between frames
                long delay = 10L;
                if(idleWait == 0) {
                    long remaining = 0L - (System.currentTimeMillis() - now);
                    remaining = Math.max(remaining, 15L);
                    delay = remaining;
                }

                if(delay > 0L) {
                    Util.sleep(delay);
                }
            } catch (Exception e) {
                ConsoleLog.addMessage("Ex in Control.run() (trace=\"" + ConsoleLog.lastMessage + "\"): " + e.toString(), true);
                gameThread = null;
                e.printStackTrace();
            }
        }

        runningThread = null;
    }

    public static synchronized boolean dispatchEvent(Node source, Node target, int event, int param, Object data) {
        boolean handled = false;
        if(event == -2000000007) {
            updateCommands(0);
        }

        if(sceneIndex >= 0) {
            handled = scenes[sceneIndex].dispatch(source, target, event, param, data);
        }

        return handled;
    }

    private static void changeScene(int result) {
        int nextScene = -1;
        menuHeight = font.lineHeight;
        switch(sceneIndex) {
        case -2:
            nextScene = 0;
            break;
        case 0:
            nextScene = 1;
            break;
        case 1:
            if(result == -1) {
                resetKeys();
                pendingKeys = 0;
                SoundPlayer.stop();
                SoundPlayer.release(184550623);
                SoundPlayer.release(184550624);
                nextScene = 2;
            } else if(result == -2) {
                exitUrl = wapUrl;
                nextScene = -3;
            } else {
                nextScene = 3;
            }
            break;
        case 2:
            switch(result) {
            case -2000000000:
                nextScene = 1;
                break;
            case -1:
                HighScores.addScore(GameController.getState());
                HighScores.difficulty = GameState2.gameMode * 3 + GameState2.difficulty;
                saveSettings();
                StateMachine.setMode(1);
                nextScene = 1;
                break;
            default:
                break;
            }
            break;
        case 3:
            if(result == -1) {
                exitUrl = null;
                nextScene = 1;
            } else {
                nextScene = -3;
            }
            break;
        default:
            break;
        }

        // -3 quits the application
        if(nextScene == -3) {
            gameThread = null;
            exitApp();
            return;
        }

        if(nextScene != -1) {
            dispatchEvent(null, null, -2000000008, 0, null);
            System.gc();
            sceneIndex = nextScene;
            resetKeys();
            pendingKeys = 0;
            switchScene(null, null, false);
        }

    }

    public static void switchScene(Node source, Node target, boolean async) {
        if(async) {
            setLoading(true);
            Object[] args = new Object[]{source, target};
            startWorker(2, args);
        } else {
            dispatchEvent(source, target, -2000000005, 0, null);
            ResourceCache.flushPending();
            dispatchEvent(source, target, -2000000006, 0, null);
            ResourceCache.releasePending();
            dispatchEvent(source, target, -2000000007, 0, null);
            setLoading(false);
        }

    }

    public static void releaseResources() {
        StateMachine.dispatch(null, -2000000005, 0, null);
        ResourceCache.addPending(1107297531);
        ResourceCache.addPending(1124074746);

        for(int index = 0; index < resourceIds.length; ++index) {
            ResourceCache.addPending(resourceIds[index]);
        }

        resourceIds = null;
    }

    public static void notifyHidden() {
        StateMachine.dispatch(null, -2000000006, 0, null);
    }

    private static void exitApp() {
        if(exitUrl != null) {
            GameCanvas.openUrl(midlet, exitUrl);
        } else {
            midlet.notifyDestroyed();
        }

    }

    public static boolean handleKey(int keyCode, boolean fire) {
        Command command = null;
        switch(keyCode) {
        case -22:
        case 22:
            if(GameCanvas.paused) {
                command = leftCommand;
            } else {
                command = rightCommand;
            }
            break;
        case -21:
        case 21:
            if(GameCanvas.paused) {
                command = rightCommand;
            } else {
                command = leftCommand;
            }
            break;
        default:
            return false;
        }

        if(fire) {
            if(command != null) {
                if(!" ".equals(command.getLabel())) {
                    queueCommand(command);
                }
            }
        }

        return true;
    }

    public static void paint(Graphics g) {
        if(repaintPending) {
            Graphics target = g;
            if(backBuffer != null) {
                target = backBuffer.getGraphics();
            }

            if(!paused) {
                if(busy) {
                    String message;
                    switch(connectState) {
                        case 1:
                            message = "Connecting";
                            break;
                        case 2:
                            message = ResourceCache.getString(1629422734);
                            break;
                        default:
                            message = "Processing";
                            break;
                    }

                    String text = message;
                    int x = (screenWidth - 100) / 2;
                    int y = (screenHeight - 30) / 2;
                    if(loadingFrame == 0) {
                        target.setColor(0);
                        target.fillRoundRect(x, y, 100, 30, 5, 5);
                        target.setColor(15906560);
                        target.drawRoundRect(x, y, 100, 30, 5, 5);
                        target.drawRoundRect(x + 1, y + 1, 98, 28, 5, 5);
                        ++loadingFrame;
                    }

                    target.setColor(Util.nextBounded(16777215));
                    target.drawString(text, x + (100 - Font.getDefaultFont().stringWidth(text)) / 2, y + (30 - Font.getDefaultFont().getHeight()) / 2, 0);
                } else {
                    dispatchEvent(null, null, -2000000010, 0, target);
                    if(menuHeight > 0) {
                        setClipToScreen(target);
                        drawSoftkeys(target, font.lineHeight - menuHeight);
                    }
                }
            }

            ConsoleLog.draw(target);
            if(backBuffer != null) {
                g.drawImage(backBuffer, 0, 0, 0);
            }

            repaintPending = false;
        }
    }

    public static void requestRepaint() {
        repaintPending = true;
        ((Canvas)canvas).repaint();
        ((Canvas)canvas).serviceRepaints();
    }

    private static void setClipToScreen(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void setLoading(boolean loading) {
        busy = loading;
        loadingFrame = 0;
    }

    public static void pauseGame() {
        if(!paused) {
            dispatchEvent(null, null, -2000000001, 0, null);
            ResourceCache.setLoadingPaused(true);
            clearHeldKeys();
            gameThread = null;
            paused = true;
        }
    }

    public static void resumeGame() {
        ListPanel.needsRepaint = true;
        if(paused) {
            paused = false;
            startTimer();
            ResourceCache.setLoadingPaused(false);
            dispatchEvent(null, null, -2000000002, 0, null);
        }
    }

    public static boolean isKeyPressed(int mask) {
        return (pressedKeys & mask) == mask;
    }

    public static boolean isKeyHeld(int mask) {
        return (pendingKeys & mask) == mask;
    }

    public static boolean isKeyDown(int mask) {
        return (pressedKeys & mask) == mask;
    }

    public static boolean consumeKey(int mask) {
        boolean down = false;
        down = isKeyDown(mask);
        if(down) {
            pressedKeys &= ~mask;
        }

        return down;
    }

    public static void pressKey(int mask) {
        pressedKeys |= mask;
    }

    public static void resetKeys() {
        pressedKeys = 0;
        GameState2.clearInputFlags();
    }

    public static void holdKey(int mask) {
        if(mask != LEFT_KEY && mask != 2097152) {
            pendingKeys |= mask;
        }
    }

    public static void clearHeldKeys() {
        pendingKeys = 0;
    }

    public static void queueCommand(Command command) {
        if(command != null) {
            int priority = 0;
            priority = command.getPriority();
            int key = 0;
            if(priority == leftPriority) {
                key = LEFT_KEY;
            } else {
                if(priority != rightPriority) {
                    return;
                }

                key = 2097152;
            }

            pressKey(key);
        }
    }

    private static void drawSoftkeys(Graphics g, int offset) {
        BitmapFont textFont = font;
        int lineHeight = textFont.lineHeight;
        Command command = null;
        if(GameCanvas.paused) {
            command = rightCommand;
        } else {
            command = leftCommand;
        }

        if(command != null) {
            if(!" ".equals(command.getLabel())) {
                String label = command.getLabel();
                g.setColor(0);
                g.fillRect(0, screenHeight - lineHeight + offset, font.stringWidth(label) + 2, lineHeight);
                g.setColor(16777215);
                textFont.drawString(g, label, 0, screenHeight + offset, Graphics.BOTTOM | Graphics.LEFT);
            }
        }

        if(GameCanvas.paused) {
            command = leftCommand;
        } else {
            command = rightCommand;
        }

        if(command != null) {
            if(!" ".equals(command.getLabel())) {
                String label = command.getLabel();
                g.setColor(0);
                int width = textFont.stringWidth(label) + 2;
                g.fillRect(screenWidth - width, screenHeight - lineHeight + offset, screenWidth, lineHeight);
                g.setColor(16777215);
                textFont.drawString(g, label, screenWidth, screenHeight + offset, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }

    }

    public static void updateCommands(int flags) {
        String leftLabel = " ";
        String rightLabel = " ";
        boolean replaceLeft = true;
        boolean replaceRight = true;
        switch(flags & 21) {
        case 1:
            leftLabel = labelSelect;
            break;
        case 4:
            leftLabel = labelConfirm;
            break;
        case 16:
            leftLabel = labelBack;
        }

        switch(flags & 10) {
        case 2:
            rightLabel = labelLeftSoft;
            break;
        case 8:
            rightLabel = labelRightSoft;
        }

        if(leftCommand != null) {
            if(leftLabel.equals(leftCommand.getLabel())) {
                replaceLeft = false;
            }
        }

        if(rightCommand != null) {
            if(rightLabel.equals(rightCommand.getLabel())) {
                replaceRight = false;
            }
        }

        if(replaceLeft) {
            leftCommand = new Command(leftLabel, 1, leftPriority);
        }

        if(replaceRight) {
            rightCommand = new Command(rightLabel, 1, rightPriority);
        }

    }

    public static Thread startWorker(int state, Object[] args) {
        connectState = state;
        eventArgs = args;
        Thread worker = new Thread((Runnable)midlet);
        worker.start();
        return worker;
    }
}
