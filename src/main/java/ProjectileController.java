/*
 * Moves an actor between map rows 12 and 17, using ActorState's slots plus an active flag (15),
 * speed (16), heading (17), side (18), wait countdown (19), wait limit (20) and turning row (21).
 * spawn and setup put it in a waiting state, and step counts the wait down, activates it at cell
 * (12,0) or (12,15), then moves it each tick through move, bouncing at its turning row or at the
 * row 12 and 17 limits. Leaving columns 0 to 15 returns it to waiting. velocity, scratchA and
 * lastPosition are shared scratch arrays for all actors.
 */
import javax.microedition.lcdui.Graphics;

public final class ProjectileController {
  public static int[] velocity = new int[2];
  public static int[] scratchA = new int[2];
  public static int[] lastPosition = new int[2];
  public static int[] directionVector = new int[2];

  public static void spawn(int[] proj) {
    ActorState.reset(proj);
    proj[15] = 0;
    proj[16] = GameState2.spiderSpeed;
    proj[20] = GameState2.spiderDelay;
    // Addition binds before the shift, so the countdown is the average of two draws: draws of 400
    // and 800 give 600.
    proj[19] = Util.nextBounded(proj[20]) + Util.nextBounded(proj[20]) >> 1;
    ActorState.setKind(proj, 11);
    proj[17] = 3;
    proj[18] = 1;
    TileMap.cellPosition(12, 0, proj);
    // The first turning row is 12 plus Util.randomRange(3, 5), capped at 17.
    proj[21] = 12 + Util.randomRange(3, 5);
    if (proj[21] > 17) proj[21] = 17;
  }

  public static void respawn(int[] proj) {
    setup(proj, true);
  }

  public static void setup(int[] proj, boolean refresh) {
    proj[15] = 0;
    proj[20] = GameState2.spiderDelay;
    proj[19] = Util.nextBounded(proj[20]) + Util.nextBounded(proj[20]) >> 1;
    if (refresh) ActorState.refreshBounds(proj);
  }

  public static void step(int[] proj, int delta) {
    ActorState.animate(proj, delta);
    if (proj[15] == 0) {
      if (proj[19] <= 0) return;
      proj[16] = GameState2.spiderSpeed;
      proj[20] = GameState2.spiderDelay;
      // If the wait limit has dropped below the remaining countdown, the countdown is drawn again;
      // otherwise it runs down by delta.
      if (proj[19] > proj[20]) {
        proj[19] = Util.nextBounded(proj[20]) + Util.nextBounded(proj[20]) >> 1;
      } else {
        proj[19] -= delta;
      }
      if (proj[19] <= 0) {
        proj[19] = 0;
        proj[15] = 1;
        int kind;
        // When Util.nextBounded(100) is below 30 the actor starts at cell (12,0) with heading 3
        // and side 1, else at cell (12,15) with heading 2 and side 0; side 1 headings move toward
        // larger x and side 0 toward smaller x.
        if (Util.nextBounded(100) < 30) {
          proj[17] = 3;
          proj[18] = 1;
          kind = 0;
        } else {
          proj[17] = 2;
          proj[18] = 0;
          kind = 15;
        }
        TileMap.cellPosition(12, kind, proj);
      }
      return;
    }

    ActorState.refreshBounds(proj);
    Trig.copyVec(lastPosition, proj);
    move(proj, delta);

    TileMap.cellPosition(12, 0, scratchA);
    int top = scratchA[1];
    TileMap.cellPosition(17, 0, scratchA);
    int bottom = scratchA[1];
    // Direction is judged against the position saved before move, and row and column are whole
    // pixels divided by 11.
    boolean movingUp = proj[1] < lastPosition[1];
    int row = (proj[1] >> 10) / 11;
    int col = (proj[0] >> 10) / 11;
    if (col < 0 || col > 15) {
      // respawn only resets the wait, so the actor stays where it left the columns until it is
      // activated again at a start cell.
      respawn(proj);
    } else {
      if (movingUp && row <= proj[21] || !movingUp && row >= proj[21]) {
        boolean hit = false;
        TileMap.cellPosition(row, col, scratchA);
        // Reaching the row while y decreases, or sitting on the top limit, snaps y to the row and
        // picks a heading with increasing y: straight (0) when Util.nextBounded(100) is below 55,
        // else the diagonal for its side; the opposite case mirrors this with headings 1, 5 or 4.
        if (movingUp && proj[1] <= scratchA[1] || proj[1] == top) {
          movingUp = true;
          if (Util.nextBounded(100) < 55) {
            proj[17] = 0;
          } else {
            proj[17] = proj[18] == 1 ? 3 : 2;
          }
          hit = true;
          proj[1] = scratchA[1];
        } else if (!movingUp && proj[1] >= scratchA[1] || proj[1] == bottom) {
          movingUp = false;
          if (Util.nextBounded(100) < 55) {
            proj[17] = 1;
          } else {
            proj[17] = proj[18] == 1 ? 5 : 4;
          }
          hit = true;
          proj[1] = scratchA[1];
        }
        if (hit) {
          scratchA[0] = proj[0];
          scratchA[1] = proj[1];
          // Pick the next turning row within rows 12..17
          int r = row;
          // After turning toward smaller y the new turning row is the row minus a draw of
          // Util.nextBounded(r - 11), clamped to 12; after turning toward larger y it is the row
          // plus a draw of Util.nextBounded(18 - r), clamped to 17.
          if (movingUp == false && r > 12) {
            r -= Util.nextBounded(r - 12 + 1);
            if (r < 12) r = 12;
          } else if (movingUp == true && r < 17) {
            r += Util.nextBounded(18 - r);
            if (r > 17) r = 17;
          }
          proj[21] = r;
        }
      }
    }

    int[] cell;
    if ((cell = TileMap.getCell(row, col)) != null && cell[0] != 0) {
      GameObject.setFrame(cell, 0);
    }
    ActorState.refreshBounds(proj);
  }

  public static void paint(int[] proj, Graphics graphics) {
    if (proj[15] == 0) return;
    ActorState.paint(proj, graphics);
  }

  public static void move(int[] proj, int delta) {
    if (proj[15] == 0) return;
    switch (proj[17]) {
      case 0:
        velocity[0] = 0;
        velocity[1] = proj[16];
        break;
      case 1:
        velocity[0] = 0;
        velocity[1] = -proj[16];
        break;
      case 2:
        // Diagonal headings scale the speed by 724/1024 on each axis, so speed 2048 gives 1448 on
        // both.
        velocity[0] = -724 * proj[16] >> 10;
        velocity[1] = 724 * proj[16] >> 10;
        break;
      case 3:
        velocity[0] = 724 * proj[16] >> 10;
        velocity[1] = 724 * proj[16] >> 10;
        break;
      case 4:
        velocity[0] = -724 * proj[16] >> 10;
        velocity[1] = -724 * proj[16] >> 10;
        break;
      case 5:
        velocity[0] = 724 * proj[16] >> 10;
        velocity[1] = -724 * proj[16] >> 10;
        break;
      default:
        velocity[0] = 0;
        velocity[1] = 0;
    }
    Trig.copyVec(lastPosition, proj);
    // A velocity of 1448 over delta 16 moves 1448 * 16 >> 10 = 22 fixed-point units.
    proj[0] += velocity[0] * delta >> 10;
    proj[1] += velocity[1] * delta >> 10;
    TileMap.cellPosition(12, 0, scratchA);
    int top = scratchA[1];
    TileMap.cellPosition(17, 0, scratchA);
    int bottom = scratchA[1];
    int lastY = lastPosition[1];
    int y = proj[1];
    boolean movingUp;
    // A move past the row 12 or row 17 limit is cut back to the limit, and x keeps the same
    // fraction of its step so the actor stays on its path: last y 1000, new y 800 and limit 900
    // keep half the x change.
    if ((movingUp = proj[1] < lastPosition[1] ? true : false) == true
        && y < top) {
      proj[0] = lastPosition[0]
          + ((top - lastY) * (proj[0] - lastPosition[0]) / (y - lastY));
      proj[1] = top;
    } else if (movingUp == false && y > bottom) {
      proj[0] = lastPosition[0]
          + ((bottom - lastY) * (proj[0] - lastPosition[0]) / (y - lastY));
      proj[1] = bottom;
    }
  }

  /**
   * Returns the shared directionVector, so a later call overwrites the array a caller holds.
   */
  public static int[] directionFor(int facing) {
    if (facing == 1) {
      directionVector[0] = 5632;
    } else {
      directionVector[0] = -5632;
    }
    directionVector[1] = 0;
    return directionVector;
  }

  public static int speedFor(int facing) {
    // Returns 6656 whatever the facing.
    if (facing == 1) return 6656;
    return 6656;
  }

}
