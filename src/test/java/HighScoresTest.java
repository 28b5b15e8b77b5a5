/*
 * Checks the high score tables on HighScores directly: each test starts from cleared tables, enter
 * adds a score only when qualifies allows it, and getRow returns a table's five scores from the
 * highest down.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class HighScoresTest {
    @Before
    public void emptyTables() {
        HighScores.clear();
        // Evolved mode with difficulty 1 writes to row 4.
        GameState2.gameMode = 1;
        GameState2.difficulty = 1;
    }

    private void enter(int score) {
        if (HighScores.qualifies(score)) {
            HighScores.addScore(score);
        }
    }

    @Test
    public void scoresStayInDescendingOrderInTheirOwnTable() {
        enter(50);
        enter(90);
        enter(70);
        enter(80);
        enter(60);
        assertArrayEquals(new int[] { 90, 80, 70, 60, 50 }, HighScores.getRow(4));
        // A second 80 is kept beside the first, and 50 drops out.
        enter(80);
        assertArrayEquals(new int[] { 90, 80, 80, 70, 60 }, HighScores.getRow(4));
        assertArrayEquals(new int[5], HighScores.getRow(1));
    }

    @Test
    public void theDetailsOfEachEntryMoveDownWithItsScore() {
        GameState2.gameMode = 0;
        for (int s = 50; s >= 30; s -= 10) {
            // Each entry's detail slot 0 records hitCounts[0] at entry time; here it equals the
            // score, so the two rows can be compared.
            GameState.hitCounts[0] = s;
            enter(s);
        }
        GameState.hitCounts[0] = 45;
        enter(45);
        int[][] details = HighScores.entryDetails;
        assertArrayEquals(new int[] { 50, 45, 40, 30, 0 }, HighScores.getRow(1));
        assertArrayEquals(new int[] { 50, 45, 40, 30, 0 },
                new int[] { details[0][0], details[1][0], details[2][0], details[3][0], details[4][0] });
    }

    @Test
    public void aScoreMustBeatTheFifthToQualify() {
        for (int s = 10; s <= 50; s += 10) {
            enter(s);
        }
        // A score equal to the fifth is not enough; it must be higher.
        assertFalse(HighScores.qualifies(10));
        assertTrue(HighScores.qualifies(11));
        enter(11);
        assertArrayEquals(new int[] { 50, 40, 30, 20, 11 }, HighScores.getRow(4));
    }
}
