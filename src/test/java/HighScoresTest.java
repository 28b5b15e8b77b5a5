import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class HighScoresTest {
    @Before
    public void emptyTables() {
        HighScores.clear();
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
        enter(80);
        assertArrayEquals(new int[] { 90, 80, 80, 70, 60 }, HighScores.getRow(4));
        assertArrayEquals(new int[5], HighScores.getRow(1));
    }

    @Test
    public void aScoreMustBeatTheFifthToQualify() {
        for (int s = 10; s <= 50; s += 10) {
            enter(s);
        }
        assertFalse(HighScores.qualifies(10));
        assertTrue(HighScores.qualifies(11));
        enter(11);
        assertArrayEquals(new int[] { 50, 40, 30, 20, 11 }, HighScores.getRow(4));
    }
}
