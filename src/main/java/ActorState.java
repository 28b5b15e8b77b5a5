/*
 * Manages actors stored as int arrays whose slots hold a centre in fixed point with 10 fractional
 * bits (0,1), size (2,3), current frame (4), frame timer (5), ping-pong flag and direction (6,7),
 * kind (10), frame count (11), saved position (12,13) and frame interval (14). reset and setKind
 * prepare an actor, animate steps its frame, and paint draws that frame from the kind's sprite.
 * refreshBounds marks the actor's box dirty in TileMap through the shared minCorner and maxCorner
 * arrays.
 */
import javax.microedition.lcdui.Graphics;

public final class ActorState {
  public static int[] minCorner = new int[2];
  public static int[] maxCorner = new int[2];

  /**
   * Kind 24 makes paint draw nothing until setKind gives the actor a real kind.
   */
  public static void reset(int[] actor) {
    actor[4] = 0;
    actor[5] = 0;
    actor[10] = 24;
    actor[11] = 0;
    actor[8] = 0;
    actor[9] = 0;
    actor[6] = 1;
    actor[7] = 1;
  }

  public static void animate(int[] actor, int dt) {
    actor[5] -= dt;
    if (actor[5] > 0) return;
    // The timer is topped up only once per call, so a dt larger than the interval leaves it
    // negative and the next call steps the frame again.
    if (actor[14] != 0) {
      actor[5] += actor[14];
    } else {
      actor[5] += 100;
    }
    // With actor[6] set the frames bounce: for 3 frames starting at 0 the sequence is 0,1,2,1,0,1;
    // otherwise they wrap as 0,1,2,0.
    if (actor[6] == 1) {
      if (actor[7] == 1) {
        if (actor[4] >= actor[11] - 1) {
          actor[7] = 0;
          actor[4]--;
        } else {
          actor[4]++;
        }
      } else if (actor[4] == 0) {
        actor[7] = 1;
        actor[4]++;
      } else {
        actor[4]--;
      }
    } else {
      actor[4]++;
      if (actor[4] >= actor[11]) actor[4] = 0;
    }
  }

  public static void paint(int[] actor, Graphics graphics) {
    if (actor[10] == 24) return;
    Sprite sprite = GameState2.tileSprites[actor[10]];
    int w = GameState2.tileWidths[actor[10]];
    int h = GameState2.tileHeights[actor[10]];
    int x = (actor[0] >> 10) - (w >> 1) + TileMap.origin[0][0];
    int y = (actor[1] >> 10) - (h >> 1) + TileMap.origin[0][1];
    if (actor[11] == 1) {
      sprite.draw(graphics, x, y);
      return;
    }
    // Frames are stacked vertically in the sprite, so frame 2 of a kind 16 pixels high starts at
    // source y 32.
    sprite.drawRegion(graphics, 0, h * actor[4], w, h, x, y, Graphics.TOP | Graphics.LEFT);
  }

  public static void setKind(int[] actor, int kind) {
    actor[10] = kind;
    actor[11] = GameState2.levelTileTable[GameState2.levelIndex][kind];
    actor[2] = GameState2.tileWidths[actor[10]] << 10;
    actor[3] = GameState2.tileHeights[actor[10]] << 10;
  }

  public static void computeBounds(int[] actor, int[] min, int[] max) {
    min[0] = actor[0] - (actor[2] >> 1);
    min[1] = actor[1] - (actor[3] >> 1);
    max[0] = actor[0] + (actor[2] >> 1);
    max[1] = actor[1] + (actor[3] >> 1);
  }

  public static void refreshBounds(int[] actor) {
    computeBounds(actor, minCorner, maxCorner);
    TileMap.markRect(minCorner, maxCorner);
  }

  public static int tileX(int[] actor) {
    return (actor[1] >> 10) / 11;
  }

  public static int tileY(int[] actor) {
    return (actor[0] >> 10) / 11;
  }

  public static void saveXY(int[] actor) {
    actor[12] = actor[0];
    actor[13] = actor[1];
  }

  public static void restoreXY(int[] actor) {
    actor[0] = actor[12];
    actor[1] = actor[13];
  }
}
