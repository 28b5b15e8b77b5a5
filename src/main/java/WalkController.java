/*
 * Moves and draws a walker whose whole state is one int array of numbered slots: 0 and 1 hold
 * fixed-point x and y, 21 the direction code, 23 and 24 the tile row and column, 25 and 26 the
 * tile last left, 20 the mode, and 33 to 40 a ring of the last four tiles passed. initState seeds
 * the slots, update advances them each frame and render draws them. A walker in a nonzero mode
 * whose predecessor in the same row buffer is not in mode 3 follows that predecessor's recorded
 * trail; otherwise it steers itself on a grid of 18 rows by 16 columns. Mode 3 stops both movement
 * and drawing.
 */
import javax.microedition.lcdui.Graphics;

public final class WalkController {
   /**
    * The start x is snapped to the center of its tile column while y is kept; slot 19 starts as 1
    * when x exceeds 90112 (88 units), and slot 31 keeps the start row so that the upward side-turn
    * check in update skips that row.
    */
   public static void initState(int[] walker, int panelIdx, int ctrlKind, int ctrlVal, int[] startPos, int startDir) {
      walker[32] = panelIdx;
      walker[22] = 0;
      walker[19] = startPos[0] > 90112 ? 1 : 0;
      walker[28] = 0;
      walker[27] = 0;
      walker[25] = -1;
      walker[26] = -1;
      walker[0] = startPos[0];
      walker[1] = startPos[1];
      walker[21] = startDir;
      walker[20] = ctrlVal;
      walker[29] = ctrlKind;
      // A following walker with 0 here does not move until its predecessor is far enough away.
      walker[30] = ctrlVal == 0 ? 1 : 0;
      walker[22] = GameConfig.bounceSpeed;
      walker[23] = (startPos[1] >> 10) / 11;
      walker[31] = walker[23];
      walker[24] = (startPos[0] >> 10) / 11;
      // 5632 is half a tile; for example x 50000 gives 50000 >> 10 = 48, column 48 / 11 = 4, and x
      // = (44 << 10) + 5632 = 50688.
      walker[0] = (walker[24] * 11 << 10) + 5632;
      walker[27] = 0;
      // A count of 4 with head 0 makes recordVisit treat the ring as full, so new tiles overwrite
      // the oldest entry instead of being appended.
      walker[28] = 4;
      updateFrame(walker);
   }

   public static void update(int[] walker, int dt) {
      if (walker[20] == 3) return;
      // Slot 18 is a quarter of slot 11 (set by updateFrame); while it exceeds 1, the animation
      // runs with slot 11 replaced by it, and slot 11 is restored afterwards.
      if (walker[18] > 1) {
         int floatAmp = walker[11];
         walker[11] = walker[18];
         walker[6] = 1;
         ActorState.animate(walker, dt);
         walker[11] = floatAmp;
      } else {
         walker[4] = 0;
      }

      // positions are fixed point (10 fractional bits), tiles are 11 units wide
      int oldX = walker[0] >> 10;
      int oldY = (walker[1] >> 10) / 11;
      walker[23] = oldY;
      int startCol = oldX / 11;
      walker[24] = startCol;
      int[] chaser = null;
      // The predecessor is the row buffer entry just before this one, used only when this walker's
      // mode is nonzero and the predecessor is not in mode 3.
      if (walker[20] != 0 && walker[29] != 0 && GameState2.rowBuffers[walker[32]].cells[walker[29] - 1][20] != 3) {
         chaser = GameState2.rowBuffers[walker[32]].cells[walker[29] - 1];
      }

      if (chaser != null) {
         // trail a fixed distance behind the walker ahead, along its recorded tiles
         walker[23] = (walker[1] >> 10) / 11;
         walker[24] = (walker[0] >> 10) / 11;
         int[] pathStart = UnitGroup.spawnPos;
         Trig.copyVec(pathStart, chaser);
         // 11264 is one tile (11 << 10), the trail distance the follower keeps. Until slot 30
         // becomes 1, the squared distance to the predecessor must reach 123904, and the method
         // returns without moving before then.
         int moveSpeed = 11264;
         int separationSq = 123904;
         if (walker[30] == 0) {
            int distSq = GameState2.distanceSq(walker, pathStart);
            if (distSq < separationSq) return;
            walker[30] = 1;
         }

         int[][] points = GridMover.pathPoints;

         int pointCount;
         int p;
         for (pointCount = 0; pointCount < 5; ++pointCount) {
            points[pointCount][0] = 0;
            points[pointCount][1] = 0;
         }

         points[0][0] = pathStart[0];
         pointCount = 1;
         points[0][1] = pathStart[1];

         // Walks the predecessor's ring from newest to oldest, turning tiles into positions and
         // dropping repeats, so the points run backward along its trail from its current position.
         for (p = chaser[28] - 1; p >= 0; --p) {
            int[] pt = GridMover.tmpPoint;
            getPathPoint(chaser, p, GridMover.tmpTile);
            TileMap.cellPosition(GridMover.tmpTile[0], GridMover.tmpTile[1], pt);
            if (pointCount == 0 || pt[0] != points[pointCount - 1][0] || pt[1] != points[pointCount - 1][1]) {
               points[pointCount][0] = pt[0];
               points[pointCount][1] = pt[1];
               ++pointCount;
            }
         }

         // Spends the one-tile budget along the segments, measuring each as dx plus dy; for
         // example segments of 4096 and 11264 leave 7168 after the first, so the follower lands
         // 7168 along the second. If the whole trail is shorter than the budget, the position is
         // left unchanged.
         for (p = 0; p < pointCount - 1; ++p) {
            int currX = points[p][0];
            int currY = points[p][1];
            int nextX = points[p + 1][0];
            int nextY = points[p + 1][1];
            int dx = Math.abs(nextX - currX);
            int dy = Math.abs(nextY - currY);
            if (moveSpeed - dx - dy > 0) {
               moveSpeed -= dx + dy;
            } else {
               // Only the longer axis is used, and the direction set is opposite to the segment's,
               // since the follower travels from the later point back toward the predecessor.
               if (dx > dy) {
                  if (nextX > currX) {
                     walker[0] = currX + moveSpeed;
                     walker[21] = 0;
                  } else {
                     walker[0] = currX - moveSpeed;
                     walker[21] = 6;
                  }

                  walker[1] = currY;
               } else {
                  if (nextY > currY) {
                     walker[1] = currY + moveSpeed;
                     walker[21] = 3;
                  } else {
                     walker[1] = currY - moveSpeed;
                     walker[21] = 9;
                  }

                  walker[0] = currX;
               }
               break;
            }
         }

         int newX = walker[0] >> 10;
         walker[23] = (walker[1] >> 10) / 11;
         walker[24] = newX / 11;
         // Slots 25 and 26 are updated only when the tile changed; oldY and startCol were read
         // before the move.
         if (walker[23] != oldY || walker[24] != startCol) {
            walker[25] = oldY;
            walker[26] = startCol;
         }

         recordVisit(walker, walker[23], walker[24]);
         updateFrame(walker);
      } else {
         int oldRow = walker[23];
         int oldCol = walker[24];
         int oldDir = walker[21];
         int newDir = walker[21];
         boolean blocked = false;
         // Off the grid, the direction is forced back toward it and steering is skipped; when two
         // checks fire the later one wins, so row -1 with column 16 gives direction 0.
         if (walker[23] < 0) {
            blocked = true;
            walker[21] = 9;
         }

         if (walker[24] < 0) {
            blocked = true;
            walker[21] = 6;
         }

         if (walker[23] > 17) {
            blocked = true;
            walker[21] = 3;
         }

         if (walker[24] > 15) {
            blocked = true;
            walker[21] = 0;
         }

         if (blocked) {
            advance(walker, dt);
            updateFrame(walker);
         } else {
            if (walker[21] == 0 || walker[21] == 6) {
               walker[19] = walker[21] == 0 ? 0 : 1;
               // canEnter is true when a tile is off the grid, non-empty or taken by another
               // walker. When the tile ahead is like that, and it or the tile above lies on the
               // grid, the walker turns up (1 from 0, 5 from 6) unless it is on row 0, and it
               // reverses if the chosen tile is off the grid. The new direction is kept only if it
               // does not lead back to the tile in slots 25 and 26.
               if ((!isOutOfBounds(walker, newDir) || !isOutOfBounds(walker, 3)) && canEnter(walker, newDir)) {
                  if (walker[23] > 0) {
                     newDir = walker[21] == 0 ? 1 : 5;
                  }

                  if (isOutOfBounds(walker, newDir)) {
                     newDir = walker[21] == 0 ? 6 : 0;
                  }

                  if (!isOutOfBounds(walker, newDir)) {
                     if (walker[25] != -1 && walker[26] != -1) {
                        stepDirection(newDir, walker[23], walker[24], GridMover.tmpTile);
                        int newRow = GridMover.tmpTile[0];
                        int newCol = GridMover.tmpTile[1];
                        if (newRow != walker[25] || newCol != walker[26]) {
                           walker[21] = newDir;
                        }
                     } else {
                        walker[21] = newDir;
                     }
                  }
               }
            } else if (walker[21] == 3) {
               // newDir briefly holds the y of the current row's center; while moving up and still
               // below it on a row other than slot 31, the walker picks a side turn, and slot 31
               // becomes -1 so that every later row qualifies.
               newDir = (walker[23] * 11 << 10) + 5632;
               if (walker[1] > newDir && walker[23] != walker[31]) {
                  int[] sides = GridMover.candidateDirs;
                  boolean[] outOfBounds = GridMover.flags;
                  walker[31] = -1;
                  // Turn 2 steps to the column on the left and 4 to the one on the right, and when
                  // slot 19 is 1 the turn 2 is tried first.
                  if (walker[19] == 1) {
                     sides[0] = 2;
                     sides[1] = 4;
                  } else {
                     sides[0] = 4;
                     sides[1] = 2;
                  }

                  for (int i = 0; i < 2; ++i) {
                     outOfBounds[i] = isOutOfBounds(walker, sides[i]);
                  }

                  // If exactly one side is off the grid the other is taken; otherwise the flags
                  // are reused for canEnter and the unblocked side wins, with a tie going to the
                  // first side. The turn is applied only when that side is free or the walker is
                  // on row 0.
                  if (outOfBounds[0] != outOfBounds[1]) {
                     newDir = outOfBounds[0] ? sides[1] : sides[0];
                     if (!canEnter(walker, newDir) || walker[23] == 0) {
                        walker[21] = newDir;
                     }
                  } else {
                     for (int i = 0; i < 2; ++i) {
                        outOfBounds[i] = canEnter(walker, sides[i]);
                     }

                     if (outOfBounds[0] != outOfBounds[1]) {
                        newDir = outOfBounds[0] ? sides[1] : sides[0];
                     } else {
                        newDir = sides[0];
                     }

                     if (!canEnter(walker, newDir) || walker[23] == 0) {
                        walker[21] = newDir;
                     }
                  }
               }
            }

            advance(walker, dt);
            if (walker[23] != oldY || walker[24] != startCol) {
               walker[25] = oldY;
               walker[26] = startCol;
            }

            recordVisit(walker, walker[23], walker[24]);
            updateFrame(walker);
            int[] cellDef;
            // isFlagged checks the tile one step from the current tile in the old horizontal
            // direction, while the tile that gets marked is one step from the tile held before
            // advancing, and only if its cell kind is 1.
            if (GameState2.hasBonusSlot() && walker[21] != oldDir && isFlagged(walker, oldDir)) {
               stepDirection(oldDir, oldRow, oldCol, GridMover.tmpTile);
               int targetTileRow = GridMover.tmpTile[0];
               int targetTileCol = GridMover.tmpTile[1];
               cellDef = TileMap.getCell(targetTileRow, targetTileCol);
               if (cellDef != null && cellDef[0] == 1) {
                  GameState2.markTile(targetTileRow, targetTileCol);
               }
            }

            // cellDef is reused as the minimum corner. On overlap the walker goes idle in mode 3,
            // and the next walker in the row buffer gets mode 0, so it stops following and steers
            // itself.
            cellDef = ActorState.minCorner;
            int[] to = ActorState.maxCorner;
            ActorState.computeBounds(walker, cellDef, to);
            if (GameState2.overlapsAnyFiltered(cellDef, to, true)) {
               newDir = 0;
               Actor.beginIdle(walker);
               walker[20] = 3;
               if (walker[29] < GameState2.rowBuffers[walker[32]].rowCount - 1) {
                  GameState2.rowBuffers[walker[32]].cells[walker[29] + 1][20] = newDir;
               }

               GameState2.tryAimFiltered(cellDef, to, true);
            }
         }
      }
   }

   public static void render(int[] walker, Graphics g) {
      // Slot 17, the offset for the direction group set by updateFrame, is added to slot 4 only
      // for the draw call and then taken back off.
      if (walker[20] == 3) return;
      walker[16] = 1;
      int savedX = walker[4];
      walker[4] += walker[17];
      Sprite.draw(walker, g);
      walker[4] = savedX;
      ActorState.refreshBounds(walker);
   }

   /**
    * slot counts from the oldest entry, and the head in slot 27 rotates it: with count 4, head 3
    * and slot 2 the physical index is 1, in slots 35 and 36. A slot at or past the count leaves
    * outTile unchanged.
    */
   private static void getPathPoint(int[] walker, int slot, int[] outTile) {
      if (slot >= walker[28]) return;
      int logical = slot + walker[27];
      if (logical >= walker[28]) {
         logical -= walker[28];
      }

      outTile[0] = walker[33 + logical * 2 + 0];
      outTile[1] = walker[33 + logical * 2 + 1];
   }

   /**
    * True when the tile one step in dir is off the grid or has a nonzero cell kind or, in mode 0,
    * holds another walker of the same buffer that is not in mode 3; the next walker counts only
    * while its mode is 0.
    */
   private static boolean canEnter(int[] walker, int dir) {
      if (isOutOfBounds(walker, dir)) return true;
      stepDirection(dir, walker[23], walker[24], GridMover.tmpTile);
      int tileRow = GridMover.tmpTile[0];
      int tileCol = GridMover.tmpTile[1];
      int[] cellDef = TileMap.cells[tileRow][tileCol];
      if (cellDef[0] != 0) return true;
      if (walker[20] == 0) {
         for (int i = 0; i < GameState2.rowBuffers[walker[32]].rowCount; ++i) {
            if (i != walker[29]) {
               int[] other = GameState2.rowBuffers[walker[32]].cells[i];
               if ((i != walker[29] + 1 || other[20] == 0) && other[20] != 3 && other[23] == tileRow && other[24] == tileCol) return true;
            }
         }
      }

      return false;
   }

   private static boolean isFlagged(int[] walker, int dir) {
      if (dir != 0 && dir != 6) return false;
      stepDirection(dir, walker[23], walker[24], GridMover.tmpTile);
      int[] cellDef = TileMap.getCell(GridMover.tmpTile[0], GridMover.tmpTile[1]);
      if (cellDef == null) return false;
      return cellDef[0] != 0;
   }

   private static boolean isOutOfBounds(int[] walker, int dir) {
      stepDirection(dir, walker[23], walker[24], GridMover.tmpTile);
      int destRow = GridMover.tmpTile[0];
      int destCol = GridMover.tmpTile[1];
      if (destRow < 0) return true;
      if (destRow > 17) return true;
      if (destCol < 0) return true;
      if (destCol > 15) return true;
      return false;
   }

   /**
    * Codes 0, 2 and 10 step to column - 1; codes 1, 3 and 5 to row - 1; codes 4, 6 and 8 to column
    * + 1; and codes 7, 9 and 11 to row + 1. Any other code returns the same tile.
    */
   private static void stepDirection(int dir, int row, int col, int[] outTile) {
      outTile[0] = row;
      outTile[1] = col;
      switch (dir) {
         case 0:
         case 2:
         case 10:
            outTile[1]--;
            break;
         case 1:
         case 3:
         case 5:
            outTile[0]--;
            break;
         case 4:
         case 6:
         case 8:
            outTile[1]++;
            break;
         case 7:
         case 9:
         case 11:
            outTile[0]++;
      }

   }

   /**
    * Straight codes 0, 3, 6 and 9 move along one axis and hold the other at the tile center. The
    * turning codes move toward the center, then convert any overshoot into travel on the new axis
    * and switch to a straight code.
    */
   private static void advance(int[] walker, int dt) {
      int moveSpeed = walker[22] * dt / 1000;
      int tileLeft = walker[24] * 11 << 10;
      int tileTop = walker[23] * 11 << 10;
      int tileRight = tileLeft + 11264;
      int tileBottom = tileTop + 11264;
      int centerX = (tileLeft + tileRight) / 2;
      int centerY = (tileTop + tileBottom) / 2;
      switch (walker[21]) {
         case 0:
            walker[0] -= moveSpeed;
            walker[1] = centerY;
            // Passing the left edge on row 0 ends the walker with mode 3, using half of slot 2 as
            // the margin.
            if (walker[23] == 0 && walker[0] + (walker[2] >> 1) < 0) {
               walker[20] = 3;
               return;
            }
            break;
         case 1:
            // For example, with center x 50688, x 51000 and a step of 1024, the result 49976
            // passes the center, so y moves up by 712, x becomes 50688 and the direction becomes
            // 3.
            if (walker[0] - moveSpeed > centerX) {
               walker[0] -= moveSpeed;
               walker[1] = centerY;
            } else {
               walker[1] = centerY - (centerX - (walker[0] - moveSpeed));
               walker[0] = centerX;
               walker[21] = 3;
            }
            break;
         case 2:
            if (walker[1] - moveSpeed > centerY) {
               walker[0] = centerX;
               walker[1] -= moveSpeed;
            } else {
               walker[0] = centerX + (walker[1] - moveSpeed - centerY);
               walker[1] = centerY;
               walker[21] = 0;
            }
            break;
         case 3:
            walker[0] = centerX;
            walker[1] -= moveSpeed;
            break;
         case 4:
            if (walker[1] - moveSpeed > centerY) {
               walker[1] -= moveSpeed;
               walker[0] = centerX;
            } else {
               walker[0] = centerX + (centerY - (walker[1] - moveSpeed));
               walker[1] = centerY;
               walker[21] = 6;
            }
            break;
         case 5:
            if (walker[0] + moveSpeed < centerX) {
               walker[0] += moveSpeed;
               walker[1] = centerY;
            } else {
               walker[1] = centerY - (walker[0] + moveSpeed - centerX);
               walker[0] = centerX;
               walker[21] = 3;
            }
            break;
         case 6:
            walker[0] += moveSpeed;
            walker[1] = centerY;
            // 180224 is 176 << 10, the right edge of 16 columns of 11 units.
            if (walker[23] == 0 && walker[0] - (walker[2] >> 1) > 180224) {
               walker[20] = 3;
               return;
            }
            break;
         case 7:
            if (walker[0] + moveSpeed < centerX) {
               walker[0] += moveSpeed;
               walker[1] = centerY;
            } else {
               walker[1] = centerY - (centerX - (walker[0] + moveSpeed));
               walker[0] = centerX;
               walker[21] = 9;
            }
            break;
         case 8:
            if (walker[1] + moveSpeed < centerY) {
               walker[0] = centerX;
               walker[1] += moveSpeed;
            } else {
               walker[0] = centerX + walker[1] + moveSpeed - centerY;
               walker[1] = centerY;
               walker[21] = 6;
            }
            break;
         case 9:
            walker[0] = centerX;
            walker[1] += moveSpeed;
            break;
         case 10:
            if (walker[1] + moveSpeed < centerY) {
               walker[0] = centerX;
               walker[1] += moveSpeed;
            } else {
               walker[0] = centerX - (walker[1] + moveSpeed - centerY);
               walker[1] = centerY;
               walker[21] = 0;
            }
            break;
         case 11:
            if (walker[0] - moveSpeed > centerX) {
               walker[0] -= moveSpeed;
               walker[1] = centerY;
            } else {
               walker[1] += centerX - (walker[0] - moveSpeed);
               walker[0] = centerX;
               walker[21] = 9;
            }
      }

      int newX = walker[0] >> 10;
      walker[23] = (walker[1] >> 10) / 11;
      walker[24] = newX / 11;
   }

   /**
    * Modes 0, 1 and 2 select animation kinds 10, 11 and 12, and any other mode selects 11. Slot 17
    * becomes 1, 2, 3 or 0 times slot 18 by direction group; for example slot 11 of 40 gives slot
    * 18 of 10 and, for direction 6, slot 17 of 30.
    */
   private static void updateFrame(int[] walker) {
      int animKind = 11;
      switch (walker[20]) {
         case 0:
            animKind = 10;
            break;
         case 1:
            animKind = 11;
            break;
         case 2:
            animKind = 12;
      }

      if (animKind != walker[10]) {
         Sprite.setKind(walker, animKind);
      }

      walker[18] = walker[11] / 4;
      switch (walker[21]) {
         case 0:
         case 1:
         case 11:
            walker[17] = walker[18];
            break;
         case 2:
         case 3:
         case 4:
            walker[17] = walker[18] * 2;
            break;
         case 5:
         case 6:
         case 7:
            walker[17] = walker[18] * 3;
            break;
         case 8:
         case 9:
         case 10:
            walker[17] = 0;
      }

   }

   // keeps the last four visited tiles as a ring buffer in slots 33..40
   private static void recordVisit(int[] walker, int tileRow, int tileCol) {
      int[] center = GridMover.tileCenter;
      TileMap.cellPosition(tileRow, tileCol, center);
      if (walker[28] > 0) {
         getPathPoint(walker, walker[28] - 1, GridMover.tmpTile);
         int lastRow = GridMover.tmpTile[0];
         int lastCol = GridMover.tmpTile[1];
         if (tileRow == lastRow && tileCol == lastCol) return;
      }

      // A tile is recorded only once the walker has reached its center in the direction of travel,
      // so moving right (6) with x still short of the center returns early.
      if (walker[0] < center[0] && (walker[21] == 6 || walker[21] == 7 || walker[21] == 5)) return;
      if (walker[0] > center[0] && (walker[21] == 0 || walker[21] == 11 || walker[21] == 1)) return;
      if (walker[1] > center[1] && (walker[21] == 3 || walker[21] == 2 || walker[21] == 4)) return;
      if (walker[1] < center[1] && (walker[21] == 9 || walker[21] == 10 || walker[21] == 8)) return;
      // Until four entries exist, tiles are appended with head 0; after that the oldest entry at
      // the head is overwritten and the head advances mod 4, so head 3 writes slots 39 and 40 and
      // wraps to 0.
      if (walker[28] < 4) {
         walker[27] = 0;
         walker[33 + walker[28] * 2 + 0] = tileRow;
         walker[33 + walker[28] * 2 + 1] = tileCol;
         ++walker[28];
      } else {
         walker[33 + walker[27] * 2 + 0] = tileRow;
         walker[33 + walker[27] * 2 + 1] = tileCol;
         ++walker[27];
         if (walker[27] >= 4) {
            walker[27] -= 4;
         }
      }

   }
}
