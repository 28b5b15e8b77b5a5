/**
 * Routes events that have no sender to scene and resource actions chosen by event code, and runs a
 * small state machine whose current state is kept in currentScene.order. The event -2000000004
 * stores its data as currentScene and is the only case that returns true; the other scene cases
 * dereference currentScene, so that event must come first. Attaching the pause and state layers
 * enters state 2000000001, from which the next -2000000009 event moves to state 2, where the pause
 * layer is active and the state layer is not. In state 2, a pause layer order of -2 moves to
 * -2000000000, while -1 or consuming key 2097152 moves to -1; changeState sets commands (3 for
 * state 2, else 1) before storing the state.
 */
public final class MessageHandler {
   private static Node currentScene;

   public static boolean dispatch(Node sender, int event, int param, Object data) {
      boolean result = false;
      if (sender == null) {
         switch (event) {
            case -2000000009:
               handleState();
               break;
            case -2000000008:
               currentScene.removeChildren();
               break;
            case -2000000007:
               currentScene.addChild(GameControl.pauseLayer);
               currentScene.addChild(GameControl.stateLayer);
               changeState(2000000001);
               break;
            case -2000000006:
               ResourceCache.getString(1629422740);
               break;
            case -2000000005:
               ResourceCache.addPending(621741305);
               break;
            case -2000000004:
               currentScene = (Node)data;
               result = true;
         }
      }

      return result;
   }

   private static void changeState(int state) {
      ListPanel.needsRepaint = true;
      int commands = 1;
      switch (state) {
         case 2:
            MenuScreen.applyState(GameControl.pauseLayer, 2);
            GameControl.pauseLayer.setActive(currentScene, true);
            GameControl.stateLayer.setActive(currentScene, false);
            commands = 3;
      }

      GameControl.updateCommands(commands);
      currentScene.order = state;
   }

   private static void handleState() {
      int state = currentScene.order;
      switch (state) {
         case 2:
            switch (GameControl.pauseLayer.order) {
               case -2:
                  state = -2000000000;
                  changeState(state);
                  return;
               case -1:
                  state = -1;
                  changeState(state);
                  return;
               default:
                  if (GameControl.consumeKey(2097152)) {
                     state = -1;
                     changeState(state);
                     return;
                  }
                  return;
            }
         case 2000000001:
            GameControl.pauseLayer.setActive(currentScene, false);
            state = 2;
            changeState(state);
            break;
         default:
      }

   }
}
