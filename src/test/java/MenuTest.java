/*
 * Drives the game through its start-up and main menu. It presses keys on a Phone and reads static
 * fields and methods of the game's classes to check selection wrap, list scrolling, text wrapping,
 * saved settings, and the help, about, high-score and exit screens. Each test starts its own run
 * with Phone.start, usually moving on with toMainMenu, and the @After method ends any run still
 * going. The helpers selected, shownText and open read and move the selection of the list panel
 * held in GameControl.stateLayer. Screen changes are polled with time limits instead of read once
 * after a press.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

public class MenuTest {
    /**
     * The run under test, set by each test and handed to Phone.stop afterwards; it stays null if
     * start throws.
     */
    private Phone phone;

    /**
     * JUnit runs this after every test, also a failing one, so a leftover MIDlet does not carry
     * into the next test's run.
     */
    @After
    public void stop() throws Exception {
        Phone.stop(phone);
    }

    /**
     * Asks ListPanel.getSelectedIndex about the panel that GameControl.stateLayer holds at the
     * moment of the call, so after a screen change it reports the new screen's list.
     */
    private int selected() throws Exception {
        return ((Integer) phone.call("ListPanel", "getSelectedIndex",
                new Object[] { phone.get("GameControl", "stateLayer") })).intValue();
    }

    private String shownText() throws Exception {
        String[] labels = (String[]) phone.get("ListPanel", "labels");
        // Only the first label is returned, which is where the help and about screens below keep
        // their text.
        return labels[0];
    }

    /**
     * Presses DOWN until the wanted row is selected, then SELECT; the row must exist in the
     * current list, since the loop has no other way out.
     */
    private void open(int row) throws Exception {
        // Going only downwards reaches rows above the current one through the wrap from the last
        // row to row 0.
        while (selected() != row) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.SELECT);
    }

    @Test
    public void startUpAsksForSoundPlaysTheIntroAndShowsBothSplashes() throws Exception {
        phone = Phone.start();
        // Order 1 of GameFlow.currentScreen is the sound question that toMainMenu also waits for.
        phone.awaitOrder("GameFlow", "currentScreen", 1, 10000);
        // DOWN then SELECT answers the question with yes, unlike toMainMenu's lone SELECT, which
        // the sound check at the end bears out.
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        Set seen = new HashSet();
        long end = System.currentTimeMillis() + 30000;
        // Collects every GameFlow.currentScreen order seen every 20 ms until
        // GameControl.sceneIndex leaves 0 or 30 seconds pass, so a state shorter than one poll can
        // be missed.
        while (phone.getInt("GameControl", "sceneIndex") == 0 && System.currentTimeMillis() < end) {
            seen.add(Integer.valueOf(phone.order("GameFlow", "currentScreen")));
            Thread.sleep(20);
        }
        phone.awaitOrder("StateMachine", "screen", 0, 5000);
        // Orders 2, 6 and 7 must all have appeared on the way to the menu; the message prints the
        // whole set seen when one is missing.
        assertTrue("intro, loading and splash states: " + seen, seen.contains(Integer.valueOf(2))
                && seen.contains(Integer.valueOf(6)) && seen.contains(Integer.valueOf(7)));
        assertEquals(Boolean.TRUE, phone.get("SoundPlayer", "soundEnabled"));
        // A yes turns on sound only, and vibration stays off.
        assertEquals(Boolean.FALSE, phone.get("SoundPlayer", "vibrationEnabled"));
    }

    @Test
    public void answeringNoLeavesSoundOff() throws Exception {
        // toMainMenu answers the sound question with a plain SELECT, which leaves sound off.
        phone = Phone.start().toMainMenu();
        assertEquals(Boolean.FALSE, phone.get("SoundPlayer", "soundEnabled"));
    }

    @Test
    public void mainMenuWrapsOpensAndGoesBack() throws Exception {
        phone = Phone.start().toMainMenu();
        // UP from row 0 wraps to row 7, so the main menu has eight rows, and DOWN from 7 wraps
        // back to 0.
        phone.press(Phone.UP);
        assertEquals(7, selected());
        phone.press(Phone.DOWN);
        assertEquals(0, selected());
        // Row 4 opens StateMachine screen 5, which the settings test below shows to be the sound
        // and vibration list.
        open(4);
        phone.awaitOrder("StateMachine", "screen", 5, 3000);
        phone.press(Phone.RIGHT_SOFT);
        phone.awaitOrder("StateMachine", "screen", 0, 3000);
        // Coming back with RIGHT_SOFT keeps the row that was opened selected, instead of resetting
        // it to 0.
        assertEquals(4, selected());
        phone.press(Phone.RIGHT_SOFT);
        // RIGHT_SOFT on the main menu itself leads to scene 3, the same scene that row 7 opens in
        // the exit test.
        phone.awaitScene(3, 3000);
    }

    @Test
    public void theListScrollsWithTheSelection() throws Exception {
        phone = Phone.start().toMainMenu();
        // The asserts fit a window of five visible rows: after five DOWNs row 5 is selected and
        // the offset is 5 - 4 = 1, showing rows 1 to 5.
        for (int i = 0; i < 5; i++) {
            phone.press(Phone.DOWN);
        }
        assertEquals(5, selected());
        assertEquals(1, phone.getInt("ListPanel", "scrollOffset"));
        // Rows 3 and 4 are still inside the window 1 to 5, so the offset stays 1.
        phone.press(Phone.UP);
        phone.press(Phone.UP);
        assertEquals(3, selected());
        assertEquals(1, phone.getInt("ListPanel", "scrollOffset"));
        // From row 3 five DOWNs pass 4, 5, 6 and 7 and wrap to 0, which pulls the offset back to
        // 0.
        for (int i = 0; i < 5; i++) {
            phone.press(Phone.DOWN);
        }
        assertEquals(0, selected());
        assertEquals(0, phone.getInt("ListPanel", "scrollOffset"));
        // Wrapping up to row 7 puts it at the bottom of the window, so the offset becomes 7 - 4 =
        // 3.
        phone.press(Phone.UP);
        assertEquals(7, selected());
        assertEquals(3, phone.getInt("ListPanel", "scrollOffset"));
    }

    @Test
    public void aLongListScrollsBackOneRowAtATime() throws Exception {
        phone = Phone.start().toMainMenu();
        // The panel object is passed as the first argument because Phone.call invokes only static
        // methods.
        Object panel = phone.get("GameControl", "stateLayer");
        String[] rows = new String[12];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = "Row " + i;
        }
        // Holding the GameControl class's monitor keeps any code that synchronizes on that class
        // from running between the calls, so the labels and selection set here are not changed
        // before the asserts.
        synchronized (phone.type("GameControl")) {
            phone.call("ListPanel", "setLabels", new Object[] { panel, rows });
            for (int i = 1; i < rows.length; i++) {
                // Selecting rows 1 to 11 one at a time leaves row 11 at the bottom of the five-row
                // window, so the offset is 11 - 4 = 7.
                phone.call("ListPanel", "select", new Object[] { panel, Phone.i(i) });
            }
            assertEquals(7, phone.getInt("ListPanel", "scrollOffset"));
            // Going back from 10 to 7 stays inside the window 7 to 11; only row 6 falls above it,
            // and the offset follows by a single row to 6, not a whole page.
            for (int i = 10; i >= 6; i--) {
                phone.call("ListPanel", "select", new Object[] { panel, Phone.i(i) });
            }
            assertEquals(6, phone.getInt("ListPanel", "scrollOffset"));
        }
    }

    @Test
    public void aNestedListReadsFlatEveryTime() throws Exception {
        phone = Phone.start().toMainMenu();
        synchronized (phone.type("GameControl")) {
            Object[] id = Phone.args(Phone.i(621741297));
            // The same id is read twice and both arrays must be equal element by element.
            int[] ids = (int[]) phone.call("ResourceCache", "getIntArray", id);
            assertArrayEquals(ids, (int[]) phone.call("ResourceCache", "getIntArray", id));
            for (int i = 0; i < ids.length; i++) {
                // No element of the result may equal the second number checked here.
                assertTrue(ids[i] != 621741299);
            }
        }
    }

    @Test
    public void aWrappedLineIsAsWideAsTheTextItKeeps() throws Exception {
        phone = Phone.start().toMainMenu();
        Object font = phone.get("GameControl", "font");
        // Both methods are reached by reflection on the font object, so it can be of a class from
        // the MIDlet's loader, which the test does not import.
        Method width = font.getClass().getMethod("stringWidth", new Class[] { String.class });
        Method wrap = font.getClass().getMethod("wrapText", new Class[] { String.class, int.class });
        // The wrap width is exactly the width of "Blast the bu", which is narrower than the whole
        // text, so the text cannot stay on one line.
        char[][] wrapped = (char[][]) wrap.invoke(font, new Object[] { "Blast the bugs", width.invoke(font,
                new Object[] { "Blast the bu" }) });
        // The char at row 3, column 0 of the result is read as a number and must equal the width
        // of "Blast the", the text kept before the break.
        assertEquals(width.invoke(font, new Object[] { "Blast the" }), Integer.valueOf(wrapped[3][0]));
    }

    @Test
    public void theSettingsRecordReadsBackWhatWasSaved() throws Exception {
        phone = Phone.start().toMainMenu();
        // Rows 2 and 3 of the high scores and one entry of entryDetails are changed in place
        // before the save, so the save has these values to write.
        int[] classicHard = (int[]) phone.call("HighScores", "getRow", new Object[] { Integer.valueOf(2) });
        int[] evolvedEasy = (int[]) phone.call("HighScores", "getRow", new Object[] { Integer.valueOf(3) });
        classicHard[0] = 4321;
        evolvedEasy[4] = 77;
        ((int[][]) phone.get("HighScores", "entryDetails"))[2][3] = 9;
        phone.set("SoundPlayer", "vibrationEnabled", Boolean.TRUE);
        phone.set("GameState2", "difficulty", Integer.valueOf(1));
        phone.set("GameState2", "levelIndex", Integer.valueOf(3));
        phone.set("GameState2", "gameMode", Integer.valueOf(1));
        // saveSettings is called between the changes and clear, so the values given above are the
        // ones that must come back after loadSettings.
        phone.call("GameControl", "saveSettings", new Object[0]);
        // clear and the reset fields make sure the later reads can only pass if loadSettings
        // restores the saved values.
        phone.call("HighScores", "clear", new Object[0]);
        phone.set("SoundPlayer", "vibrationEnabled", Boolean.FALSE);
        phone.set("GameState2", "difficulty", Integer.valueOf(0));
        phone.set("GameState2", "levelIndex", Integer.valueOf(0));
        phone.set("GameState2", "gameMode", Integer.valueOf(0));
        phone.call("GameControl", "loadSettings", new Object[0]);
        assertEquals(Boolean.TRUE, phone.get("SoundPlayer", "vibrationEnabled"));
        assertEquals(1, phone.getInt("GameState2", "difficulty"));
        assertEquals(3, phone.getInt("GameState2", "levelIndex"));
        assertEquals(1, phone.getInt("GameState2", "gameMode"));
        // These read the arrays held from before clear, so they pass only when the saved values
        // end up in the very arrays that getRow returned.
        assertEquals(4321, classicHard[0]);
        assertEquals(77, evolvedEasy[4]);
        assertEquals(9, ((int[][]) phone.get("HighScores", "entryDetails"))[2][3]);
    }

    @Test
    public void settingsToggleSaveAndComeBackAfterARestart() throws Exception {
        phone = Phone.start().toMainMenu();
        open(4);
        phone.awaitOrder("StateMachine", "screen", 5, 3000);
        // The reference to the menu panel is kept so it can be queried again after the presses
        // below.
        Object menu = phone.get("MenuScreen", "currentMenu");
        // The first row toggles sound; sound starts off because toMainMenu answered no.
        phone.press(Phone.SELECT);
        assertEquals(Boolean.TRUE, phone.get("SoundPlayer", "soundEnabled"));
        // These labels are taken after the first toggle and, as the later assert shows, read
        // "Sound On" in row 0.
        String[] labels = (String[]) phone.get("ListPanel", "labels");
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        assertEquals(Boolean.TRUE, phone.get("SoundPlayer", "vibrationEnabled"));
        assertEquals(Boolean.FALSE, phone.get("SoundPlayer", "soundEnabled"));
        phone.call("ListPanel", "getSelectedIndex", new Object[] { menu });
        String[] after = (String[]) phone.get("ListPanel", "labels");
        // Row 0 captured after the first toggle and row 1 captured after the second show that each
        // label follows its own setting.
        assertEquals("Sound On", labels[0]);
        assertEquals("Vibration On", after[1]);
        phone.press(Phone.RIGHT_SOFT);
        phone.awaitOrder("StateMachine", "screen", 0, 3000);
        // Rows 1 and 2 lead through screens 10 and 9 to screen 11, choosing a game setup that is
        // saved before the stop.
        open(1);
        phone.awaitOrder("StateMachine", "screen", 10, 3000);
        open(2);
        phone.awaitOrder("StateMachine", "screen", 9, 3000);
        phone.press(Phone.SELECT);
        phone.awaitOrder("StateMachine", "screen", 11, 3000);
        phone.stop();

        // restart reuses the record stores of the run just stopped, so these values come only from
        // what was saved there.
        phone = Phone.restart().toMainMenu();
        assertEquals(Boolean.TRUE, phone.get("SoundPlayer", "vibrationEnabled"));
        assertEquals(2, phone.getInt("GameState2", "difficulty"));
        assertEquals(0, phone.getInt("GameState2", "gameMode"));
        assertEquals(0, phone.getInt("GameState2", "levelIndex"));
    }

    @Test
    public void helpScrollsAndAboutShowsTheVersion() throws Exception {
        phone = Phone.start().toMainMenu();
        open(5);
        phone.awaitOrder("StateMachine", "screen", 6, 3000);
        // Help opens with its text in row 0 of the labels.
        assertTrue(shownText().startsWith("How to Play:"));
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        // Two DOWN presses move the help text by two rows, one row per press, and UP moves it back
        // by one.
        assertEquals(2, phone.getInt("ListPanel", "scrollOffset"));
        phone.press(Phone.UP);
        assertEquals(1, phone.getInt("ListPanel", "scrollOffset"));
        phone.press(Phone.RIGHT_SOFT);
        phone.awaitOrder("StateMachine", "screen", 0, 3000);
        open(6);
        phone.awaitOrder("StateMachine", "screen", 7, 3000);
        // The about text on screen 7 must contain the version string somewhere in its first label.
        assertTrue(shownText().indexOf("v 1.0.0") >= 0);
    }

    @Test
    public void highScoresStepThroughAllSixTablesAndWrap() throws Exception {
        phone = Phone.start().toMainMenu();
        open(3);
        phone.awaitOrder("StateMachine", "screen", 2, 3000);
        // The high-score screen always opens on table 0.
        assertEquals(0, phone.getInt("HighScores", "difficulty"));
        // LEFT from table 0 wraps to table 5, so there are six tables, 0 to 5, and table 5 is
        // titled "Evolved Scores".
        phone.press(Phone.LEFT);
        assertEquals(5, phone.getInt("HighScores", "difficulty"));
        assertEquals("Evolved Scores", phone.get("ListPanel", "title"));
        // Seven RIGHT presses from 5 pass 0, 1, 2, 3, 4 and 5 and end on 0, which checks the wrap
        // in this direction too.
        for (int i = 0; i < 7; i++) {
            phone.press(Phone.RIGHT);
        }
        assertEquals(0, phone.getInt("HighScores", "difficulty"));
        assertEquals("Classic Scores", phone.get("ListPanel", "title"));
    }

    @Test
    public void exitAsksFirstThenEndsTheMidlet() throws Exception {
        phone = Phone.start().toMainMenu();
        open(7);
        phone.awaitScene(3, 3000);
        // SELECT on the first answer of the exit question goes back to scene 1 with the main menu
        // screen.
        phone.press(Phone.SELECT);
        phone.awaitScene(1, 3000);
        phone.awaitOrder("StateMachine", "screen", 0, 3000);
        open(7);
        phone.awaitScene(3, 3000);
        // DOWN then SELECT picks the other answer, which ends the MIDlet; the loop gives it up to
        // five seconds before the assert.
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        long end = System.currentTimeMillis() + 5000;
        while (Phone.running() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertFalse(Phone.running());
    }
}
