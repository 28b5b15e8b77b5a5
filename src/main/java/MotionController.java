/*
 * Drives a timed effect stored in an int array that follows Vehicle.state: motion[16] marks it
 * active, motion[18] is its phase from 0 to 5 and motion[17] the time spent in that phase. advance
 * grows the height to motion[19], then the width to motion[20], holds, shrinks them back in
 * reverse order and halts at phase 5, marking old and new areas dirty and testing the swept box
 * for overlaps. paint draws it bottom-anchored from stacked slices of a bonus sprite, and launch
 * starts it.
 */
import javax.microedition.lcdui.Graphics;

public final class MotionController {
  public static int[] center = new int[2];

  public static void advance(int[] motion, int delta) {
    if (motion[16] == 0) return;
    if (motion[18] == 5) return;

    Trig.copyVec(MotionController.center, motion);
    // The old area is marked dirty before the position is moved onto the vehicle.
    refreshBounds(motion);

    motion[0] = Vehicle.state[0];
    motion[1] = Vehicle.state[1];

    int length = 0;
    switch (motion[18]) {
      case 0:
        length = GameConfig.blinkTime;
        break;
      case 1:
        length = GameConfig.frameTime;
        break;
      case 2:
        length = GameConfig.fadeTime;
        break;
      case 3:
        length = GameConfig.stepTime;
        break;
      case 4:
        length = GameConfig.hitTime;
        break;
    }

    // Time beyond a phase's length is dropped, since the timer restarts at 0 in the next phase.
    motion[17] += delta;
    if (motion[17] > length) {
      switch (motion[18]) {
        case 0:
          motion[18] = 1;
          break;
        case 1:
          motion[18] = 2;
          break;
        case 2:
          motion[18] = 3;
          break;
        case 3:
          motion[18] = 4;
          break;
        case 4:
          motion[18] = 5;
          break;
      }
      if (motion[18] == 5) {
        halt(motion);
        refreshBounds(motion);
        return;
      }
      motion[17] = 0;
    }

    switch (motion[18]) {
      case 0:
        // Sizes carry 10 fractional bits: with length 200, 100 elapsed and motion[19] at 40960,
        // phase 0 gives height 20480, which is 20 pixels, while the width stays 1024, one pixel.
        motion[2] = 1024;
        motion[3] = motion[17] * motion[19] / length;
        break;
      case 1:
        motion[2] = motion[17] * motion[20] / length;
        motion[3] = motion[19];
        break;
      case 2:
        motion[2] = motion[20];
        motion[3] = motion[19];
        break;
      case 3:
        motion[2] = (length - motion[17]) * motion[20] / length;
        motion[3] = motion[19];
        break;
      case 4:
        motion[2] = 1024;
        motion[3] = (length - motion[17]) * motion[19] / length;
        break;
    }

    int[] minC = ActorState.minCorner;
    int[] maxC = ActorState.maxCorner;
    computeBounds(motion, minC, maxC);
    // The box is widened horizontally to the span around center, filled by Trig.copyVec before the
    // move, so the overlap test covers the whole sweep.
    minC[0] = Math.min(MotionController.center[0] - (motion[2] >> 1), minC[0]);
    maxC[0] = Math.max(MotionController.center[0] + (motion[2] >> 1), maxC[0]);

    if (GameState2.overlapsAny(minC, maxC)) {
      GameState2.tryAssistAim(minC, maxC);
    }
    if (motion[16] == 1 && GameState.screenId == 1) {
      GameState.setTimerActive(true);
    }
  }

  public static void paint(int[] motion, Graphics graphics) {
    if (motion[16] == 0) return;
    int total;
    if ((total = motion[3] >> 10) < 1) return;
    int width = motion[2] >> 10;
    int fullWidth = motion[20] >> 10;
    if (width < 1) width = 1;
    int x = TileMap.origin[0][0] + ((motion[0] - (motion[2] >> 1)) >> 10);
    int y = TileMap.origin[0][1] + ((motion[1] - motion[3]) >> 10);
    Sprite sprite = GameState2.bonusSprites[motion[10]];
    int height = GameState2.bonusHeights[motion[10]];
    // A height taller than one sprite is drawn as stacked slices, each from the sprite's top rows:
    // total 50 with sprite height 20 gives slices of 20, 20 and 10.
    if (total < height) {
      sprite.drawRegion(graphics, ((fullWidth - width) >> 1), 0, width, total, x, y, Graphics.TOP | Graphics.LEFT);
      return;
    }
    for (int done = 0; done < total; done += height) {
      int sx = ((fullWidth - width) >> 1);
      int sy = 0;
      int sw = width;
      int sh = done + height <= total ? height : total - done;
      sprite.drawRegion(graphics, sx, sy, sw, sh, x, y, Graphics.TOP | Graphics.LEFT);
      y += height;
    }
  }

  /**
   * Unlike ActorState.computeBounds, this box hangs from motion[1] as its bottom edge.
   */
  private static void computeBounds(int[] motion, int[] min, int[] max) {
    min[0] = motion[0] - (motion[2] >> 1);
    min[1] = motion[1] - motion[3];
    max[0] = motion[0] + (motion[2] >> 1);
    max[1] = motion[1];
  }

  private static void refreshBounds(int[] motion) {
    computeBounds(motion, ActorState.minCorner, ActorState.maxCorner);
    TileMap.markRect(ActorState.minCorner, ActorState.maxCorner);
  }

  public static void halt(int[] motion) {
    Sprite.stop(motion);
    Vehicle.inputEnabled = true;
  }

  public static void launch(int[] motion, int[] pos, int kind) {
    motion[16] = 1;
    motion[15] = kind;
    motion[18] = 0;
    Sprite.setKind(motion, Sprite.mapKind(kind));
    // setKind leaves the kind's full width in motion[2]; it is kept in motion[20] as the target
    // width before the effect starts one pixel wide and zero tall.
    motion[20] = motion[2];
    motion[2] = 1024;
    motion[3] = 0;
    motion[19] = pos[1];
    motion[0] = pos[0];
    motion[1] = pos[1];
  }

}
