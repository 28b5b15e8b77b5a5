/*
 * Runs the game's intro as a state machine: a sound on/off menu, a logo that slides in while
 * bouncing, a step-by-step reveal of the logo, a loading screen that waits on a worker thread, and
 * then a series of full-screen images shown as ListPanel gauges. handleEvent sends each event code
 * to painting, the per-tick update, resource loading, teardown or screen attachment. update reads
 * keys and timers for the state held in currentScreen.order, then calls enterState, which sets up
 * layers, timers and layout for the next state and records it. The attach branch has to run first,
 * because every other path reads currentScreen. The load branch has to run before state 2, because
 * backdrop is read there.
 */
import javax.microedition.lcdui.Graphics;

// Splash screen flow
public final class GameFlow {
    /**
     * Fill colour that ListPanel paints behind the gauge image when frameIndex is 1.
     */
    public static final int accentColor = TileMap.rgb(4, 2, 108);

    private static final String[] LANG_NAMES = {
        "ENGLISH", "FRANÇAIS", "DEUTSCH", "ITALIANO", "ESPAÑOL", "PORTUGUÊS"
    };
    private static final String[] LANG_CODES = {
        "en", "fr", "de", "it", "es", "pt"
    };

    /**
     * Logo sprite loaded by the resource-load branch; it is the source of frames and the anchor
     * for the loading-screen layout.
     */
    public static Sprite backdrop;
    public static String title;
    /**
     * Sprite drawn at cursorX/offsetY in states 2–4, and whose size sets the bars in state 5.
     */
    public static Sprite currentSprite;
    /**
     * Index into sprites of the image the gauge is showing; ListPanel also reads it to choose the
     * gauge background.
     */
    public static int frameIndex;
    private static String loadingText;

    /**
     * Time or frame counter whose meaning depends on the state: milliseconds in states 2 and 5,
     * and the frames index in state 3.
     */
    private static int elapsed;
    /**
     * Half of screen width plus logo width, so the slide ends with the logo centred.
     */
    private static int slideDistance;
    /**
     * A third of the vertical space left around the logo; used as the logo's top and as the bounce
     * height.
     */
    private static int spacing;
    /**
     * Three views of the logo, stepped through in state 3.
     */
    private static Sprite[] frames;
    private static int backdropY;
    private static int cursorX;
    /**
     * Worker started in state 6; state 6 stays put until this thread has finished.
     */
    private static Thread loader;
    /**
     * Resource ids of the image sequence, kept so teardown can evict each cached entry.
     */
    private static int[] spriteIds;
    private static int backdropX;
    private static int offsetY;
    private static Node currentScreen;
    /**
     * Image sprites loaded after the worker ends, in the same order as spriteIds.
     */
    private static Sprite[] sprites;

    /**
     * Returns true only for the attach branch. Every other code returns false, even when it was
     * acted on.
     */
    public static boolean handleEvent(Node screen, int eventCode, int delta, Object payload) {
        int value = eventCode;
        boolean handled = false;

        if (screen != null) {
            return handled;
        }

        switch (value) {
            case -2000000010:
                paintScene((Graphics) payload);
                break;
            case -2000000009:
                update(delta);
                break;
            case -2000000008:
                // Teardown frees sprites[i] and evicts spriteIds[i] together, so both arrays must
                // have been filled by state 6 first.
                for (int i = 0; i < sprites.length; i++) {
                    sprites[i] = null;
                    ResourceCache.evict(spriteIds[i]);
                }

                sprites = null;
                currentScreen.removeChildren();
                backdrop = null;
                System.gc();
                break;
            case -2000000007:
                // Restart path: the image index is reset and the order is set to 2000000001.
                // enterState has no case for that value, so only the order changes, and the next
                // update moves on to state 1.
                frameIndex = 0;
                enterState(2000000001);
                break;
            case -2000000006:
                backdrop = SpriteLoader.loadSprite(33555678);
                loadingText = ResourceCache.getString(1629422734);
                break;
            case -2000000004:
                // Attach: stores the screen node that carries the state number and adds both
                // layers to it.
                currentScreen = (Node) payload;
                currentScreen.addChild(GameControl.pauseLayer);
                currentScreen.addChild(GameControl.stateLayer);
                handled = true;
                break;
            default:
                return handled;
        }

        return handled;
    }

    /**
     * Prepares the given state, then stores it in currentScreen.order, which update and paintScene
     * switch on. Values with no case here only set the order.
     */
    private static void enterState(int stateIndex) {
        int lineHeight;

        // Forces ListPanel to redraw on its next paint, since the visible content changes with the
        // state.
        ListPanel.needsRepaint = true;
        switch (stateIndex) {
            case 1:
                ListPanel.showList(MenuScreen.currentMenu, MenuScreen.optionLabels, null, GameControl.font, title, null);

                // The pause layer becomes the active list, and the state layer is hidden until the
                // sound choice is made.
                GameControl.pauseLayer.order = 2;
                GameControl.pauseLayer.setActive(currentScreen, true);
                GameControl.stateLayer.setActive(currentScreen, false);
                GameControl.updateCommands(1);
                break;
            case 2:
                lineHeight = backdrop.height;
                frames = new Sprite[3];
                // Views of the logo with widths 60 and 79 at full height, then the whole sprite,
                // so state 3 reveals it in three steps.
                frames[0] = new Sprite(backdrop, 0, 0, 60, lineHeight);
                frames[1] = new Sprite(backdrop, 0, 0, 79, lineHeight);
                frames[2] = backdrop;
                elapsed = 0;
                // + binds tighter than >>, so this is (screenWidth + width) / 2; e.g. (240 + 100)
                // >> 1 = 170.
                slideDistance = GameControl.screenWidth + backdrop.width >> 1;
                // E.g. screen height 320 and logo height 80 give (320 - 80) / 3 = 80, so the logo
                // top sits at y 80.
                spacing = (GameControl.screenHeight - lineHeight) / 3;
                // Centres the logo horizontally; e.g. (240 - 100) / 2 = 70.
                backdropX = (GameControl.screenWidth - backdrop.width) / 2;
                backdropY = spacing;
                SoundPlayer.play(184550623, 1);
                break;
            case 3:
                elapsed = 0;
                cursorX = backdropX;
                offsetY = backdropY;
                // The timer repeats every 250 ms, and each expiry shows the next view in state 3.
                CountdownTimers.startRepeating(1, 250);
                break;
            case 4:
                currentSprite = backdrop;
                // Shows the full logo for 800 ms before loading starts.
                CountdownTimers.start(1, 800);
                break;
            case 5:
                GameControl.stateLayer.setActive(currentScreen, false);
                CountdownTimers.start(1, 1000);
                break;
            case 6:
                // Puts the progress bar below the logo and the loading text line, then starts the
                // worker that state 6 polls.
                ListPanel.showProgress(GameControl.stateLayer);
                GameControl.updateCommands(0);
                GameControl.stateLayer.layout(
                    GameControl.screenWidth / 2,
                    backdropY + backdrop.height + GameControl.font.lineHeight + 15,
                    backdrop.width,
                    10,
                    16
                );
                loader = GameControl.startWorker(0, null);
                break;
            case 7:
                // Shows sprites[frameIndex] as a gauge centred on screen. ListPanel sets the state
                // layer's order to -2000000000 when its timer runs out or a key is pressed, and
                // state 7 in update waits for that.
                ListPanel.showGauge(GameControl.stateLayer, sprites[frameIndex], 3000);
                GameControl.stateLayer.layout(
                    GameControl.screenWidth / 2,
                    GameControl.screenHeight / 2,
                    0,
                    0,
                    240
                );
                break;
        }
        currentScreen.order = stateIndex;
    }

    /**
     * Runs once per tick. Each case either returns to stay in its state or sets nextState, which
     * is handed to enterState at the end.
     */
    private static void update(int delta) {
        int nextState;
        // Only LEFT_KEY counts as accepting. Key 0x200000 is consumed and dropped, so it cannot
        // linger into later states.
        boolean accepted = GameControl.consumeKey(GameControl.LEFT_KEY);
        GameControl.consumeKey(0x200000);
        boolean anyKey = GameControl.pressedKeys != 0;
        // The return value is unused; this call switches ListPanel's active panel to the state
        // layer.
        ListPanel.getSelectedIndex(GameControl.stateLayer);
        int pauseNext = GameControl.stateLayer.order;

        switch (currentScreen.order) {
            case 1:
                nextState = GameControl.pauseLayer.order;
                // Leaves the menu on an accepting key or on a negative order reported by the pause
                // layer.
                if (accepted || nextState < 0) {
                    int selected = ListPanel.getSelectedIndex(MenuScreen.currentMenu);
                    // Sound is turned on when row 1 is accepted, or when the pause layer reports
                    // -2. Turning sound on also turns vibration off.
                    boolean soundOn = accepted && selected == 1 || nextState == -2;
                    SoundPlayer.setSoundEnabled(soundOn);

                    if (soundOn) {
                        SoundPlayer.setVibrationEnabled(false);
                    }

                    GameControl.pauseLayer.setActive(currentScreen, false);
                    GameControl.stateLayer.setActive(currentScreen, true);
                    GameState2.flushQueuedSounds();
                    GameControl.resetKeys();
                    nextState = 2;
                } else {
                    return;
                }
                break;
            case 2:
                GameControl.updateCommands(0);
                // Each step is capped at 200 ms, so one long stall cannot jump the slide to its
                // end.
                elapsed += Math.min(delta, 200);
                // In states 2–4, any key skips straight to the loading state 6.
                if (anyKey) {
                    GameControl.pressedKeys = 0;
                    nextState = 6;
                } else if (elapsed < 1500) {
                    // progress runs from -250 to 249 every 500 ms. progress² / 62500 is 1 at the
                    // ends and 0 in the middle, so the logo drops from spacing to 0 and back. E.g.
                    // elapsed 125 gives progress -125, so offsetY = spacing / 4.
                    int progress = (elapsed % 500) - 250;
                    offsetY = (spacing * (progress * progress)) / 62500;
                    // x moves linearly from screenWidth at 0 ms to screenWidth - slideDistance at
                    // 1500 ms. E.g. 240 - 170 = 70, which equals backdropX.
                    cursorX = GameControl.screenWidth - slideDistance
                            + (slideDistance * (1500 - elapsed)) / 1500;
                    currentSprite = frames[0];
                    return;
                } else {
                    nextState = 3;
                }
                break;
            case 3:
                if (anyKey) {
                    GameControl.pressedKeys = 0;
                    nextState = 6;
                } else {
                    // elapsed advances one step per 250 ms timer expiry, showing frames[0], [1]
                    // and [2] in turn, then state 4.
                    if (CountdownTimers.tick(1, delta)) {
                        elapsed++;
                    }

                    if (elapsed < frames.length) {
                        currentSprite = frames[elapsed];
                        return;
                    }

                    nextState = 4;
                }
                break;
            case 4:
                if (anyKey) {
                    GameControl.pressedKeys = 0;
                    nextState = 6;
                } else if (CountdownTimers.tick(1, delta)) {
                    nextState = 6;
                } else {
                    return;
                }
                break;
            case 5:
                if (anyKey || CountdownTimers.tick(1, delta)) {
                    GameControl.pressedKeys = 0;
                    nextState = 7;
                } else {
                    elapsed += delta;
                    return;
                }
                break;
            case 6:
                // Stays here while no worker exists or the worker is still running.
                if (loader == null || loader.isAlive()) {
                    return;
                }

                SoundPlayer.stop();
                GameState2.pulse(184550624);
                // The id list is queued and flushed before it is read, then each image sprite is
                // loaded in id order.
                ResourceCache.addPending(621741275);
                ResourceCache.flushPending();
                spriteIds = ResourceCache.getIntArray(621741275);
                sprites = new Sprite[spriteIds.length];
                for (int i = 0; i < spriteIds.length; i++) {
                    sprites[i] = SpriteLoader.loadSprite(spriteIds[i]);
                }
                nextState = 7;
                break;
            case 7:
                // Waits until the gauge has marked the state layer finished.
                if (pauseNext != -2000000000) {
                    return;
                }
                frameIndex++;
                // After the last image the state becomes -2000000000. No case exists for it here
                // or in enterState, so updates stop doing anything.
                nextState = frameIndex >= spriteIds.length ? -2000000000 : 7;
                break;
            case 2000000001:
                if (GameControl.demoType != null) {
                    MainMidlet.hasLives();
                }
                nextState = 1;
                break;
            default:
                return;
        }

        enterState(nextState);
    }

    /**
     * White is set first but is only drawn with in state 6; state 5 switches to colour 0 before
     * its bars.
     */
    private static void paintScene(Graphics g) {
        int top = 0;
        g.setColor(0xffffff);

        switch (currentScreen.order) {
            case 2:
            case 3:
            case 4:
                ScreenUtil.fillScreen(g, 0);
                if (currentSprite != null) {
                    currentSprite.draw(g, cursorX, offsetY);
                    ScreenUtil.clipScreen(g);
                }
                break;
            case 5:
                ScreenUtil.fillScreen(g, 0);
                g.setColor(0);
                backdrop.drawAnchored(g, backdropX, backdropY, 0);
                // Bar thickness grows with elapsed: 4·elapsed·height / 10000, then / 3 + 1. E.g.
                // elapsed 500 and height 80 give 16, then 6 lines per band.
                top = 4 * elapsed * currentSprite.height / 1000 / 10;
                top = top / 3 + 1;

                // Ten bands, each a tenth of the sprite's height tall, starting at offsetY and
                // drawn over the logo.
                for (int i = 0; i < 10; i++) {
                    int barWidth = currentSprite.width;
                    int barY = offsetY + (currentSprite.height * i) / 10;
                    for (int k = 0; k < top; k++) {
                        g.drawLine(cursorX, barY + k, cursorX + barWidth, barY + k);
                    }
                }
                break;
            case 6:
                ScreenUtil.fillScreen(g, 0);
                backdrop.drawAnchored(g, backdropX, backdropY, 0);
                // The loading text is centred 5 px below the logo, above the progress bar placed
                // in state 6.
                GameControl.font.drawString(g,
                                            loadingText,
                                            GameControl.screenWidth / 2,
                                            backdropY + backdrop.height + 5,
                                            Graphics.HCENTER | Graphics.TOP);
                break;
        }
    }
}
