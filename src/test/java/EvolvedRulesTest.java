/*
 * Checks item rules of evolved mode on the game's static classes: a Before hook silences sound and
 * vibration, sets evolved mode, resets all 18 by 16 cells to frame 0 and frees the five pickup
 * slots, and each test then drives drops, the power-up timer or a burst directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The rules that the evolved mode's items rest on, run on the game's classes directly. */
public class EvolvedRulesTest {
    @Before
    public void quietEvolvedField() {
        SoundPlayer.soundEnabled = false;
        SoundPlayer.vibrationEnabled = false;
        GameState2.gameMode = 1;
        for (int row = 0; row < 18; row++) {
            for (int col = 0; col < 16; col++) {
                GameObject.initObject(TileMap.cells[row][col], 0, new int[2], row, col);
            }
        }
        for (int i = 0; i < 5; i++) {
            GameState2.pickups[i][16] = 0;
        }
    }

    @Test
    public void droppedItemsAreOfTheLevelsEnabledTypes() {
        GameConfig.itemTypeCount = 2;
        GameConfig.itemTypes[0] = 3;
        GameConfig.itemTypes[1] = 5;
        boolean[] seen = new boolean[8];
        for (int i = 0; i < 40; i++) {
            // Slot 0 is freed before each try so that every drop lands there.
            GameState2.pickups[0][16] = 0;
            GameState2.tryAssist(new int[] { 50000, 50000 });
            seen[GameState2.pickups[0][15]] = true;
        }
        assertTrue(seen[3] && seen[5]);
        for (int type = 0; type < 8; type++) {
            assertEquals(type == 3 || type == 5, seen[type]);
        }
        GameConfig.itemTypeCount = 0;
        GameState2.pickups[0][16] = 0;
        // With no enabled types, nothing drops.
        GameState2.tryAssist(new int[] { 50000, 50000 });
        assertEquals(0, GameState2.pickups[0][16]);
    }

    @Test
    public void aPowerUpsTimerRunsDownFromItsLimit() {
        GameConfig.shotTime = 1000;
        GameState.screenId = 3;
        GameState.setTimerActive(true);
        assertEquals(1000, GameState.timerLimit);
        // 600 of 1000 ms leaves 400; 500 more overshoots it and stops the timer.
        GameState.update(600);
        assertTrue(GameState.timerActive);
        assertEquals(400, GameState.timerLimit);
        GameState.update(500);
        assertFalse(GameState.timerActive);
        GameState.screenId = 5;
        // Screen 5 loads a limit of 0.
        GameState.setTimerActive(true);
        assertEquals(0, GameState.timerLimit);
    }

    @Test
    public void aBurstClearsWhatIsInItsReachOnly() {
        // 73216, six and a half cells of reach.
        GameConfig.shotRange = 650 * 11264 / 100;
        GameState2.bonusWidths[20] = 11;
        GameObject.setFrame(TileMap.cells[5][6], 1);
        GameObject.setFrame(TileMap.cells[5][14], 1);
        int[] bomb = GameState2.explosion;
        int[] at = { 5 * 11264 + 5632, 5 * 11264 + 5632 };
        Sprite.start(bomb, at, 3);
        bomb[17] = 0;
        GameState.score = 0;
        GameState2.inputFlags[0] = true;
        Explosion.update(bomb, 10);
        GameState2.inputFlags[0] = false;
        // The cell one column from the centre is cleared and scores 1, the one nine columns away
        // is out of reach, and the burst then ends with slot 16 at 0.
        assertEquals(0, TileMap.cells[5][6][0]);
        assertEquals(1, TileMap.cells[5][14][0]);
        assertEquals(1, GameState.score);
        assertEquals(0, bomb[16]);
    }
}
