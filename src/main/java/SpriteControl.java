/*
 * Drives a moving sprite whose state is an int array. Position and size are fixed point with 10
 * fractional bits, index 15 is the active flag, 18 and 19 hold velocity, and 20 to 25 hold one
 * pending collision. register keeps the earliest collision found, together with its time, type,
 * tile and other object. update then moves for the whole frame when none is pending (type 6), or
 * only up to the collision time. resolve applies the effect for the collision type, and unregister
 * resets the slot to type 6.
 */
import javax.microedition.lcdui.Graphics;

public final class SpriteControl
{

    /**
     * Other object of each sprite's pending collision, indexed by the sprite's slot at state[25].
     */
    public static int[][] entries;

    /**
     * Shared scratch vectors. computeOffset returns corner itself, so read the result before
     * calling it again.
     */
    public static int[] tempBuffer;
    public static int[] corner;
    public static int[] scaledPos;
    public static int[] hitBox;
    
    /**
     * Starts inactive and unmirrored, with a velocity of (0, -1024), which is -1.0 in fixed point,
     * so the sprite moves toward smaller y.
     */
    public static void init(int[] state, int scale) {
        ActorState.reset(state);
        state[16] = scale;
        state[15] = 0;
        setVelocity(state, 0, -1024);
        ActorState.setKind(state, 10);
        state[17] = 0;
    }
    
    public static void setMirrored(int[] state, boolean mirrored)
    {
        state[17] = (mirrored ? 1 : 0);
        if(mirrored)
        {
            // Picks the bonus graphic from the horizontal velocity: below 0 gives 16, exactly 0
            // gives 17 and above 0 gives 18. Sizes are shifted left by 10 into fixed point and the
            // frame restarts at 0.
            int j = (state[18] >= 0) ? 17 : 16;
            if(state[18] > 0)
                j = 18;
            state[2] = GameState2.bonusWidths[j] << 10;
            state[3] = GameState2.bonusHeights[j] << 10;
            state[11] = GameState2.bonusTileTable[j];
            state[4] = 0;
        } else
        {
            state[2] = GameState2.tileWidths[10] << 10;
            state[3] = GameState2.tileHeights[10] << 10;
        }
    }

    public static void setVelocity(int[] state, int vx, int vy)
    {
        state[18] = vx;
        state[19] = vy;
    }

    public static void setActive(int[] state, int value) {
        // Only a real change does anything. On deactivation, the tile area under the sprite's last
        // bounds is marked before the flag clears.
        if (state[15] != value) {
            if (value == 0) {
                ActorState.computeBounds(state, ActorState.minCorner, ActorState.maxCorner);
                TileMap.markRect(ActorState.minCorner, ActorState.maxCorner);
            }
            state[15] = value;
        }
    }

    public static void update(int[] state, int dt) {
        boolean offField = false;
        if (state[15] == 0) {
            return;
        }
        ActorState.animate(state, dt);
        // Type 6 means no pending collision, so the sprite moves the full dt. Otherwise it moves
        // only state[22], the time to impact.
        if (state[23] == 6) {
            moveBy(state, dt);
        } else {
            moveBy(state, state[22]);
        }
        // deactivate once it leaves the playfield
        if (state[1] + (state[3] >> 1) < 0 || state[0] + (state[2] >> 1) < 0 || state[0] - (state[2] >> 1) >= 176 << 10) {
            offField = true;
        }
        if (offField) {
            state[15] = 0;
        }
    }

    public static void render(int[] state, Graphics g) {
        if (state[15] == 0) {
            return;
        }
        // Mirrored sprites draw the bonus graphic centred on the position plus the map origin.
        // state[11] equal to 1 draws it whole; otherwise frame state[4] is taken as a vertical
        // strip, starting at row h*frame.
        if (state[17] == 1) {
            int j = 0;
            j = (state[18] >= 0) ? 17 : 16;
            if (state[18] > 0) {
                j = 18;
            }
            Sprite sprite = GameState2.bonusSprites[j];
            short w = GameState2.bonusWidths[j];
            short h = GameState2.bonusHeights[j];
            int px = (state[0] >> 10) - (w >> 1) + TileMap.origin[0][0];
            int py = (state[1] >> 10) - (h >> 1) + TileMap.origin[0][1];
            if (state[11] == 1) {
                sprite.draw(g, px, py);
            } else {
                sprite.drawRegion(g, 0, h * state[4], w, h, px, py, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            ActorState.paint(state, g);
        }
        ActorState.refreshBounds(state);
    }

    public static void attachTo(int[] state, int[] src) {
        // An active sprite keeps its position. On level 1 it starts 1024 (one unit) above the
        // source; on other levels it is offset by stepCounter.
        if (state[15] == 1) {
            return;
        }
        state[0] = src[0];
        state[1] = (GameState2.levelIndex == 1) ? src[1] - 1024 : src[1] + GameState2.stepCounter;
        state[15] = 1;
    }

    public static int[] computeOffset(int[] state) {
        if (state[18] < 0) {
            // Example: with a 16 px width, state[2] is 16384 and 3 << 9 is 1536, so moving left
            // gives -8192 + 1536 = -6656.
            corner[0] = -(state[2] >> 1) + (3 << 9);
        } else if (state[18] > 0) {
            corner[0] = 0;
        } else {
            corner[0] = (state[2] >> 1) - (3 << 9);
        }
        corner[1] = -(state[3] >> 1) + (3 << 9);
        return corner;
    }

    // keeps only the earliest pending collision
    public static void register(int[] state, int timeLeft, int type, int[] other, int tileX, int tileY) {
        // -1 marks an empty slot. A later collision, or one at the same time, is ignored: with 40
        // pending, 25 replaces it but 40 does not.
        if (state[22] == -1 || timeLeft < state[22]) {
            state[22] = timeLeft;
            entries[state[25]] = other;
            state[20] = tileX;
            state[21] = tileY;
            state[23] = type;
        }
    }

    public static void unregister(int[] state) {
        state[21] = -1;
        state[20] = -1;
        entries[state[25]] = null;
        state[22] = -1;
        state[23] = 6;
    }

    public static void moveBy(int[] state, int dt) {
        if (state[15] == 0) {
            return;
        }
        // Velocity times speed times dt, each fixed-point product shifted down by 10. Example:
        // speed 1024, dt 16 and vy -1024 give 1024*16 >> 10 = 16, then -1024*16 >> 10 = -16.
        scaledPos[0] = state[18] * (state[16] * dt >> 10) >> 10;
        scaledPos[1] = state[19] * (state[16] * dt >> 10) >> 10;
        TileMap.addVectors(state, state, scaledPos);
    }
    
    // applies the pending collision recorded by register
    public static void resolve(int[] state)
    {
        int[] gameobject = null;
        GridMover mover = null;
        boolean updateNeighbours = true;
        int oldState = 0;
        if(state[23] == 6)
            return;
        // Tile hit. The sprite moves to the impact point. Cell types 1 to 3 step to the next frame
        // unless done, and type 4 scores 1 and resets to frame 0; each of these starts an actor at
        // the cell. The sprite then always deactivates.
        if(state[23] == 0)
        {
            moveBy(state, state[22]);
            int gx = state[20];
            int gy = state[21];
            gameobject = TileMap.getCell(gx, gy);
            if(gameobject != null)
            {
                switch(gameobject[0])
                {
                case 1:
                case 2:
                case 3:
                    if(!GameObject.isDone(gameobject))
                    {
                        GameObject.setFrame(gameobject, gameobject[0] + 1);
                        TileMap.cellPosition(gx, gy, tempBuffer);
                        Actor.tryStart(tempBuffer, true);
                    }
                    break;
                case 4:
                    GameState.addScore(1);
                    GameObject.setFrame(gameobject, 0);
                    TileMap.cellPosition(gx, gy, tempBuffer);
                    Actor.tryStart(tempBuffer, true);
                    break;
                }
            }
            state[15] = 0;
        } else
        if(state[23] == 1)
        {
            // Unit hit. With an empty slot nothing changes and the sprite stays active.
            if(entries[state[25]] != null)
            {
                mover = UnitGroup.units[entries[state[25]][15]];
                int gx = state[20];
                int gy = state[21];
                TileMap.cellPosition(gx, gy, hitBox);
                if(mover.state != 4)
                    mover.setPosition(hitBox);
                // oldState is the state from before any setState below; it decides the reward.
                oldState = mover.state;
                int tileId = GameState2.levelTileTable[GameState2.levelIndex][18];
                // Columns 17 and beyond, or levels whose tile entry 18 is not positive, put the
                // unit in state 3. Otherwise a unit already in state 4 updates neighbours only
                // while data[4] is below 6.
                if(gx >= 17)
                {
                    mover.setState(3);
                } else
                if(tileId > 0)
                {
                    if(mover.state == 4)
                    {
                        updateNeighbours = mover.data[4] < 6;
                    } else
                    {
                        gameobject = TileMap.getCell(gx, gy);
                        if(gameobject != null)
                        {
                            GameObject.setFrame(gameobject, 0);
                            mover.setState(4);
                        }
                    }
                } else
                {
                    mover.setState(3);
                }
                if(updateNeighbours)
                {
                    int index = mover.index;
                    // The next unit in state 1 or 2 moves to 0, and the previous unit in state 1
                    // moves to 2. A unit that was in state 0 earns a 100-point hit; any other
                    // earns 10 score.
                    if(index < UnitGroup.count - 1 && (UnitGroup.units[index + 1].state == 1 || UnitGroup.units[index + 1].state == 2))
                        UnitGroup.units[index + 1].setState(0);
                    if(index > 0 && UnitGroup.units[index - 1].state == 1)
                        UnitGroup.units[index - 1].setState(2);
                    mover.updateBounds();
                    if(oldState == 0)
                        GameState.addHit(100, 0);
                    else
                        GameState.addScore(10);
                }
                // The cue plays and the sprite ends even when updateNeighbours is false.
                GameState2.playCompleteCue();
                state[15] = 0;
            }
        } else
        if(state[23] == 2)
        {
            int[] target = entries[state[25]];
            ProjectileController.respawn(target);
            Actor.beginIdle(target);
            int gx = ActorState.tileX(target);
            int gy = ActorState.tileY(target);
            int score = 300;
            int carX = ActorState.tileX(Vehicle.state);
            // Score grows as the target's tile column nears the vehicle's: a distance of 1 gives
            // 900, 3 gives 600 and 5 gives 300.
            boolean cx = Math.abs(gx - carX) < 4;
            if(Math.abs(gx - carX) < 2)
                score = 900;
            else
            if(cx)
                score = 600;
            GameState.addHit(score, 2);
            GameState.addLabel(gx, gy, score);
            GameState2.playStartCue();
            GameState2.tryAssist(target);
            state[15] = 0;
        } else
        if(state[23] == 3)
        {
            int[] target = entries[state[25]];
            // The sprite is used up only against an active target, and an assist is tried only if
            // the hit deactivated it. The cue plays either way.
            if(target[15] == 1)
            {
                Ship.onHit(target);
                state[15] = 0;
                if(target[15] == 0)
                    GameState2.tryAssist(target);
            }
            GameState2.playStartCue();
        } else
        if(state[23] == 4)
        {
            int[] target = entries[state[25]];
            // Fixed 1000-point hit. The target goes idle and is deactivated.
            GameState.addHit(1000, 1);
            GameState2.tryAssist(target);
            Actor.beginIdle(target);
            Projectile.deactivate(target);
            state[15] = 0;
            GameState2.playStartCue();
        }
    }
    
    static 
    {
        // Three slots, so state[25] must be 0, 1 or 2.
        entries = new int[3][];
        tempBuffer = new int[2];
        corner = new int[2];
        scaledPos = new int[2];
        hitBox = new int[2];
    }
}
