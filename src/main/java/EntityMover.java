/*
 * Moves and draws one entity stored as an int array; update takes the elapsed time d in
 * milliseconds. startMoving arms a 10000 ms countdown in e[19]. While it runs, input flags steer
 * the entity along one of four axes at speed e[17], clamped to the play area and tested for
 * overlap. When the countdown ends, or the screen is not 0, the entity glides back to the vehicle
 * over 500 ms, and stop then re-enables vehicle input.
 */
import javax.microedition.lcdui.Graphics;

public final class EntityMover {
    public static void update(int[] e, int d) {
        // Slot 16 at zero marks the entity inactive, so update and render both do nothing.
        if (e[16] == 0) {
            return;
        }
        ActorState.animate(e, d);
        if (e[19] > 0) {
            e[19] = e[19] - d;
            // Any screen other than 0 ends the countdown early, and the current position is saved
            // in slots 21 and 22 as the start of the glide.
            if ((e[19] <= 0) || (GameState.screenId != 0)) {
                e[19] = 0;
                e[20] = 500;
                e[21] = e[0];
                e[22] = e[1];
                return;
            }
        } else if (e[20] > 0) {
            // Glide from the saved position back to the vehicle over 500 ms
            e[20] = e[20] - d;
            if (e[20] <= 0) {
                e[20] = 0;
                ActorState.refreshBounds(e);
                stop(e);
                return;
            }
            ActorState.refreshBounds(e);
            // This is a linear blend that reaches the vehicle as e[20] hits 0: with e[21] at 1000,
            // vehicle x at 0 and 250 ms left, x becomes 0 + 1000*250/500 = 500.
            e[0] = Vehicle.state[0] + (((e[21] - Vehicle.state[0]) * e[20]) / 500);
            e[1] = Vehicle.state[1] + (((e[22] - Vehicle.state[1]) * e[20]) / 500);
            ActorState.refreshBounds(e);
            return;
        }
        int direction = e[18];
        if (GameState2.inputFlags[1]) {
            direction = 0;
        } else {
            if (GameState2.inputFlags[3]) {
                direction = 1;
            } else {
                if (GameState2.inputFlags[2]) {
                    direction = 2;
                } else {
                    if (GameState2.inputFlags[4]) {
                        direction = 3;
                    } else {
                        // Holding flags 5 to 8 keeps the heading and adds maxDropSpeed per second
                        // to the speed, and holding no flag drops the speed to zero.
                        if ((GameState2.inputFlags[5]) || (GameState2.inputFlags[6]) || (GameState2.inputFlags[7]) || (GameState2.inputFlags[8])) {
                            if (direction == e[18]) {
                                e[17] = e[17] + ((GameConfig.maxDropSpeed * d) / 1000);
                            }
                        } else {
                            e[17] = 0;
                        }
                    }
                }
            }
        }
        // A change of heading restarts the speed at dropSpeed.
        if (direction != e[18]) {
            e[18] = direction;
            e[17] = GameConfig.dropSpeed;
        }
        ActorState.refreshBounds(e);
        // Speed is in units per second, so e[17] of 1000 with d of 50 gives a step of 50.
        int moveStep = (e[17] * d) / 1000;
        switch (e[18]) {
        case 0:
            e[0] = e[0] - moveStep;
            break;
        case 1:
            e[1] = e[1] - moveStep;
            break;
        case 2:
            e[0] = e[0] + moveStep;
            break;
        case 3:
            e[1] = e[1] + moveStep;
            break;
        }
        // Slots 2 and 3 hold the full width and height, so the halves keep the whole box within
        // 0..180224 horizontally and 0..202752 vertically.
        if ((e[0] - (e[2] >> 1)) < 0) {
            e[0] = e[2] >> 1;
        }
        if ((e[1] - (e[3] >> 1)) < 0) {
            e[1] = e[3] >> 1;
        }
        if ((e[0] + (e[2] >> 1)) >= 180224) {
            e[0] = 180224 - (e[2] >> 1);
        }
        if ((e[1] + (e[3] >> 1)) >= 202752) {
            e[1] = 202752 - (e[3] >> 1);
        }
        // These corner arrays are shared statics, refilled here before the overlap test.
        int[] minCorner = ActorState.minCorner;
        int[] maxCorner = ActorState.maxCorner;
        ActorState.computeBounds(e, minCorner, maxCorner);
        if (GameState2.overlapsAny(minCorner, maxCorner)) {
            GameState2.tryAssistAim(minCorner, maxCorner);
            Actor.beginIdle(e);
        }
        if ((e[16] == 1) && (GameState.screenId == 0)) {
            GameState.setTimerActive(true);
        }
    }

    public static void render(int[] e, Graphics g) {
        if (e[16] == 0) {
            return;
        }
        Sprite.draw(e, g);
    }

    public static void startMoving(int[] e, int[] path, int speed) {
        Sprite.start(e, path, speed);
        Sprite.setKind(e, Sprite.mapKind(speed));
        e[18] = 1;
        e[19] = 10000;
        e[20] = 0;
    }

    public static void stop(int[] e) {
        Sprite.stop(e);
        Vehicle.inputEnabled = true;
        e[19] = 0;
        e[20] = 0;
    }
}
