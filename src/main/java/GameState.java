import javax.microedition.lcdui.Graphics;

/**
 * Global score, lives, popup and status-bar state. All members are static. Positions use TileMap
 * coordinates: pixels shifted left by 10, with 11 px per tile (11264 in fixed point).
 */
public final class GameState {

    // --- Static fields ---
    public static int     score;
    /** Number of remaining lives. */
    public static         int lives;

    /**
     * Value popups are stored in parallel arrays indexed by slot, at most 10. slotCount is one
     * past the highest slot still showing, so slots below it may already have expired (timer 0).
     */
    public static byte[]   slotX   = new byte[10];
    public static byte[]   slotY   = new byte[10];
    /**
     * Screen-pixel [x, y] of each popup's text, recomputed by placeLabel on every draw.
     */
    public static int[][]  labelPos = new int[10][2];
    public static int[]    slotValue = new int[10];
    public static int[]    slotTimer = new int[10];
    public static int      slotCount;

    /** Current screen id whose badge is shown; 8 means no badge. */
    public static         int     screenId;

    /** Whether the bonus countdown timer is running. */
    public static         boolean timerActive;

    /**
     * Remaining bonus countdown in ticks. 0 means no countdown, so update never expires it.
     */
    public static         int     timerLimit;

    /** Per-type hit counts (indexed by type 0-3). */
    public static int[] hitCounts = {0, 0, 0, 0};

    /**
     * How many times setScreen has restarted the notice flash. It is held at 3 once exceeded.
     */
    public static         int      failCount;

    /** Flash timer for the notice text; the text is shown while it is below 5000. */
    public static         int      noticeTimer;

    /** Flash timer for the lives icon after an extra life; it flashes while below 5000. */
    public static         int      idleTimer;

    /** Small HUD icon sprite (drawn before the lives count). */
    public static         Sprite hudSprite;

    // --- Reusable bounds arrays ---
    public static         int[]    rectA = new int[2];
    /**
     * rectA/rectB bound a popup and rectD/rectE bound the notice, both for TileMap.markRect. rectC
     * receives a cell centre. All are 10-bit fixed point and are overwritten on each use.
     */
    public static         int[]    rectB = new int[2];
    public static         int[]    rectC = new int[2];
    public static         int[]    rectD = new int[2];
    public static         int[]    rectE = new int[2];

    public GameState() {
    }

    // --- Initialization ---

    /**
     * Resets the game state and loads the HUD icon sprite.
     */
    public static void init() {
        resetState();
        hudSprite = SpriteLoader.loadSprite(1645020295);
    }

    private static void resetState() {
        score = 0;
        for (int i = 0; i < 4; i++) {
            hitCounts[i] = 0;
        }

        lives        = 3;
        slotCount    = 0;

        // The status fields are reset only when gameMode is 1. In other modes they keep their
        // previous values.
        if (GameState2.gameMode == 1) {
            screenId     = 8;
            timerActive  = false;
            timerLimit   = 0;
            failCount    = 0;
            // 5001 rather than 5000 keeps the flash idle while letting setScreen start it, since
            // setScreen requires a value above 5000.
            noticeTimer  = 5001;
        }

        // Any value of 5000 or more shows the lives icon steadily.
        idleTimer = 5001;
    }

    // --- Timer updates ---

    /**
     * Advances the notice and bonus countdown timers (if gameMode is 1), the
     * lives icon flash timer and the per-slot label timers, then trims
     * {@code slotCount} to just past the last active slot.
     *
     * @param delta elapsed time in ticks
     */
    public static void update(int delta) {
        if (GameState2.gameMode == 1) {
            if (noticeTimer < 5000) {
                noticeTimer += delta;
            }

            // Expiry goes through setTimerActive(false), which also clears timerActive and zeroes
            // the limit.
            if (timerLimit > 0) {
                timerLimit -= delta;
                if (timerLimit <= 0) {
                    setTimerActive(false);
                }
            }

            // While this holds, setTimerActive(true) reloads timerLimit on every update. The
            // countdown therefore only runs down after the condition ends.
            if (screenId == 2
                    && GameState2.countActivePanels() == 3) {
                setTimerActive(true);
            }
        }

        if (idleTimer < 5000) {
            idleTimer += delta;
        }

        // An expired slot gets timer 0 and marks the tiles under its text dirty, so the tile
        // redraw erases it.
        int activeCount = 0;
        for (int i = 0; i < slotCount; i++) {
            if (slotTimer[i] > 0) {
                slotTimer[i] -= delta;
                if (slotTimer[i] <= 0) {
                    slotTimer[i] = 0;
                    placeLabel(i, true);
                }
            }
            if (slotTimer[i] > 0) {
                activeCount = i + 1;
            }
        }
        // Only trailing expired slots are dropped. addLabel appends at slotCount, so an expired
        // slot below an active one is not reused until every slot above it expires.
        slotCount = activeCount;
    }

    // --- Drawing ---

    /**
     * Draws the score at the top-left, the remaining lives at the top-right,
     * and active value popups.
     *
     * @param g the graphics context
     */
    public static void drawScore(Graphics g) {
        Object inputState = null;
        BitmapFont font = GameControl.font;

        String scoreStr = String.valueOf(score);
        g.setColor(0);
        // The black box erases the previous score before redrawing. Its width is the digit count
        // times the width of '9'.
        g.fillRect(1, 1, font.charWidth('9') * scoreStr.length(), font.lineHeight);
        font.drawStringAt(g, scoreStr, 1, 1, 0, 0,
                GameControl.screenWidth, GameControl.screenHeight);

        // Shows the spare lives, excluding the one in play and never negative. Lives 3 displays 2;
        // lives 0 displays 0.
        String livesStr = String.valueOf(Math.max(0, lives - 1));
        g.setColor(0);
        int lifeTextWidth = font.charWidth('9') * livesStr.length();
        int lineH = font.lineHeight;
        // Right-aligns the icon, a 2 px gap, then the digits ending at the screen edge. With width
        // 176, one 6 px digit and an 8 px icon, the icon sits at 160 and the digits at 170.
        int rightX = GameControl.screenWidth - lifeTextWidth - hudSprite.width - 2;
        int xLabel = rightX + hudSprite.width + 2;
        g.fillRect(rightX, 1, lifeTextWidth + hudSprite.width + 2, lineH);

        // Blinks in 500-tick halves: shown for 0–499, hidden for 500–999 and so on, then steady
        // from 5000.
        if (idleTimer >= 5000 || idleTimer / 500 % 2 == 0) {
            hudSprite.draw(g, rightX, 1);
        }
        font.drawStringAt(g, livesStr, xLabel, 1, 0, 0,
                GameControl.screenWidth, GameControl.screenHeight);

        for (int i = 0; i < slotCount; i++) {
            if (slotTimer[i] > 0 && GameState2.gameState != 3) {
                String popText = String.valueOf(slotValue[i]);
                // Recomputed without marking dirty; the tiles are marked only when the popup
                // expires.
                placeLabel(i, false);
                // Clipped to the maze rectangle given by TileMap.origin.
                font.drawStringAt(g, popText, labelPos[i][0], labelPos[i][1], TileMap.origin[0][0], TileMap.origin[0][1], TileMap.origin[1][0], TileMap.origin[1][1]);
            }
        }
    }

    /**
     * Centres the slot's value text on its cell centre in screen pixels. The text is clamped
     * horizontally between origin[0][0] and origin[1][0]; the vertical position is not clamped.
     * With markDirty, also marks the tiles under the text for redraw.
     */
    private static void placeLabel(int slot, boolean markDirty) {
        TileMap.cellPosition(slotX[slot], slotY[slot], rectC);
        BitmapFont font = GameControl.font;
        int textWidth = font.stringWidth(String.valueOf(slotValue[slot]));
        // Converts fixed point to pixels. Column 3 has centre 3 × 11264 + 5632 = 39424, i.e. 38
        // px. A 12 px text then starts 6 px left of that, plus the origin.
        labelPos[slot][0] = (rectC[0] >> 10) + TileMap.origin[0][0] - (textWidth >> 1);
        labelPos[slot][1] = (rectC[1] >> 10) + TileMap.origin[0][1] - (font.lineHeight >> 1);
        if (labelPos[slot][0] < TileMap.origin[0][0]) {
            labelPos[slot][0] = TileMap.origin[0][0];
        } else if (labelPos[slot][0] + textWidth > TileMap.origin[1][0]) {
            labelPos[slot][0] = TileMap.origin[1][0] - textWidth;
        }
        if (markDirty) {
            // Shift binds looser than minus, so the whole maze-relative pixel difference is scaled
            // by 1024 for markRect.
            rectA[0] = labelPos[slot][0] - TileMap.origin[0][0] << 10;
            rectB[0] = labelPos[slot][0] + textWidth - TileMap.origin[0][0] << 10;
            rectA[1] = labelPos[slot][1] - TileMap.origin[0][1] << 10;
            rectB[1] = labelPos[slot][1] + font.lineHeight - TileMap.origin[0][1] << 10;
            TileMap.markRect(rectA, rectB);
        }
    }

    /**
     * Draws two filled rectangles: one covering the top border (0 to originY)
     * and one covering the bottom border (bottom to screen height).
     *
     * @param g the graphics context
     */
    public static void drawBorders(Graphics g) {
        // Blanks the band above the maze and everything below it.
        g.setColor(0);
        g.fillRect(0, 0, GameControl.screenWidth, TileMap.origin[0][1]);
        g.fillRect(0, TileMap.origin[0][1] + TileMap.origin[1][1], GameControl.screenWidth, GameControl.screenHeight - TileMap.origin[1][1]);
    }

    /**
     * Draws the current screen badge at the bottom of the screen and the
     * flashing notice text at the bottom right.
     *
     * @param g the graphics context
     */
    public static void drawStatus(Graphics g) {
        if (screenId != 8) {
            Sprite icon = GameState2.bonusSprites[screenId];
            byte tileCount = GameState2.bonusTileTable[screenId];
            // The second frame row is used only for a two-frame badge while the bonus timer runs.
            int frameRow = (timerActive && tileCount == 2) ? 1 : 0;
            short frameW = GameState2.bonusWidths[screenId];
            short frameH = GameState2.bonusHeights[screenId];

            // The badge sits at x 0 with its bottom edge on the maze bottom.
            icon.drawRegion(g, 0, frameH * frameRow, frameW, frameH, 0,
                    TileMap.origin[0][1] + TileMap.origin[1][1] - frameH,
                    Graphics.TOP | Graphics.LEFT);
        }

        if (noticeTimer < 5000) {
            String noticeText = ResourceCache.getString(1629422800);
            g.setColor(0);
            int textW = GameControl.font.stringWidth(noticeText);
            int rx    = GameControl.screenWidth  - textW;
            int ry    = GameControl.screenHeight - GameControl.font.lineHeight;
            // The box is cleared every frame, so the hidden blink phase erases the text.
            g.fillRect(rx, ry, textW, GameControl.font.lineHeight);
            // Same 500-tick blink as the lives icon.
            if (noticeTimer / 500 % 2 == 0) {
                GameControl.font.drawStringAt(g, noticeText, rx, ry, 0, 0,
                        GameControl.screenWidth, GameControl.screenHeight);
            }
            // Marks the tiles under the notice dirty, in maze-relative pixels scaled by 1024.
            rectD[0] = rx - TileMap.origin[0][0] << 10;
            rectD[1] = ry - TileMap.origin[0][1] << 10;
            rectE[0] = rx + textW - TileMap.origin[0][0] << 10;
            rectE[1] = ry + GameControl.font.lineHeight - TileMap.origin[0][1] << 10;
            TileMap.markRect(rectD, rectE);
        }
    }

    // --- Hit/score logic ---

    /**
     * Records a hit: increments the per-type hit count
     * and adds the supplied point value to the score.
     *
     * @param points point value
     * @param type   hit type (0–3)
     */
    public static void addHit(int points, int type) {
        // type must be 0–3. Other values throw ArrayIndexOutOfBoundsException before the score
        // changes.
        hitCounts[type]++;
        addScore(points);
    }

    /**
     * Adds points to the score and awards an extra life every time the score
     * crosses a threshold (every 25 000 points when gameMode is 1, every
     * 10 000 otherwise). Resets the lives icon flash timer when a new life is
     * earned and plays the appropriate sound.
     *
     * @param points points to add
     */
    public static void addScore(int points) {
        int threshold = (GameState2.gameMode == 1)
                ? 25000
                : 10000;
        // Counting whole thresholds detects a crossing: in mode 1, 24 900 + 200 gives 0 then 1, so
        // one extra life. Crossing several thresholds in one call still gives only one life, and
        // negative points never remove a life.
        int prev   = score / threshold;
        score      += points;
        int next   = score / threshold;
        if (next > prev) {
            lives++;
            idleTimer = 0;
            GameState2.pulse(GameState2.levelIndex == 0 ? 184550625 : 184550631);
        }
    }

    // --- Lives ---

    /**
     * Removes one life (called when the player loses a life).
     */
    public static void loseLife() {
        // Never goes below 0.
        if (lives > 0) lives--;
    }

    /**
     * Sets the number of lives directly to {@code count}.
     *
     * @param count new life count
     */
    public static void setLives(int count) {
        // Not clamped; drawScore still displays at least 0.
        lives = count;
    }

    /**
     * @return the current score value
     */
    public static int getScore() {
        return score;
    }

    // --- Value label ---

    /**
     * Adds a new value popup at the given cell.
     * Only records the slot if {@code slotCount < 10} to prevent array overflow.
     *
     * @param row  cell row
     * @param col  cell column
     * @param time value to display
     */
    public static void addLabel(int row, int col, int time) {
        // When all 10 slots are in use, the popup is dropped.
        if (slotCount < 10) {
            // Narrowed to byte; rows 0–17 and columns 0–15 fit.
            slotX[slotCount]     = (byte) row;
            slotY[slotCount]     = (byte) col;
            slotValue[slotCount] = time;
            // Each popup lasts 1000 ticks.
            slotTimer[slotCount++] = 1000;
        }
    }

    // --- Screen management ---

    /**
     * Switches to the given screen id and marks the old badge area for redraw.
     * Switching to any id other than 8 while the notice timer is idle restarts
     * the notice flash, at most three times. Ids 7 and 6 are handled as
     * special cases.
     *
     * @param levelId new screen id
     */
    public static void setScreen(int levelId) {
        // Checked before the same-screen return, so this can fire even when the screen does not
        // change. The first three restarts start the flash. After that failCount stays 3 and the
        // notice stays idle.
        if (levelId != 8 && noticeTimer >= 5000) {
            failCount++;
            if (failCount > 3) {
                failCount = 3;
                noticeTimer = 5001;
            } else {
                noticeTimer = 0;
            }
        }

        if (screenId == levelId) {
            return;
        }

        if (levelId != 8) {
            GameState2.pulse(184550637);
        }

        // Borrows ActorState's corner arrays as scratch; their previous contents are overwritten.
        int[] clearMin = ActorState.minCorner;
        int[] clearMax = ActorState.maxCorner;

        // Mark the old badge area for redraw
        int oldIdx = screenId;
        Sprite oldSprite = GameState2.bonusSprites[oldIdx];
        if (oldSprite != null) {
            clearMin[0] = 0;
            clearMax[0] = GameState2.bonusWidths[oldIdx]  << 10;
            // The marked area ends at the maze bottom, 202752 = 18 rows × 11 px × 1024.
            clearMin[1] = 202752 - (GameState2.bonusHeights[oldIdx] << 10);
            clearMax[1] = 202752;
            TileMap.markRect(clearMin, clearMax);
        }

        // screenId is 7 only during handleInput and is restored afterwards. If the previous screen
        // was 8, the 7 stays.
        if (levelId == 7) {
            int prev = screenId;
            screenId = levelId;
            GameState2.handleInput();
            if (prev != 8) {
                screenId = prev;
            }
        } else if (levelId == 6) {
            if (screenId == 8) {
                screenId = levelId;
            }
            Vehicle.setMode(3);
        } else {
            screenId = levelId;
        }
    }

    /**
     * Starts or stops the bonus countdown timer and resets the bonus
     * time value for the current screen.
     *
     * @param active {@code true} to start the timer, {@code false} to stop it
     */
    public static void setTimerActive(boolean active) {
        timerActive = active;
        if (active) {
            // Screens other than 0–4 leave the limit at 0. timerActive then stays true with no
            // countdown until it is switched off.
            timerLimit = 0;
            switch (screenId) {
                case 0: timerLimit = GameConfig.effectTime; break;
                case 1: timerLimit = GameConfig.recoverTime; break;
                case 2: timerLimit = GameConfig.bounceTime; break;
                case 3: timerLimit = GameConfig.shotTime; break;
                case 4: timerLimit = GameConfig.driftTime; break;
                default: break;
            }
        } else {
            timerLimit = 0;
        }
    }

}
