/*
 * Drives the whole MIDlet through the Phone harness in classic mode: each test starts or restarts
 * the emulated phone, presses keys or reads, sets and calls the game's static members by class and
 * field name, then waits for or asserts on them. The After hook stops the phone after every test.
 * Tests that change game state mid-play freeze the game loop first and unfreeze it to let frames
 * run. Positions are fixed point where one cell is 11264 and a cell's centre lies 5632 past its
 * edge, so dividing by 11264 gives a row or column.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class ClassicPlayTest {
    private Phone phone;

    @After
    public void stop() throws Exception {
        Phone.stop(phone);
    }

    private int score() throws Exception {
        return phone.getInt("GameState", "score");
    }

    private Object unit(int index) throws Exception {
        return ((Object[]) phone.get("UnitGroup", "units"))[index];
    }

    /**
     * A unit's state as these tests use it: 0 leads a chain, 1 follows, 2 ends a chain, 4 has just
     * been shot and 3 is gone, which is also what a cleared wave waits for.
     */
    private int unitState(int index) throws Exception {
        Object unit = unit(index);
        return unit.getClass().getField("state").getInt(unit);
    }

    /**
     * data[0] is the unit's x and data[1] its y, so data[1] / 11264 is its row.
     */
    private int[] unitData(int index) throws Exception {
        Object unit = unit(index);
        return (int[]) unit.getClass().getField("data").get(unit);
    }

    /**
     * Slot 0 of a cell is its frame: 0 is empty, 1 an intact mushroom, and 2 to 4 ever more
     * damaged ones.
     */
    private int[] cell(int row, int col) throws Exception {
        return ((int[][][]) phone.get("TileMap", "cells"))[row][col];
    }

    /** Registers a shot's contact as the frame's sweeps do and applies it as the frame does. */
    private void shoot(int type, int[] target, int row, int col) throws Exception {
        // Slot 15 is the shot's live flag, the same one the autofire test watches; it is raised
        // here as if the shot were in flight.
        int[] shot = ((int[][]) phone.get("Vehicle", "shots"))[0];
        shot[15] = 1;
        // The type says what was hit: 0 a mushroom at the given cell with no target array, 1 a
        // chain unit, 2 a spider, 3 a flea, 4 the scorpion; sprites off the grid pass row and
        // column -1.
        phone.call("SpriteControl", "register", new Object[] { shot, Phone.i(0), Phone.i(type), target,
                Phone.i(row), Phone.i(col) });
        phone.call("Vehicle", "clearPending", new Object[0]);
        phone.call("Vehicle", "resolvePending", Phone.args(Phone.i(0)));
        // Each call ends with the shot unregistered, as the rules test also arranges before it
        // registers a shot.
        phone.call("SpriteControl", "unregister", Phone.args(shot));
    }

    /** Puts the chain's leader on the shooter, so the next frame's sweep finds the contact. */
    private void touchTheChain() throws Exception {
        // setPosition is given the shooter's position array, Vehicle.state, whose [0] and [1] are
        // x and y.
        Object leader = unit(0);
        leader.getClass().getMethod("setPosition", new Class[] { int[].class }).invoke(leader,
                new Object[] { phone.get("Vehicle", "state") });
    }

    @Test
    public void playStartsWithTheSavedChoiceScaledByDifficulty() throws Exception {
        phone = Phone.start().toMainMenu();
        // Difficulty 2 picks the hard scaling, with level 1 and classic mode; saveSettings stores
        // them so that the restart below has to read them back.
        phone.set("GameState2", "difficulty", Phone.i(2));
        phone.set("GameState2", "levelIndex", Phone.i(1));
        phone.set("GameState2", "gameMode", Phone.i(0));
        phone.call("GameControl", "saveSettings", new Object[0]);
        phone.stop();
        phone = Phone.restart().toMainMenu().play();
        assertEquals(0, phone.getInt("GameState2", "gameMode"));
        assertEquals(1, phone.getInt("GameState2", "levelIndex"));
        // currentLevel is the wave, which a new game starts at 0 even with level 1 chosen.
        assertEquals(0, phone.getInt("GameState2", "currentLevel"));
        // wave 1 moves the chain at 90 (fixed point << 10), scaled by 600 * 1126 >> 10 for hard
        assertEquals((90 << 10) * (600 * 1126 >> 10) >> 10, phone.getInt("GameState2", "savedX"));
        assertEquals(3, phone.getInt("GameState", "lives"));
    }

    @Test
    public void everyWaveOfBothModesHasSettingsAndLaterWavesAreHarder() throws Exception {
        phone = Phone.start().toMainMenu();
        // Classic mode has 23 waves and evolved mode 19; configureLevel returns that count for any
        // wave index.
        int[] waves = { 23, 19 };
        for (int mode = 0; mode < 2; mode++) {
            phone.set("GameState2", "gameMode", Phone.i(mode));
            int speed = 0;
            for (int wave = 0; wave < waves[mode]; wave++) {
                assertEquals(waves[mode], ((Integer) phone.call("GameState2", "configureLevel",
                        Phone.args(Phone.i(wave)))).intValue());
                // startX must rise strictly from wave to wave, and the first wave must already be
                // above 0.
                assertTrue(phone.getInt("LevelSettings", "startX") > speed);
                speed = phone.getInt("LevelSettings", "startX");
                assertTrue(phone.getInt("LevelSettings", "unitLimit") >= 1);
            }
            // Item types are enabled in evolved levels only: 0 in classic, all 8 in evolved.
            assertEquals(mode == 0 ? 0 : 8, phone.getInt("GameConfig", "itemTypeCount"));
        }
    }

    @Test
    public void choosingAnOpenLevelStartsItAfterAHintAndIsKept() throws Exception {
        phone = Phone.start().toMainMenu();
        // From the main menu, DOWN and SELECT open screen 10, where DOWN and SELECT pick the
        // second difficulty, 1, and show the level list, screen 9.
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        phone.awaitOrder("StateMachine", "screen", 10, 3000);
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        phone.awaitOrder("StateMachine", "screen", 9, 3000);
        assertEquals(1, phone.getInt("GameState2", "difficulty"));
        phone.press(Phone.DOWN);
        // Selecting the third level, which is still closed, leaves screen 9 in place.
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        assertEquals(9, phone.order("StateMachine", "screen"));
        phone.press(Phone.UP);
        // The second level is open and shows a hint first, screen 11; one more SELECT starts play.
        phone.press(Phone.SELECT);
        phone.awaitOrder("StateMachine", "screen", 11, 3000);
        assertEquals(1, phone.getInt("GameState2", "levelIndex"));
        phone.press(Phone.SELECT);
        phone.awaitScene(2, 5000);
        assertEquals(0, phone.getInt("GameState2", "gameMode"));
        phone.stop();
        // Both the level and the difficulty survive the restart, although this test never calls
        // saveSettings.
        phone = Phone.restart().toMainMenu();
        assertEquals(1, phone.getInt("GameState2", "levelIndex"));
        assertEquals(1, phone.getInt("GameState2", "difficulty"));
    }

    @Test
    public void levelsOpenWithATopFiveScoreOfTheirMode() throws Exception {
        phone = Phone.start().toMainMenu();
        ((int[]) phone.call("HighScores", "getRow", Phone.args(Phone.i(2))))[4] = 65000;
        ((int[]) phone.call("HighScores", "getRow", Phone.args(Phone.i(3))))[0] = 99999;
        // With 65000 as row 2's fifth score and 99999 atop row 3, four of the six levels are open;
        // the second SELECT below picks the first difficulty and reaches the level list.
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        phone.press(Phone.SELECT);
        phone.awaitOrder("StateMachine", "screen", 9, 3000);
        boolean[] open = (boolean[]) phone.get("ListPanel", "enabled");
        assertEquals("[true, true, true, true, false, false]", java.util.Arrays.toString(open));
    }

    @Test
    public void shotsScoreWhatTheyHit() throws Exception {
        phone = Phone.start().toMainMenu().play();
        // Freezing stops the frame loop so only the shoot calls change state, and autoDraw off
        // keeps the game from firing on its own.
        phone.freeze(true);
        phone.set("Vehicle", "autoDraw", Boolean.FALSE);
        int before = score();
        // A shot on the leader scores 100, puts it in state 4 and makes the next unit the leader.
        shoot(1, unitData(0), 5, 5);
        assertEquals(before + 100, score());
        assertEquals(4, unitState(0));
        assertEquals(0, unitState(1));
        Object part = unit(0);
        // Twenty ticks of 100 ms take the hit unit from 4 to 3 and leave an intact mushroom, frame
        // 1, in the cell where it stood.
        for (int i = 0; i < 20; i++) {
            part.getClass().getMethod("tick", new Class[] { int.class }).invoke(part, new Object[] { Phone.i(100) });
        }
        assertEquals(3, unitState(0));
        assertEquals(1, cell(unitData(0)[1] / 11264, unitData(0)[0] / 11264)[0]);
        // A shot on a following unit scores 10: the unit ahead of it now ends its chain, state 2,
        // and the one behind leads a new chain.
        shoot(1, unitData(4), 5, 6);
        assertEquals(before + 110, score());
        assertEquals(2, unitState(3));
        assertEquals(0, unitState(5));

        int[] mushroom = cell(10, 3);
        phone.call("GameObject", "setFrame", new Object[] { mushroom, Phone.i(1) });
        // Frame 1 takes three shots to reach 4; the fourth clears the cell and scores 1, bringing
        // the total gain to 111.
        for (int hit = 2; hit <= 4; hit++) {
            shoot(0, null, 10, 3);
            assertEquals(hit, mushroom[0]);
        }
        shoot(0, null, 10, 3);
        assertEquals(0, mushroom[0]);
        assertEquals(before + 111, score());

        int[] car = (int[]) phone.get("Vehicle", "state");
        // The shooter sits at the centre of row 17, so the spiders below are 1, 2 and 5 rows from
        // it.
        car[1] = 17 * 11264 + 5632;
        int[] spider = ((int[][]) phone.get("GameState2", "spiders"))[0];
        // Pairs of row and points: a spider one row away scores 900, two rows 600, five rows 300.
        int[] points = { 16, 900, 15, 600, 12, 300 };
        for (int i = 0; i < points.length; i += 2) {
            spider[1] = points[i] * 11264 + 5632;
            int was = score();
            shoot(2, spider, -1, -1);
            assertEquals(points[i + 1], score() - was);
        }

        int[] flea = ((int[][]) phone.get("GameState2", "fleas"))[0];
        // With slot 15 raised the flea is alive, and with slot 19 at 0 it takes two shots: the
        // first neither scores nor kills, the second scores 200 and clears slot 15.
        flea[15] = 1;
        flea[19] = 0;
        int was = score();
        shoot(3, flea, -1, -1);
        assertEquals(was, score());
        assertEquals(1, flea[15]);
        shoot(3, flea, -1, -1);
        assertEquals(was + 200, score());
        assertEquals(0, flea[15]);

        int[] scorpion = (int[]) phone.get("GameState2", "scorpion");
        scorpion[15] = 1;
        shoot(4, scorpion, -1, -1);
        // 1200 is the flea's 200 plus the scorpion's 1000.
        assertEquals(was + 1200, score());
        assertEquals(0, scorpion[15]);
    }

    @Test
    public void starTurnsAutofireOffAndThenFireShoots() throws Exception {
        phone = Phone.start().toMainMenu().play();
        // autoDraw is the autofire switch: on when play starts, and the star key turns it off.
        assertEquals(Boolean.TRUE, phone.get("Vehicle", "autoDraw"));
        phone.press('*');
        assertEquals(Boolean.FALSE, phone.get("Vehicle", "autoDraw"));
        int[] shot = ((int[][]) phone.get("Vehicle", "shots"))[0];
        // Waits for a shot that autofire already launched to end, then 300 ms more to show that no
        // new shot starts.
        long end = System.currentTimeMillis() + 3000;
        while (shot[15] == 1 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Thread.sleep(300);
        assertEquals(0, shot[15]);
        int col = ((int[]) phone.get("Vehicle", "state"))[0] / 11264;
        // Clears the shooter's column so the fired shot meets no mushroom while the loop below
        // polls for it.
        for (int row = 0; row < 17; row++) {
            phone.call("GameObject", "setFrame", new Object[] { cell(row, col), Phone.i(0) });
        }
        org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Phone.SELECT);
        end = System.currentTimeMillis() + 1000;
        while (shot[15] == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertEquals(1, shot[15]);
    }

    @Test
    public void aMushroomStopsTheShooter() throws Exception {
        phone = Phone.start().toMainMenu().play();
        phone.freeze(true);
        // Autofire off, the live shot's flag cleared and no spiders leave nothing that could shoot
        // or disturb the mushroom.
        phone.set("Vehicle", "autoDraw", Boolean.FALSE);
        ((int[][]) phone.get("Vehicle", "shots"))[0][15] = 0;
        phone.set("GameState2", "maxSpiders", Phone.i(0));
        int[] car = (int[]) phone.get("Vehicle", "state");
        int col = car[0] / 11264;
        // Empties rows 12 to 16 from three columns left of the shooter up to its own column, so
        // the mushroom set next is the only thing in its way.
        for (int row = 12; row < 17; row++) {
            for (int c = col - 3; c <= col; c++) {
                phone.call("GameObject", "setFrame", new Object[] { cell(row, c), Phone.i(0) });
            }
        }
        // A mushroom straight above the shooter, in row 15.
        phone.call("GameObject", "setFrame", new Object[] { cell(15, col), Phone.i(1) });
        phone.freeze(false);
        // Holding UP for 1.5 s must not harm the mushroom, and the shooter's y less 1024 must stay
        // at or below 180224, the top of row 16.
        phone.hold(Phone.UP, 1500);
        assertEquals(1, cell(15, col)[0]);
        assertTrue("the shooter stays below the mushroom: " + car[1], car[1] - 1024 >= 16 * 11264);
        // 300 ms of LEFT moves the shooter into the cleared columns beside the mushroom, where UP
        // takes it above the top of row 16.
        phone.hold(Phone.LEFT, 300);
        phone.hold(Phone.UP, 1500);
        assertTrue("beside it the shooter moves up: " + car[0] + "," + car[1], car[1] < 16 * 11264);
    }

    @Test
    public void touchingAnEnemyCostsALifeAndDamagedMushroomsAreRestored() throws Exception {
        phone = Phone.start().toMainMenu().play();
        phone.freeze(true);
        phone.set("Vehicle", "autoDraw", Boolean.FALSE);
        int[] a = cell(3, 3);
        int[] b = cell(4, 9);
        // Damages two mushrooms, to frames 3 and 2.
        phone.call("GameObject", "setFrame", new Object[] { a, Phone.i(3) });
        phone.call("GameObject", "setFrame", new Object[] { b, Phone.i(2) });
        int before = score();
        // With the leader on the shooter, the next frame's contact costs a life and moves
        // gameState to 2.
        touchTheChain();
        phone.freeze(false);
        phone.awaitInt("GameState2", "gameState", 2, 3000);
        assertEquals(2, phone.getInt("GameState", "lives"));
        long end = System.currentTimeMillis() + 5000;
        // The damaged mushrooms go back to frame 1 within 5 s while gameState is still 2.
        while ((a[0] != 1 || b[0] != 1) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(2, phone.getInt("GameState2", "gameState"));
        assertEquals(1, a[0]);
        assertEquals(1, b[0]);
        assertTrue("restoring scores 5 a step: " + (score() - before), score() - before >= 10);
    }

    @Test
    public void aClearedWaveStartsTheNext() throws Exception {
        phone = Phone.start().toMainMenu().play();
        int count = phone.getInt("UnitGroup", "count");
        // Setting every unit to state 3 empties the wave, which must start wave 1 and bring
        // gameState to 1, with a new chain whose second unit follows, state 1.
        for (int i = 0; i < count; i++) {
            Object unit = unit(i);
            unit.getClass().getMethod("setState", new Class[] { int.class }).invoke(unit, new Object[] { Phone.i(3) });
        }
        phone.awaitInt("GameState2", "currentLevel", 1, 5000);
        phone.awaitInt("GameState2", "gameState", 1, 5000);
        assertEquals(1, unitState(1));
    }

    @Test
    public void theLastLifeEndsTheGameAndTheScoreIsKeptInItsTable() throws Exception {
        phone = Phone.start().toMainMenu();
        // Difficulty 1, so the score must land in row 1.
        phone.set("GameState2", "difficulty", Phone.i(1));
        phone.play();
        phone.freeze(true);
        phone.set("GameState", "lives", Phone.i(1));
        phone.set("GameState", "score", Phone.i(12345));
        // Touching the chain on the last life ends the game at canvas 1; SELECT then leads to
        // scene 1 and screen 2.
        touchTheChain();
        phone.freeze(false);
        phone.awaitOrder("GameController", "currentCanvas", 1, 15000);
        phone.press(Phone.SELECT);
        phone.awaitScene(1, 5000);
        phone.awaitOrder("StateMachine", "screen", 2, 5000);
        assertEquals(1, phone.getInt("HighScores", "difficulty"));
        int[] row = (int[]) phone.call("HighScores", "getRow", Phone.args(Phone.i(1)));
        // At least 12345 and not exactly that, since restoring mushrooms after the death can still
        // add points.
        assertTrue(row[0] >= 12345);
        int kept = row[0];
        phone.stop();
        // The kept row is read back after a restart, so the table must have been stored.
        phone = Phone.restart().toMainMenu();
        assertEquals(kept, ((int[]) phone.call("HighScores", "getRow", Phone.args(Phone.i(1))))[0]);
    }

    @Test
    public void pauseOffersContinueRestartHelpSettingsAndQuit() throws Exception {
        phone = Phone.start().toMainMenu().play();
        // The right soft key pauses to canvas 3, whose entries are, in order, continue, restart,
        // help, settings and quit; SELECT on the first returns to play, canvas 0.
        phone.press(Phone.RIGHT_SOFT);
        phone.awaitOrder("GameController", "currentCanvas", 3, 3000);
        phone.press(Phone.SELECT);
        phone.awaitOrder("GameController", "currentCanvas", 0, 3000);
        phone.press(Phone.RIGHT_SOFT);
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        // Restart asks first on canvas 8; the score is set to 500 there, so its reset to 0 shows
        // that the second choice restarts.
        phone.awaitOrder("GameController", "currentCanvas", 8, 3000);
        phone.set("GameState", "score", Phone.i(500));
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        phone.awaitOrder("GameController", "currentCanvas", 0, 5000);
        assertEquals(0, phone.getInt("GameState", "score"));
        phone.press(Phone.RIGHT_SOFT);
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        phone.awaitOrder("GameController", "currentCanvas", 4, 3000);
        // From help and from settings the right soft key goes back to the pause list with the
        // cursor on the first entry again, as the DOWN counts show.
        phone.press(Phone.RIGHT_SOFT);
        phone.awaitOrder("GameController", "currentCanvas", 3, 3000);
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        phone.awaitOrder("GameController", "currentCanvas", 5, 3000);
        phone.press(Phone.RIGHT_SOFT);
        phone.awaitOrder("GameController", "currentCanvas", 3, 3000);
        // UP from the first entry wraps to the last one, quit, at index 4.
        phone.press(Phone.UP);
        assertEquals(4, ((Integer) phone.call("ListPanel", "getSelectedIndex",
                Phone.args(phone.get("GameControl", "stateLayer")))).intValue());
        phone.press(Phone.SELECT);
        // Quit asks on canvas 6, where SELECT on the first choice goes back to the pause list.
        phone.awaitOrder("GameController", "currentCanvas", 6, 3000);
        phone.press(Phone.SELECT);
        phone.awaitOrder("GameController", "currentCanvas", 3, 3000);
        phone.press(Phone.SELECT);
        phone.awaitOrder("GameController", "currentCanvas", 0, 3000);
        phone.quitToMenu();
    }
}
