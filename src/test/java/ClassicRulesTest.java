/*
 * Checks classic rules on the game's static classes without the emulator: a Before hook silences
 * sound and empties all 18 by 16 cells, the helpers build cell-centre positions and a lone chain
 * head, and each test steps the objects or calls the scoring, shot and sweep code directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The rules that classic play rests on, run on the game's classes directly. */
public class ClassicRulesTest {
    @Before
    public void quietEmptyField() {
        SoundPlayer.soundEnabled = false;
        GameState2.gameMode = 0;
        GameState2.levelIndex = 0;
        for (int row = 0; row < 18; row++) {
            for (int col = 0; col < 16; col++) {
                TileMap.cells[row][col][0] = 0;
            }
        }
    }

    private static int[] at(int col, int row) {
        // A cell's centre: one cell is 11264 in position units and half a cell is 5632.
        return new int[] { col * 11264 + 5632, row * 11264 + 5632 };
    }

    private static int row(GridMover unit) {
        return unit.data[1] / 11264;
    }

    private static int col(GridMover unit) {
        return unit.data[0] / 11264;
    }

    /** One head heading along row 1 from the given column. */
    private static GridMover head(int col, int dir) {
        UnitGroup.init(1, 1);
        GridMover unit = UnitGroup.units[0];
        // Direction 0 heads toward column 0 and direction 6 toward higher columns, as the two
        // turning tests show.
        unit.spawn(0, 0, at(col, 1), dir);
        unit.setDelay(60000);
        return unit;
    }

    @Test
    public void anExtraLifeComesWithEachTenThousandAndEachTwentyFiveThousandInEvolved() {
        GameState.score = 9990;
        GameState.lives = 3;
        // 9990 + 20 = 10010 crosses 10000 for a fourth life; 19010 crosses nothing; addHit's 1000
        // reaches 20010 for a fifth.
        GameState.addScore(20);
        assertEquals(4, GameState.lives);
        GameState.addScore(9000);
        assertEquals(4, GameState.lives);
        GameState.addHit(1000, 1);
        assertEquals(5, GameState.lives);
        GameState2.gameMode = 1;
        GameState.score = 24990;
        // In evolved mode the step is 25000, and reaching it exactly is enough: 24995 gives
        // nothing, 25000 a sixth life.
        GameState.addScore(5);
        assertEquals(5, GameState.lives);
        GameState.addScore(5);
        assertEquals(6, GameState.lives);
    }

    @Test
    public void theChainTurnsDownAndBackAtTheEdge() {
        GridMover unit = head(2, 0);
        // From column 2 on row 1 the head reaches column 0, drops to row 2 and then comes back
        // along it.
        for (int i = 0; i < 20 && row(unit) == 1; i++) {
            unit.update(50);
        }
        assertEquals(2, row(unit));
        assertEquals(0, col(unit));
        for (int i = 0; i < 10; i++) {
            unit.update(50);
        }
        assertEquals(2, row(unit));
        assertTrue(col(unit) > 0);
    }

    @Test
    public void theChainTurnsDownAndBackAtAMushroom() {
        // A mushroom at column 8 of row 1 makes a head moving up the columns drop at column 7 and
        // turn back.
        GameObject.setFrame(TileMap.cells[1][8], 1);
        GridMover unit = head(3, 6);
        for (int i = 0; i < 40 && row(unit) == 1; i++) {
            unit.update(50);
        }
        assertEquals(2, row(unit));
        assertEquals(7, col(unit));
        for (int i = 0; i < 10; i++) {
            unit.update(50);
        }
        assertTrue(col(unit) < 7);
    }

    @Test
    public void aShotPartStopsAndSplitsTheChain() {
        UnitGroup.init(4, 1);
        for (int i = 0; i < 4; i++) {
            // Four units on row 5, columns 8 down to 5: the first leads, the last ends the chain,
            // and the two between follow.
            UnitGroup.units[i].spawn(i, i == 0 ? 0 : i == 3 ? 2 : 1, at(8 - i, 5), 0);
        }
        int[] shot = Vehicle.shots[0];
        shot[25] = 0;
        SpriteControl.unregister(shot);
        GameState.score = 0;
        // Shooting unit 1 scores 10, puts it in state 4 and leaves two chains, each led by a unit
        // in state 0.
        SpriteControl.register(shot, 0, 1, UnitGroup.units[1].data, 5, 7);
        SpriteControl.resolve(shot);
        assertEquals(10, GameState.score);
        assertEquals(4, UnitGroup.units[1].state);
        assertEquals(0, UnitGroup.units[0].state);
        assertEquals(0, UnitGroup.units[2].state);
    }

    @Test
    public void sweepsFindMovingContactsAndMissPassingOnes() {
        int[] a0 = { 0, 0 };
        int[] a1 = { 40960, 0 };
        int[] b0 = { 40960, 0 };
        int[] b1 = { 0, 0 };
        // Two boxes of size 1024 moving toward each other along one line meet, with hitDistance
        // strictly between 0 and 40; shifted 20480 in y, they pass without contact.
        assertTrue(Collision.sweepCollide(a0, a1, b0, b1, 1024, 1024, 40));
        assertTrue(Collision.hitDistance > 0 && Collision.hitDistance < 40);
        int[] c0 = { 40960, 20480 };
        int[] c1 = { 0, 20480 };
        assertFalse(Collision.sweepCollide(a0, a1, c0, c1, 1024, 1024, 40));
    }
}
