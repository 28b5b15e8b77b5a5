/*
 * Keeps a fixed table of five-entry score lists, one row per mode/difficulty combination, and
 * persists it to and from binary streams. The load, save and clear methods walk the table in the
 * same row-then-column order, so the stream layout is the version int, then each row's five
 * scores. In the row chosen by specialRow, each score is followed directly by its four detail
 * ints. Adding a score finds its slot, shifts lower entries down and drops the last one.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class HighScores {
    /**
     * Six rows of five scores, read and written in this shape by every loop below.
     */
    private static int[][] scoreTable = new int[6][5];
    public static int difficulty = 0;
    public static int specialRow = 1;
    /**
     * Four detail values per entry of the specialRow row, indexed by the same column as the score.
     */
    public static int[][] entryDetails = new int[5][4];
    private static String serverName = "msdev";
    public static int version;

    static {
        // Score server address; built but never stored
        new StringBuffer().append("http://").append(serverName).append(".scores.games.example/connectx/in").toString();
        version = 0;
    }

    public static void load(DataInputStream stream) throws IOException {
        version = stream.readInt();
        int row = 0;

        while (row < 6) {
            int col = 0;

            while (col < 5) {
                scoreTable[row][col] = stream.readInt();
                
                // Detail ints sit inline after each score of this row, so load and save must keep
                // this check in the same place.
                if (row == specialRow) {
                    int k = 0;
                    
                    while (k < 4) {
                        entryDetails[col][k] = stream.readInt();
                        k++;
                    }
                }
                
                col++;
            }
            
            row++;
        }
    }

    public static void save(DataOutputStream stream) throws IOException {
        stream.writeInt(version);
        int row = 0;

        while (row < 6) {
            int col = 0;

            while (col < 5) {
                stream.writeInt(scoreTable[row][col]);
                
                if (row == specialRow) {
                    int k = 0;
                    
                    while (k < 4) {
                        stream.writeInt(entryDetails[col][k]);
                        k++;
                    }
                }
                
                col++;
            }
            
            row++;
        }
    }

    public static void clear() {
        int row = 0;

        while (row < 6) {
            int col = 0;

            while (col < 5) {
                scoreTable[row][col] = 0;
                
                if (row == specialRow) {
                    int k = 0;
                    
                    while (k < 4) {
                        entryDetails[col][k] = 0;
                        k++;
                    }
                }
                
                col++;
            }
            
            row++;
        }
    }

    public static boolean qualifies(int score) {
        boolean result = false;
        // Row index: gameMode 1 with difficulty 2 gives row 5.
        int index = GameState2.gameMode * 3 + GameState2.difficulty;
        
        // Compares against the fifth entry, so a tie with it does not qualify.
        if (score > scoreTable[index][4]) {
            result = true;
        }
        
        return result;
    }

    public static void addScore(int score) {
        int index = GameState2.gameMode * 3 + GameState2.difficulty;
        int position = findPosition(score);
        int k = 4;

        // Shifts entries down from the bottom up so each one is copied before it is overwritten,
        // and the old fifth entry is lost.
        while (k > position) {
            scoreTable[index][k] = scoreTable[index][k - 1];
            if (index == specialRow) {
                System.arraycopy(entryDetails[k - 1], 0, entryDetails[k], 0, 4);
            }
            k--;
        }
        
        scoreTable[index][position] = score;
        
        if (index == specialRow) {
            k = 0;

            while (k < 4) {
                // The new entry's details come from GameState.hitCounts.
                entryDetails[position][k] = GameState.hitCounts[k];
                k++;
            }
        }
    }

    private static int findPosition(int score) {
        int index = GameState2.gameMode * 3 + GameState2.difficulty;
        int k = 4;

        // Returns the first k from 4 down whose neighbours bracket the score; for a row of
        // 50,40,30,20,10 and score 35 that is 2. If no k from 1 to 4 matches, the result is 0.
        while (k > 0) {
            if (score > scoreTable[index][k] && score <= scoreTable[index][k - 1]) {
                return k;
            }
            
            k--;
        }
        
        return 0;
    }

    public static int[] getRow(int row) {
        // Returns the stored row itself, so writes to it change the table.
        int[] result = scoreTable[row];
        return result;
    }
}
