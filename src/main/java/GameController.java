/*
 * Runs the top-level screen state machine: handleEvent receives paint, update and setup events,
 * update polls keys each tick and decides the next state, and changeState enters a state by
 * setting up the stateLayer and pauseLayer panels and the command bits passed to
 * GameControl.updateCommands. The current state lives in currentCanvas.order, while nextState
 * names where the back key leads, with 2000000000 meaning none. The event carrying the canvas must
 * come before the paint, update and layer events, which dereference currentCanvas, and the menu
 * strings must be loaded before state 3 is entered.
 */
import javax.microedition.lcdui.Graphics;

public final class GameController {
  public static Node currentCanvas;
  private static int state;
  private static String message;
  private static String titleText;
  private static String subtitle;
  // 2000000000 means no state to return to
  private static int nextState = 2000000000;
  private static String[] menuItems;
  public static int stateTicks = 0;
  public static long elapsedTime = 0L;

  /**
   * Only events with a null node are handled, and every event returns false; the -2000000007 event
   * and, while state 0 is current, the -2000000001 event go on to changeState.
   */
  public static boolean handleEvent(Node node, int event, int arg, Object payload) {
    if (node == null) {
      int next;
      switch (event) {
        case -2000000010:
          paint((Graphics) payload);
          return false;
        case -2000000009:
          update(arg);
          return false;
        case -2000000008:
          currentCanvas.removeChildren();
          return false;
        case -2000000007:
          currentCanvas.addChild(GameControl.stateLayer);
          currentCanvas.addChild(GameControl.pauseLayer);
          GameControl.pauseLayer.setActive(currentCanvas, false);
          GameControl.stateLayer.setActive(currentCanvas, false);
          next = 2000000001;
          break;
        case -2000000006:
          titleText = ResourceCache.getString(1629422763);
          subtitle = ResourceCache.getString(1629422762);
          menuItems = new String[] {
            ResourceCache.getString(1629422748),
            ResourceCache.getString(1629422741),
            ResourceCache.getString(1629422744),
            ResourceCache.getString(1629422745),
            ResourceCache.getString(1629422749)
          };
          return false;
        case -2000000005:
          ResourceCache.addPending(621741304);
          return false;
        case -2000000004:
          currentCanvas = (Node) payload;
          return false;
        case -2000000001:
          if (currentCanvas.order == 0) {
            next = 3;
            break;
          }
          return false;
        default:
          return false;
      }
      changeState(next);
    }
    return false;
  }

  public static int getState() {
    return state;
  }

  /**
   * Entering any state clears key input, restarts stateTicks and resets menuHeight to one font
   * line, so the countdown in update's state 0 begins again; bit 2 is added to the command bits
   * whenever a back target is set.
   */
  private static void changeState(int newState) {
    int commands = 0;
    ListPanel.needsRepaint = true;
    GameControl.resetKeys();
    GameControl.pendingKeys = 0;
    GameControl.menuHeight = GameControl.font.lineHeight;
    stateTicks = 0;
    switch (newState) {
      case 0:
        nextState = 3;
        commands = 2;
        GameControl.pauseLayer.setActive(currentCanvas, false);
        GameControl.stateLayer.setActive(currentCanvas, false);
        break;
      case 1:
        nextState = 2000000000;
        GameState2.releaseLevelAssets();
        if (GameState2.gameMode == 1) {
          GameState2.releaseSounds();
        }
        // The field state holds the score copied in update, so the message shows it after the
        // subtitle.
        ListPanel.showMessage(GameControl.stateLayer, subtitle + " : " + state,
            GameControl.font, titleText, null);
        commands = 1;
        break;
      case 3:
        nextState = 0;
        TileMap.markAllDirty();
        commands = 1;
        ListPanel.showList(GameControl.stateLayer, menuItems, null, GameControl.font,
            ResourceCache.getString(1629422752), null);
        GameControl.pauseLayer.setActive(currentCanvas, false);
        GameControl.stateLayer.setActive(currentCanvas, true);
        break;
      case 4:
        nextState = 3;
        MenuScreen.applyState(GameControl.pauseLayer, 0);
        GameControl.pauseLayer.setActive(currentCanvas, true);
        GameControl.stateLayer.setActive(currentCanvas, false);
        break;
      case 5:
        nextState = 3;
        MenuScreen.applyState(GameControl.pauseLayer, 1);
        GameControl.pauseLayer.setActive(currentCanvas, true);
        GameControl.stateLayer.setActive(currentCanvas, false);
        commands = 16;
        break;
      case 6:
      case 8: {
        nextState = 3;
        String text = ResourceCache.getString(newState == 8 ? 1629422754 : 1629422753);
        ListPanel.showList(MenuScreen.currentMenu, MenuScreen.optionLabels, null, GameControl.font,
            text, null);
        // Setting pauseLayer.order to 2 makes update for states 6 and 8 wait until it becomes -2
        // or -1 rather than act on a value left from an earlier visit.
        GameControl.pauseLayer.order = 2;
        GameControl.pauseLayer.setActive(currentCanvas, true);
        GameControl.stateLayer.setActive(currentCanvas, false);
        commands = 1;
        break;
      }
      case 9: {
        nextState = 2000000000;
        GameControl.resetKeys();
        GameControl.pendingKeys = 0;
        // Hint and heading string ids are looked up by GameState.screenId in two resource tables.
        int[] hints = ResourceCache.getIntArray(621741301);
        int[] headings = ResourceCache.getIntArray(621741302);
        String text = ResourceCache.getString(hints[GameState.screenId]) + "\n\n"
            + ResourceCache.getString(1629422801);
        String heading = ResourceCache.getString(headings[GameState.screenId]);
        ListPanel.showMessage(GameControl.stateLayer, text, GameControl.font, heading, null);
        break;
      }
      case 10:
        nextState = 2000000000;
        GameState2.releaseLevelAssets();
        if (GameState2.gameMode == 1) {
          GameState2.releaseSounds();
        }
        ListPanel.showMessage(GameControl.stateLayer, GameControl.demoText, GameControl.font,
            ResourceCache.getString(0), null);
        commands = 9;
        break;
      case 2000000001:
        nextState = 2000000000;
        GameControl.pauseLayer.setActive(currentCanvas, false);
        GameControl.stateLayer.setActive(currentCanvas, false);
        break;
      default:
        break;
    }
    if (nextState != 2000000000) {
      commands |= 2;
    }
    GameControl.updateCommands(commands);
    currentCanvas.order = newState;
  }

  private static void update(int elapsed) {
    // The back key takes priority over each state's own handling; leaving state 5 this way saves
    // settings first.
    if (nextState != 2000000000 && GameControl.consumeKey(2097152)) {
      if (currentCanvas.order == 5) {
        GameControl.saveSettings();
      }
      changeState(nextState);
      return;
    }
    int next;
    switch (currentCanvas.order) {
      case 0: {
        // A Time-Limit demo ends in state 10 once elapsedTime reaches the limit; the time only
        // accumulates in demo mode.
        if (GameControl.demoMode) {
          if (GameControl.demoType.equals("Time-Limit") && elapsedTime >= GameControl.demoTimeLimit) {
            changeState(10);
            return;
          }
          elapsedTime += (long) elapsed;
        }
        // Tick time is capped at 300. While menuHeight is positive it loses one unit per 100
        // accumulated ticks, at most one per call: with 250 elapsed, stateTicks goes from 0 to
        // 250, drops to 150 and menuHeight falls by one.
        int step = Math.min(300, elapsed);
        if (GameControl.menuHeight > 0) {
          stateTicks += step;
          if (stateTicks > 100) {
            stateTicks -= 100;
            GameControl.menuHeight--;
            TileMap.markBottomDirty();
          }
        }
        if (GameState2.gameMode == 1 && GameControl.consumeKey(524288) && GameState.screenId != 8) {
          changeState(9);
          return;
        }
        GameState2.updateFrame(step);
        // When the level reports its transition, the score is kept in state before moving to state
        // 1.
        if (GameState2.isTransitionReady()) {
          state = GameState.getScore();
          next = 1;
          break;
        }
        return;
      }
      case 1: {
        // The select key is consumed before the test so that both keys are cleared even when the
        // left key alone satisfies the short-circuit check.
        boolean select = GameControl.consumeKey(16);
        if (!GameControl.consumeKey(GameControl.LEFT_KEY) && !select) return;
        // A qualifying score goes to state 2, otherwise to -2000000000, which changeState has no
        // case for.
        next = HighScores.qualifies(state) ? 2 : -2000000000;
        break;
      }
      case 2:
        message = "";
        next = -1;
        break;
      case 3: {
        boolean select = GameControl.consumeKey(16);
        if (!GameControl.consumeKey(GameControl.LEFT_KEY) && !select) return;
        String choice = ListPanel.getSelectedLabel(GameControl.stateLayer);
        // The chosen label is compared with the five menu strings, mapping them in order to states
        // 0, 8, 4, 5 and 6; an unmatched label falls back to 0.
        int target = 0;
        if (choice.equals(ResourceCache.getString(1629422748))) {
          target = 0;
        } else if (choice.equals(ResourceCache.getString(1629422741))) {
          target = 8;
        } else if (choice.equals(ResourceCache.getString(1629422744))) {
          target = 4;
        } else if (choice.equals(ResourceCache.getString(1629422745))) {
          target = 5;
        } else if (choice.equals(ResourceCache.getString(1629422749))) {
          target = 6;
        }
        changeState(target);
        GameControl.clearHeldKeys();
        return;
      }
      case 6: {
        int target;
        // -2 releases level assets, plus sounds in mode 1, and leaves with -2000000000; -1 returns
        // to nextState; any other value keeps waiting.
        switch (GameControl.pauseLayer.order) {
          case -2:
            GameState2.releaseLevelAssets();
            if (GameState2.gameMode == 1) {
              GameState2.releaseSounds();
            }
            target = -2000000000;
            break;
          case -1:
            target = nextState;
            break;
          default:
            return;
        }
        changeState(target);
        return;
      }
      case 8:
        switch (GameControl.pauseLayer.order) {
          case -2:
            // Here -2 goes to state 2000000001, which reinitialises the game on its next update.
            changeState(2000000001);
            return;
          case -1:
            changeState(nextState);
            return;
          default:
            return;
        }
      case 9: {
        boolean select = GameControl.consumeKey(16);
        // The hint stays up while GameControl keys 256 or 128 are held, even if a confirm key was
        // consumed.
        if (!GameControl.consumeKey(GameControl.LEFT_KEY) && !select
            || GameControl.isKeyDown(256) || GameControl.isKeyDown(128)) return;
        GameControl.resetKeys();
        GameControl.pendingKeys = 0;
        // Leaving the hint redraws the whole map before play resumes in state 0.
        TileMap.markAllDirty();
        next = 0;
        break;
      }
      case 10: {
        boolean select = GameControl.consumeKey(16);
        // The back key ends this state with -2000000000, while key 4194304 or select opens demoUrl
        // and stays here.
        if (GameControl.consumeKey(2097152)) {
          next = -2000000000;
          break;
        }
        if (!GameControl.consumeKey(4194304) && !select) return;
        GameCanvas.openUrl(GameControl.midlet, GameControl.demoUrl);
        return;
      }
      case 2000000001:
        // The game and level 0 are set up on the first update after entry, and the demo clock
        // restarts so the limit counts from here before state 0 begins.
        GameState2.initGame();
        GameState2.startLevel(0, GameState2.gameMode);
        if (GameControl.demoMode) {
          elapsedTime = 0L;
        }
        next = 0;
        break;
      default:
        return;
    }
    changeState(next);
  }

  private static void paint(Graphics graphics) {
    switch (currentCanvas.order) {
      case 0:
        GameState2.render(graphics);
        return;
      case 2000000001: {
        // Subtraction binds before the shift, so for width 240 and a string 100 pixels wide the
        // text starts at x = (240 - 100) >> 1 = 70.
        ScreenUtil.fillScreen(graphics, 0);
        String text = ResourceCache.getString(1629422734);
        GameControl.font.drawStringAt(graphics, text,
            GameControl.screenWidth - GameControl.font.stringWidth(text) >> 1,
            GameControl.screenHeight >> 1, 0, 0, GameControl.screenWidth, GameControl.screenHeight);
        break;
      }
      default:
        break;
    }
  }

}
