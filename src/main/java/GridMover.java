/*
 * Moves one unit across an 18-row by 16-column tile grid in fixed-point coordinates (10 fractional
 * bits, 11264 per tile), keeping its drawable ActorState block in data. A unit in state 0, the
 * unit at index 0, or one whose predecessor in UnitGroup.units is in state 3 steers itself in
 * update: it picks a heading from tile contents, grid edges and other units, then moveAlong
 * advances it and turns it at tile centres. Any other unit trails one tile length behind its
 * predecessor along the predecessor's ring buffer of recent tiles, which recordPath fills. tick
 * drives animation and the state 4 countdown, render draws with a per-heading frame offset, and
 * every instance shares the static scratch arrays.
 */
import javax.microedition.lcdui.Graphics;

public final class GridMover {
    /**
     * ActorState block as used here: [0],[1] position, [2],[3] size, [4] frame, [5] countdown
     * timer, [10] kind, [11] frame count, [15] unit index.
     */
    public int[] data = new int[16];
    /**
     * States 0 to 4: 0 steers itself, 1 and 2 trail the unit before them, 4 runs a countdown in
     * tick, and 3 is neither updated nor drawn.
     */
    public int state;
    public int tileCol;
    public int tileRow;
    /**
     * Frames in one heading strip, data[11] / 4.
     */
    public int unitCount;
    /**
     * Frame offset added in render, not a movement rate: unitCount times 1, 2 or 3 by heading
     * group, or 0 for headings 8 to 10.
     */
    public int speed;
    /**
     * Travel rate read by moveAlong as distance per 1000 dt units; zeroed by spawn and
     * setState(4).
     */
    public int phase;
    /**
     * Heading 0 to 11: 0, 3, 6 and 9 move straight toward smaller x, smaller y, larger x and
     * larger y; the others move along one axis to the tile centre and then turn, e.g. 11 moves
     * toward smaller x, then becomes 9.
     */
    public int direction;
    public int index;
    /**
     * Counts arrivals on row 17; it is clamped at 2, and from then on a state 0 unit calls
     * UnitGroup.deploy on each arrival.
     */
    public int stuckCount;
    /**
     * True after heading 6 is chosen; makes a unit moving down prefer the turn toward smaller x
     * next.
     */
    public boolean mirrored;
    /**
     * Set by headings 2, 3 and 4 and cleared on row 14; decides whether a blocked horizontal mover
     * turns up or down.
     */
    public boolean crossed;
    /**
     * Tile left at the last tile change, -1 until then; a turn whose target is this tile is
     * refused.
     */
    public int prevCol;
    public int prevRow;
    /**
     * Ring buffer of the last four tiles reached, as [row, col]; once full, queueHead holds the
     * oldest entry.
     */
    public int[][] recentTiles = new int[4][2];
    public int queueHead;
    public int queueSize;
    /**
     * Set when moveAlong enters a cell with cell[6] == 1, forcing heading 9 until row 17.
     */
    public boolean inTunnel;

    /**
     * Scratch arrays shared by every instance; helpers overwrite them, so a result must be read
     * before the next helper call.
     */
    public static int[][] pathPoints;
    public static int[] tmpTile;
    public static int[] tmpPoint;
    public static int[] candidateDirs;
    public static boolean[] flags;
    public static int[][] tilePos;
    public static int[][] tileOffset;
    public static int[] tileCenter;
    public static int[] boundsMinOut;
    public static int[] boundsMaxOut;

    /**
     * Fills the ring buffer at once so a follower has a trail: slots 0 to 3 read as rows tileRow
     * down to tileRow - 3 in the same column.
     */
    public final void spawn(int index, int startState, int[] pos, int dir) {
        ActorState.reset(data);
        mirrored = true;
        phase = 0;
        crossed = false;
        queueHead = 0;
        queueSize = 0;
        prevCol = -1;
        prevRow = -1;
        inTunnel = false;
        stuckCount = 0;
        Trig.setXY(data, pos[0], pos[1]);
        direction = dir;
        this.state = startState;
        this.index = index;
        data[15] = index;
        // Fixed point to tile, e.g. pos[1] = 50000 gives 50000 >> 10 = 48, and 48 / 11 = row 4.
        tileRow = (pos[1] >> 10) / 11;
        tileCol = (pos[0] >> 10) / 11;
        queueSize = 4;
        queueHead = 0;
        int i = 3;
        while (i >= 0) {
            recentTiles[i][0] = tileRow - i;
            recentTiles[i][1] = tileCol;
            i--;
        }
        updateSpeed();
    }

    public final void setPosition(int[] pos) {
        data[0] = pos[0];
        data[1] = pos[1];
        // For non-negative values, dividing by 11264 matches (pos >> 10) / 11, e.g. 30000 gives
        // tile 2.
        tileRow = pos[1] / 11264;
        tileCol = pos[0] / 11264;
    }

    public final void setDelay(int delay) {
        setDelayAndCount(delay, 0);
    }

    /**
     * Sets the travel rate and resets the frame; a count of 1 or more makes the next arrival of a
     * state 0 unit on row 17 deploy.
     */
    public final void setDelayAndCount(int delay, int count) {
        phase = delay;
        data[4] = 0;
        stuckCount = count;
    }

    public final void update(int dt) {
        if (state == 3) {
            return;
        }
        if (state == 4) {
            return;
        }
        // Tile before moving, compared after the move to detect a tile change and set prevRow and
        // prevCol.
        int oldX = data[0];
        oldX >>= 10;
        int oldY = data[1];
        oldY >>= 10;
        tileRow = oldY / 11;
        tileCol = oldX / 11;
        int oldRow = tileRow;
        int oldCol = tileCol;
        // Reaching row 17 ends the forced descent begun in a tunnel cell.
        if (tileRow == 17) {
            inTunnel = false;
        }
        GridMover leader = null;
        // A unit only trails when it is not in state 0, is not first, and its predecessor is not
        // in state 3.
        if (state != 0 && index != 0) {
            GridMover leaderCandidate = UnitGroup.units[index - 1];
            if (leaderCandidate.state != 3) {
                leader = leaderCandidate;
            }
        }
        if (leader != null) {
            // Follow the unit ahead along its recorded tiles, one tile length behind it.
            int[][] at = pathPoints;
            // Clear all five points, since fewer may be filled this time.
            int i = 0;
            for (; i < 5; i++) {
                int[] point = at[i];
                point[0] = 0;
                point[1] = 0;
            }
            at = pathPoints;
            at[0][0] = leader.data[0];
            at[0][1] = leader.data[1];
            int pathCount = 1;
            // Newest to oldest, skipping a point equal to the previous one, so the polyline runs
            // back from the leader over at most four tile centres.
            for (i = leader.queueSize - 1; i >= 0; i--) {
                leader.readPath(i, tmpTile);
                TileMap.cellPosition(tmpTile[0], tmpTile[1], tmpPoint);
                int[] last = at[pathCount - 1];
                if (tmpPoint[0] != last[0] || tmpPoint[1] != last[1]) {
                    at[pathCount][0] = tmpPoint[0];
                    at[pathCount][1] = tmpPoint[1];
                    pathCount++;
                }
            }

            // Walk one tile length back along the polyline measured as |dx| + |dy|, e.g. a first
            // segment of 4944 leaves 6320 to place on the next one; if the whole trail is shorter,
            // the position is left unchanged.
            int remaining = 11264;
            for (i = 0; i < pathCount - 1; i++) {
                int[] segStart = pathPoints[i];
                int[] segEnd = pathPoints[i + 1];
                int x1 = segStart[0];
                int y1 = segStart[1];
                int x2 = segEnd[0];
                int y2 = segEnd[1];
                int dx = x2 - x1;
                if (dx < 0) dx = -dx;
                int dy = y2 - y1;
                if (dy < 0) dy = -dy;
                int segLen = dx + dy;
                if (remaining - segLen > 0) {
                    remaining -= segLen;
                    continue;
                }
                // The heading set points back up the segment toward the leader, e.g. a trail point
                // at larger x gives heading 0, which moves toward smaller x.
                if (dx > dy) {
                    if (x2 > x1) {
                        data[0] = x1 + remaining;
                        direction = 0;
                    } else {
                        data[0] = x1 - remaining;
                        direction = 6;
                    }
                    data[1] = y1;
                } else {
                    if (y2 > y1) {
                        data[1] = y1 + remaining;
                        direction = 3;
                    } else {
                        data[1] = y1 - remaining;
                        direction = 9;
                    }
                    data[0] = x1;
                }
                break;
            }

            if (direction == 3 || direction == 4 || direction == 2) {
                crossed = true;
            }
            if (tileRow == 14) {
                crossed = false;
            }
            int px = data[0];
            px >>= 10;
            int py = data[1];
            py >>= 10;
            tileRow = py / 11;
            tileCol = px / 11;
            // Recorded after the snap so blocking checks can refuse a turn back into this tile.
            if (tileRow != oldRow || tileCol != oldCol) {
                prevCol = oldCol;
                prevRow = oldRow;
            }
            recordPath(tileRow, tileCol);
            updateSpeed();
            return;
        }
        int startTileRow = tileRow;
        int startTileCol = tileCol;
        int origDir = direction;
        int newDir = direction;
        boolean outOfBounds = false;
        // Off-grid units are driven back toward the grid; when two edges apply, the later check
        // decides.
        if (tileRow < 0) {
            outOfBounds = true;
            direction = 9;
        }
        if (tileCol < 0) {
            outOfBounds = true;
            direction = 6;
        }
        if (tileRow > 17) {
            outOfBounds = true;
            direction = 3;
        }
        if (tileCol > 15) {
            outOfBounds = true;
            direction = 0;
        }
        if (outOfBounds) {
            moveAlong(dt);
            updateSpeed();
            return;
        }
        // Tunnel units go straight down; horizontal movers only turn when the next tile is
        // blocked.
        if (inTunnel) {
            direction = 9;
        } else if (direction == 0 || direction == 6) {
            mirrored = false;
            if (direction == 0) {
                newDir = 0;
            } else {
                mirrored = true;
                newDir = 6;
            }
            // Both true means the unit is on row 17 with the grid edge ahead, so it turns up (1 or
            // 5).
            boolean atRight = isOutOfBounds(newDir);
            boolean atLeft = isOutOfBounds(9);
            if (atRight && atLeft) {
                direction = (direction == 0) ? 1 : 5;
            } else if (isBlockedTowards(newDir)) {
                // Above row 17 and not crossed turns down (11 or 7); crossed turns up (1 or 5); on
                // row 17 with crossed false, newDir keeps the heading.
                if (tileRow < 17 && !crossed) {
                    newDir = (direction == 0) ? 11 : 7;
                } else if (crossed) {
                    newDir = (direction == 0) ? 1 : 5;
                }
                // If the turn would leave the grid, try the reverse heading instead.
                if (isOutOfBounds(newDir)) {
                    newDir = (direction == 0) ? 6 : 0;
                }
                if (!isOutOfBounds(newDir)) {
                    // A turn is refused when its target is the tile just left; with no tile left
                    // yet it is taken.
                    if (prevRow != -1 && prevCol != -1) {
                        stepDirection(newDir, tileRow, tileCol, tmpTile);
                        int checkRow = tmpTile[0];
                        int checkCol = tmpTile[1];
                        if (checkRow != prevRow || checkCol != prevCol) {
                            direction = newDir;
                        }
                    } else {
                        direction = newDir;
                    }
                }
            }
        } else if (direction == 9) {
            int rowTop = tileRow * 11 << 10;
            // Centre y of the row, e.g. row 2: 22528 + 5632 = 28160; the turn is chosen only
            // before the unit reaches it.
            rowTop = (rowTop + (rowTop + 11264)) >> 1;
            if (data[1] < rowTop) {
                if (mirrored) {
                    candidateDirs[0] = 10;
                    candidateDirs[1] = 8;
                } else {
                    candidateDirs[0] = 8;
                    candidateDirs[1] = 10;
                }
                // When exactly one candidate leaves the grid, the other is taken; otherwise the
                // unblocked one, or the preferred one when both or neither are blocked.
                for (int i = 0; i < 2; i++) {
                    flags[i] = isOutOfBounds(candidateDirs[i]);
                }
                boolean boundsSame = flags[0] == flags[1];
                int dirChoice;
                if (boundsSame) {
                    for (int i = 0; i < 2; i++) {
                        flags[i] = isBlockedTowards(candidateDirs[i]);
                    }
                    dirChoice = (flags[0] != flags[1]) ? ((flags[0]) ? candidateDirs[1] : candidateDirs[0]) : candidateDirs[0];
                } else {
                    dirChoice = (flags[0]) ? candidateDirs[1] : candidateDirs[0];
                }
                // On row 17 the turn is taken even when blocked.
                if (!isBlockedTowards(dirChoice) || tileRow == 17) {
                    direction = dirChoice;
                }
                // Keep moving down if turning would run into another unit.
                if (boundsSame && direction != 9 && !isBlockedTowards(9)) {
                    computeBounds(tilePos[0], tileOffset[0]);
                    GridMover collisionUnit = null;
                    for (int u = 0; u < UnitGroup.count; u++) {
                        if (u == index) continue;
                        GridMover other = UnitGroup.units[u];
                        if (other.state == 3 || other.state == 4) continue;
                        int otherDir = other.direction;
                        // Only units heading the same horizontal way are checked: turn 8 ends as
                        // 6, so 8, 4 and 6 count; turn 10 ends as 0, so 10, 2 and 0 count.
                        if (direction == 8 && otherDir != 8 && otherDir != 4 && otherDir != 6) continue;
                        if (direction == 10 && otherDir != 10 && otherDir != 2 && otherDir != 0) continue;
                        other.computeBounds(tilePos[1], tileOffset[1]);
                        if (GameState2.overlapsBounds(tilePos[0], tileOffset[0], tilePos[1], tileOffset[1])) {
                            collisionUnit = other;
                            break;
                        }
                    }
                    if (collisionUnit != null) {
                        direction = 9;
                    }
                }
            }
        } else if (direction == 3) {
            // An upward mover always turns before the row centre, preferring 4 (ending as 6); at
            // column 15 with both blocked it takes 2.
            int cellCenterX = tileRow * 11 << 10;
            cellCenterX = (cellCenterX + (cellCenterX + 11264)) >> 1;
            if (data[1] > cellCenterX) {
                if (!isBlockedTowards(4)) {
                    newDir = 4;
                } else if (isBlockedTowards(2)) {
                    if (tileCol < 15) {
                        newDir = 4;
                    } else if (tileCol > 0) {
                        newDir = 2;
                    }
                } else {
                    newDir = 2;
                }
                direction = newDir;
            }
        }

        moveAlong(dt);

        if (direction == 3 || direction == 4 || direction == 2) {
            crossed = true;
        }
        if (tileRow == 14) {
            crossed = false;
        } else if (tileRow == 17 && oldRow != tileRow) {
            stuckCount++;
            if (stuckCount >= 2) {
                stuckCount = 2;
                if (state == 0) {
                    UnitGroup.deploy(tileCol);
                }
            }
        }
        if (tileRow != oldRow || tileCol != oldCol) {
            prevCol = oldCol;
            prevRow = oldRow;
        }
        recordPath(tileRow, tileCol);
        // After a turn away from a hazard, a cell with cell[0] == 1 on the original heading from
        // the starting tile is passed to GameState2.markTile.
        if (GameState2.hasBonusSlot() && direction != origDir && isHazardAhead(origDir)) {
            stepDirection(origDir, startTileRow, startTileCol, tmpTile);
            int row = tmpTile[0];
            int col = tmpTile[1];
            int[] cell = TileMap.getCell(row, col);
            if (cell != null && cell[0] == 1) {
                GameState2.markTile(row, col);
            }
        }
    }

    public final void tick(int dt) {
        if (state == 3) {
            return;
        }
        if (state == 4) {
            // State 4 advances one frame each time data[5] runs below zero, reloading 100; on
            // reaching data[11] frames the unit enters state 3.
            data[5] -= dt;
            if (data[5] < 0) {
                data[4]++;
                if (data[4] == data[11]) {
                    setState(3);
                    return;
                }
                data[5] = 100;
            }
            return;
        }
        // Animates against the frame count of one strip so data[4] stays an index within it, which
        // render shifts by speed; data[11] is restored afterwards.
        if (unitCount > 1) {
            int oldCount = data[11];
            data[11] = unitCount;
            data[6] = 1;
            ActorState.animate(data, dt);
            data[11] = oldCount;
        } else {
            data[4] = 0;
        }
        updateSpeed();
    }

    /**
     * Slot 0 is the oldest entry and queueSize - 1 the newest; a slot at or past queueSize leaves
     * out unchanged.
     */
    private void readPath(int slot, int[] out) {
        if (slot >= queueSize) {
            return;
        }
        int idx = slot + queueHead;
        if (idx >= queueSize) {
            idx -= queueSize;
        }
        int[] rec = recentTiles[idx];
        out[0] = rec[0];
        out[1] = rec[1];
    }

    /**
     * Setting the current state again does nothing.
     */
    public final void setState(int newState) {
        if (state == newState) {
            return;
        }
        state = newState;
        if (newState == 4) {
            TileMap.cellPosition(tileRow, tileCol, data);
            data[4] = 0;
            data[6] = 0;
            ActorState.setKind(data, 18);
            short height = GameState2.tileHeights[18];
            // Raises the sprite by half its height beyond 11, e.g. height 15 moves data[1] up by
            // (4 << 10) >> 1 = 2048.
            if (height > 11) {
                data[1] -= ((height - 11) << 10) >> 1;
            }
            phase = 0;
        } else if (newState == 3) {
            // With cheats enabled and key 1024 pressed, the cell update is skipped, but state is
            // already 3.
            if (GameControl.cheatsEnabled && GameControl.isKeyPressed(1024)) {
                return;
            }
            int row = tileRow;
            int col = tileCol;
            // Rows below 17 have their cell switched to frame 1.
            if (row < 17) {
                int[] cell = TileMap.getCell(row, col);
                if (cell != null) {
                    GameObject.setFrame(cell, 1);
                }
            }
        }
    }

    // Stores the tile in a ring buffer of the last four tiles once its centre has been reached.
    private void recordPath(int row, int col) {
        TileMap.cellPosition(row, col, tileCenter);
        if (queueSize != 0) {
            readPath(queueSize - 1, tmpTile);
            if (row == tmpTile[0] && col == tmpTile[1]) {
                return;
            }
        }
        // Each check returns while the unit has not yet reached the centre along its heading, e.g.
        // heading 6 with x still below the centre.
        if (data[0] < tileCenter[0] && (direction == 6 || direction == 7 || direction == 5)) {
            return;
        }
        if (data[0] > tileCenter[0] && (direction == 0 || direction == 11 || direction == 1)) {
            return;
        }
        if (data[1] > tileCenter[1] && (direction == 3 || direction == 2 || direction == 4)) {
            return;
        }
        if (data[1] < tileCenter[1] && (direction == 9 || direction == 10 || direction == 8)) {
            return;
        }

        // Appends until four entries; after that it overwrites the oldest at queueHead and
        // advances it modulo 4.
        if (queueSize < 4) {
            queueHead = 0;
            recentTiles[queueSize][0] = row;
            recentTiles[queueSize][1] = col;
            queueSize++;
        } else {
            recentTiles[queueHead][0] = row;
            recentTiles[queueHead][1] = col;
            queueHead++;
            if (queueHead >= 4) {
                queueHead -= 4;
            }
        }
    }

    // Writes the tile next to (row, col) in the given direction into out.
    private static void stepDirection(int dir, int row, int col, int[] out) {
        out[0] = row;
        out[1] = col;
        int[] coords;
        // Turning headings give the tile they end in: 2 and 10 end as 0, 4 and 8 end as 6, 1 and 5
        // end as 3, 7 and 11 end as 9.
        switch (dir) {
            case 0:
            case 2:
            case 10:
                coords = out;
                coords[1] = coords[1] - 1;
                return;
            case 1:
            case 3:
            case 5:
                coords = out;
                coords[0] = coords[0] - 1;
                return;
            case 4:
            case 6:
            case 8:
                coords = out;
                coords[1] = coords[1] + 1;
                return;
            case 7:
            case 9:
            case 11:
                coords = out;
                coords[0] = coords[0] + 1;
                return;
        }
    }

    /**
     * Only horizontal headings are checked; the tile ahead counts when it is solid (cell[0] != 0
     * and cell[6] == 0) or GameObject.isDone reports it.
     */
    private boolean isHazardAhead(int dir) {
        if (dir != 0 && dir != 6) {
            return false;
        }
        stepDirection(dir, tileRow, tileCol, tmpTile);
        int[] cell = TileMap.getCell(tmpTile[0], tmpTile[1]);
        if (cell == null) {
            return false;
        }
        if (cell[0] != 0 && cell[6] == 0) {
            return true;
        }
        if (GameObject.isDone(cell)) {
            return true;
        }
        return false;
    }

    /**
     * The grid check comes first, so the cells lookup below stays inside the grid.
     */
    private boolean isBlockedTowards(int dir) {
        if (isOutOfBounds(dir)) {
            return true;
        }
        stepDirection(dir, tileRow, tileCol, tmpTile);
        int row = tmpTile[0];
        int col = tmpTile[1];
        int[] cell = TileMap.cells[row][col];
        if (cell[0] != 0 && cell[6] == 0) {
            return true;
        }
        // Only state 0 units check other units; the unit right after this one is ignored unless it
        // too is in state 0.
        if (state == 0) {
            // False when the unit after this one in UnitGroup.units is in state 1 or 2.
            boolean unitBehindFree = true;
            if (index < UnitGroup.count - 1) {
                GridMover next = UnitGroup.units[index + 1];
                if (next.state == 1 || next.state == 2) {
                    unitBehindFree = false;
                }
            }
            for (int i = 0; i < UnitGroup.count; i++) {
                if (i == index) continue;
                GridMover other = UnitGroup.units[i];
                if (i == index + 1 && other.state != 0) continue;
                if (other.state == 3) continue;
                int rr = other.tileRow;
                int rc = other.tileCol;
                if (rr != row || rc != col) continue;
                if (other.state == 4) {
                    return true;
                }
                // False when the other is not in state 0 or the unit after it is in state 1 or 2.
                boolean otherUnitBehindFree = other.state == 0;
                if (otherUnitBehindFree && i < UnitGroup.count - 1) {
                    GridMover next = UnitGroup.units[i + 1];
                    if (next.state == 1 || next.state == 2) {
                        otherUnitBehindFree = false;
                    }
                }
                // Both flags false: blocked only by a higher index. This flag true: blocked when
                // the other's flag is false or its index is lower. This flag false and the other's
                // true: never blocked.
                if (!unitBehindFree && !otherUnitBehindFree && i > index) {
                    return true;
                }
                if (unitBehindFree && (!otherUnitBehindFree || i <= index)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when the adjacent tile for dir lies outside rows 0 to 17 or columns 0 to 15.
     */
    private boolean isOutOfBounds(int dir) {
        stepDirection(dir, tileRow, tileCol, tmpTile);
        int row = tmpTile[0];
        int col = tmpTile[1];
        if (row < 0) {
            return true;
        }
        if (row > 17) {
            return true;
        }
        if (col < 0) {
            return true;
        }
        if (col > 15) {
            return true;
        }
        return false;
    }

    private void moveAlong(int dt) {
        int speedShift = 10;
        // Distance this step, e.g. phase 22528 and dt 50 give 1126.
        int travel = phase * dt;
        travel /= 1000;
        int prevX = tileCol * 11;
        prevX <<= speedShift;
        int prevY = tileRow * 11;
        prevY <<= speedShift;
        int nextX = prevX + 11264;
        int nextY = prevY + 11264;
        // Centre of the current tile, held to on the cross axis while moving straight.
        int midX = (prevX + nextX) >> 1;
        int midY = (prevY + nextY) >> 1;
        int overshoot;
        switch (direction) {
            case 0:
                data[0] -= travel;
                data[1] = midY;
                break;
            case 1:
                // At the centre, leftover travel carries into the new axis, e.g. x 30000, travel
                // 2500, midX 28160 leaves overshoot 660, so y becomes midY - 660 and the heading
                // becomes 3.
                if (data[0] - travel > midX) {
                    data[0] -= travel;
                    data[1] = midY;
                } else {
                    overshoot = midX - (data[0] - travel);
                    data[1] = midY - overshoot;
                    data[0] = midX;
                    direction = 3;
                }
                break;
            case 2:
                if (data[1] - travel > midY) {
                    data[0] = midX;
                    data[1] -= travel;
                } else {
                    overshoot = (data[1] - travel) - midY;
                    data[0] = midX + overshoot;
                    data[1] = midY;
                    direction = 0;
                }
                break;
            case 3:
                data[0] = midX;
                data[1] -= travel;
                break;
            case 4:
                if (data[1] - travel > midY) {
                    data[1] -= travel;
                    data[0] = midX;
                } else {
                    overshoot = (data[1] - travel) - midY;
                    data[0] = midX + (-overshoot);
                    data[1] = midY;
                    direction = 6;
                }
                break;
            case 5:
                if (data[0] + travel < midX) {
                    data[0] += travel;
                    data[1] = midY;
                } else {
                    data[1] = midY - ((data[0] + travel) - midX);
                    data[0] = midX;
                    direction = 3;
                }
                break;
            case 6:
                data[0] += travel;
                data[1] = midY;
                break;
            case 7:
                if (data[0] + travel < midX) {
                    data[0] += travel;
                    data[1] = midY;
                } else {
                    overshoot = (data[0] + travel) - midX;
                    data[1] = midY + overshoot;
                    data[0] = midX;
                    direction = 9;
                }
                break;
            case 8:
                if (data[1] + travel < midY) {
                    data[0] = midX;
                    data[1] += travel;
                } else {
                    overshoot = (data[1] + travel) - midY;
                    data[0] = midX + overshoot;
                    data[1] = midY;
                    direction = 6;
                }
                break;
            case 9:
                data[0] = midX;
                data[1] += travel;
                break;
            case 10:
                if (data[1] + travel < midY) {
                    data[0] = midX;
                    data[1] += travel;
                } else {
                    overshoot = (data[1] + travel) - midY;
                    data[0] = midX + (-overshoot);
                    data[1] = midY;
                    direction = 0;
                }
                break;
            case 11:
                if (data[0] - travel > midX) {
                    data[0] -= travel;
                    data[1] = midY;
                } else {
                    overshoot = (data[0] - travel) - midX;
                    data[1] += -overshoot;
                    data[0] = midX;
                    direction = 9;
                }
                break;
        }
        int px = data[0];
        px >>= 10;
        int py = data[1];
        py >>= 10;
        tileRow = py / 11;
        tileCol = px / 11;
        // Tunnel cells set inTunnel; it is cleared only in update on row 17.
        int[] cell = TileMap.getCell(tileRow, tileCol);
        if (cell != null && cell[6] == 1) {
            inTunnel = true;
        }
    }

    public final void render(Graphics g) {
        if (state == 3) {
            return;
        }
        // Adds the heading strip offset for drawing only, restoring data[4] so tick keeps
        // animating within one strip.
        if (state != 4) {
            int oldFrame = data[4];
            data[4] = oldFrame + speed;
            ActorState.paint(data, g);
            data[4] = oldFrame;
        } else {
            ActorState.paint(data, g);
        }
        updateBounds();
    }

    /**
     * State picks the ActorState kind (0 gives 4, 2 gives 6, others 5); state 4 keeps its kind and
     * offset.
     */
    private void updateSpeed() {
        int kind = 5;
        switch (state) {
            case 0:
                kind = 4;
                break;
            case 1:
                kind = 5;
                break;
            case 2:
                kind = 6;
                break;
            case 3:
                kind = 5;
                break;
            case 4:
                return;
        }
        if (kind != data[10]) {
            ActorState.setKind(data, kind);
        }
        // E.g. data[11] = 16 gives unitCount 4, so heading 6 draws frames 12 to 15.
        unitCount = data[11] / 4;
        switch (direction) {
            case 0:
            case 1:
            case 11:
                speed = unitCount;
                return;
            case 2:
            case 3:
            case 4:
                speed = unitCount * 2;
                return;
            case 5:
            case 6:
            case 7:
                speed = unitCount * 3;
                return;
            case 8:
            case 9:
            case 10:
                speed = 0;
                return;
        }
    }

    /**
     * Passes this unit's box to TileMap.markRect each time it is drawn.
     */
    public final void updateBounds() {
        computeBounds(boundsMinOut, boundsMaxOut);
        TileMap.markRect(boundsMinOut, boundsMaxOut);
    }

    public boolean boundsCached;
    public int[] boundsMin = new int[2];
    public int[] boundsMax = new int[2];

    // The bounds are computed once and then served from the cache.
    public final void computeBounds(int[] min, int[] max) {
        if (boundsCached) {
            for (int i = 0; i < 2; i++) {
                min[i] = boundsMin[i];
                max[i] = boundsMax[i];
            }
        } else {
            // Box centred on the position, e.g. x 50000 and width 11264 give 44368 to 55632.
            min[0] = data[0] - (data[2] >> 1);
            min[1] = data[1] - (data[3] >> 1);
            max[0] = data[0] + (data[2] >> 1);
            max[1] = data[1] + (data[3] >> 1);
            for (int i = 0; i < 2; i++) {
                boundsMin[i] = min[i];
                boundsMax[i] = max[i];
            }
            boundsCached = true;
        }
    }

    static {
        pathPoints = new int[5][2];
        tmpTile = new int[2];
        tmpPoint = new int[2];
        candidateDirs = new int[2];
        flags = new boolean[2];
        tilePos = new int[2][2];
        tileOffset = new int[2][2];
        tileCenter = new int[2];
        boundsMinOut = new int[2];
        boundsMaxOut = new int[2];
    }
}
