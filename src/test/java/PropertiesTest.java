/*
 * Turns on the game's features from suite properties and checks each of them. Every test writes a
 * JAD of its own through Phone.jad, with name and value pairs, starts the suite from it, and
 * drives the game through the menus and play. The features are trials with a time limit or an
 * activation count, the link entry, cheat keys, display and key options, the idle pause, and the
 * host's pause and start. Where a feature ends the MIDlet, awaitEnd waits and the test asserts
 * that Phone.running is false.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The jobs that the suite's properties turn on, each run from a JAD of its own. */
public class PropertiesTest {
    private Phone phone;

    @After
    public void stop() throws Exception {
        Phone.stop(phone);
    }

    /**
     * Waits at most five seconds for the MIDlet to end but does not fail; the callers assert
     * afterwards.
     */
    private static void awaitEnd() throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (Phone.running() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }

    @Test
    public void aTimeLimitTrialStopsPlayAndOffersTheUrl() throws Exception {
        // A 2000 ms limit ends play within the eight seconds given for canvas order 10 to appear
        // with Demo-Text in row 0.
        String jad = Phone.jad("time-limit", new String[] { "Demo-Type", "Time-Limit", "Demo-Time-Limit", "2000",
                "Demo-URL", "http://localhost/buy", "Demo-Text", "The trial is over." });
        phone = Phone.start(jad, false).toMainMenu().play();
        phone.awaitOrder("GameController", "currentCanvas", 10, 8000);
        assertEquals("The trial is over.", ((String[]) phone.get("ListPanel", "labels"))[0]);
        // RIGHT_SOFT on the trial screen goes back to the main menu scene, and a second game hits
        // the limit again.
        phone.press(Phone.RIGHT_SOFT);
        phone.awaitScene(1, 5000);
        phone.play();
        phone.awaitOrder("GameController", "currentCanvas", 10, 8000);
        // SELECT on the trial screen ends the MIDlet.
        phone.press(Phone.SELECT);
        awaitEnd();
        assertFalse(Phone.running());
    }

    @Test
    public void anActivationCountTrialCountsGamesAcrossRestarts() throws Exception {
        String jad = Phone.jad("activation", new String[] { "Demo-Type", "Activation-Count",
                "Demo-Activation-Count", "2", "Demo-URL", "http://localhost/buy", "Demo-Text", "No games left.",
                "Demo-Upgrade", "Upgrade", "Demo-Confirm", "Buy the full game?" });
        phone = Phone.start(jad, false).toMainMenu();
        // MainMidlet.lives starts at Demo-Activation-Count and drops by one with each game
        // started, 2 to 1 here.
        assertEquals(2, phone.getInt("MainMidlet", "lives"));
        phone.play();
        assertEquals(1, phone.getInt("MainMidlet", "lives"));
        phone.quitToMenu();
        phone.stop();

        // Restarting with the kept record stores must keep the count at 1, and the main menu's
        // eighth row then shows the Demo-Upgrade text.
        phone = Phone.start(jad, true).toMainMenu();
        assertEquals(1, phone.getInt("MainMidlet", "lives"));
        String[] menu = (String[]) phone.get("ListPanel", "labels");
        assertEquals("Upgrade", menu[7]);
        phone.play();
        assertEquals(0, phone.getInt("MainMidlet", "lives"));
        phone.quitToMenu();
        // With no games left, starting another shows screen 18 with Demo-Text while staying in the
        // menu scene.
        phone.press(Phone.SELECT);
        phone.awaitOrder("StateMachine", "screen", 18, 3000);
        assertEquals("No games left.", ((String[]) phone.get("ListPanel", "labels"))[0]);
        assertEquals(1, phone.getInt("GameControl", "sceneIndex"));
        phone.press(Phone.RIGHT_SOFT);
        phone.awaitOrder("StateMachine", "screen", 0, 3000);
        // Two UP presses move to the entry whose screen, 19, asks Demo-Confirm; SELECT there ends
        // the MIDlet.
        phone.press(Phone.UP);
        phone.press(Phone.UP);
        phone.press(Phone.SELECT);
        phone.awaitOrder("StateMachine", "screen", 19, 3000);
        assertEquals("Buy the full game?", ((String[]) phone.get("ListPanel", "labels"))[0]);
        phone.press(Phone.SELECT);
        awaitEnd();
        assertFalse(Phone.running());
    }

    @Test
    public void theLinkEntryShowsItsTextOrConfirmsAndOpensItsUrl() throws Exception {
        // With Wap-Text set, the Wap-Menu entry, two UP presses from the top, opens screen 12
        // showing that text.
        String jad = Phone.jad("link-text", new String[] { "Wap-Menu", "More Games", "Wap-Text", "Ask your operator." });
        phone = Phone.start(jad, false).toMainMenu();
        phone.press(Phone.UP);
        phone.press(Phone.UP);
        assertEquals("More Games", phone.call("ListPanel", "getSelectedLabel",
                Phone.args(phone.get("GameControl", "stateLayer"))));
        phone.press(Phone.SELECT);
        phone.awaitOrder("StateMachine", "screen", 12, 3000);
        assertEquals("Ask your operator.", ((String[]) phone.get("ListPanel", "labels"))[0]);
        phone.stop();

        // With Wap-URL and Wap-Confirm set instead, the same entry opens screen 13 asking the
        // confirm text, and SELECT there ends the MIDlet.
        jad = Phone.jad("link-url", new String[] { "Wap-Menu", "More Games", "Wap-URL", "http://localhost/games",
                "Wap-Confirm", "Leave the game?" });
        phone = Phone.start(jad, false).toMainMenu();
        phone.press(Phone.UP);
        phone.press(Phone.UP);
        phone.press(Phone.SELECT);
        phone.awaitOrder("StateMachine", "screen", 13, 3000);
        assertEquals("Leave the game?", ((String[]) phone.get("ListPanel", "labels"))[0]);
        phone.press(Phone.SELECT);
        awaitEnd();
        assertFalse(Phone.running());
    }

    @Test
    public void cheatsClearTheWaveSetLivesAndFreezePlay() throws Exception {
        String jad = Phone.jad("cheats", new String[] { "Cheats-Enable", "true" });
        phone = Phone.start(jad, false).toMainMenu().play();
        // '7' sets GameState.lives to 10.
        phone.press('7');
        assertEquals(10, phone.getInt("GameState", "lives"));
        // Keeps a reference to the data array of the first unit, so later reads see its live x and
        // y without looking it up again.
        int[] leader = (int[]) ((Object[]) phone.get("UnitGroup", "units"))[0].getClass().getField("data")
                .get(((Object[]) phone.get("UnitGroup", "units"))[0]);
        // '3' is held by hand instead of with press, because the check needs the key down for
        // longer than press holds it.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed('3');
        Thread.sleep(100);
        int x = leader[0];
        int y = leader[1];
        // Over 700 ms with '3' held, x and y must not change.
        Thread.sleep(700);
        assertEquals(x, leader[0]);
        assertEquals(y, leader[1]);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased('3');
        int score = phone.getInt("GameState", "score");
        // '#' adds at least 10000 to the score and advances GameState2.currentLevel to 1 within
        // five seconds.
        phone.press('#');
        assertTrue(phone.getInt("GameState", "score") >= score + 10000);
        phone.awaitInt("GameState2", "currentLevel", 1, 5000);
    }

    @Test
    public void displayAndKeyPropertiesTakeEffect() throws Exception {
        String jad = Phone.jad("display", new String[] { "Softkey-Reverse", "true", "Back-Key-Code", "-11",
                "Canvas-Variance", "0", "Use-Double-Buffer", "true", "No-Vibration", "true" });
        phone = Phone.start(jad, false).toMainMenu();
        // The asserted height of 208 and a set backBuffer follow from Canvas-Variance 0 and
        // Use-Double-Buffer.
        assertEquals(208, phone.getInt("GameControl", "screenHeight"));
        assertTrue(phone.get("GameControl", "backBuffer") != null);
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        // With Softkey-Reverse the soft keys swap: RIGHT_SOFT opens row 4, and LEFT_SOFT later
        // does what RIGHT_SOFT does in MenuTest.
        phone.press(Phone.RIGHT_SOFT);
        phone.awaitOrder("StateMachine", "screen", 5, 3000);
        // With No-Vibration the settings list keeps a single row.
        assertEquals(1, ((String[]) phone.get("ListPanel", "labels")).length);
        // Key code -11, set by Back-Key-Code, goes back from the settings screen.
        phone.press(-11);
        phone.awaitOrder("StateMachine", "screen", 0, 3000);
        phone.press(Phone.LEFT_SOFT);
        phone.awaitScene(3, 3000);
    }

    @Test
    public void anIdleGapPausesPlay() throws Exception {
        String jad = Phone.jad("idle", new String[] { "Idle-Threshold", "400" });
        phone = Phone.start(jad, false).toMainMenu().play();
        // Holding the GameControl class's monitor for 1000 ms, longer than the 400 ms
        // Idle-Threshold, keeps code that synchronizes on that class waiting, so the game sees a
        // gap once it is let go.
        synchronized (phone.type("GameControl")) {
            Thread.sleep(1000);
        }
        phone.awaitOrder("GameController", "currentCanvas", 3, 3000);
        // The idle gap opens the pause canvas, order 3, without leaving GameControl.paused set.
        assertEquals(Boolean.FALSE, phone.get("GameControl", "paused"));
    }

    @Test
    public void theHostsPauseAndStartPauseAndResumeTheGame() throws Exception {
        phone = Phone.start().toMainMenu().play();
        phone.set("GameState", "score", Phone.i(4242));
        // pauseApp must set paused and show the pause canvas before returning, as both are
        // asserted right after.
        org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals(Boolean.TRUE, phone.get("GameControl", "paused"));
        assertEquals(3, phone.order("GameController", "currentCanvas"));
        // startApp clears paused within three seconds; SELECT then resumes play at canvas 0 with
        // the score kept.
        org.microemu.MIDletBridge.getMIDletAccess().startApp();
        long end = System.currentTimeMillis() + 3000;
        while (Boolean.TRUE.equals(phone.get("GameControl", "paused")) && System.currentTimeMillis() < end) {
            Thread.sleep(30);
        }
        assertEquals(Boolean.FALSE, phone.get("GameControl", "paused"));
        phone.press(Phone.SELECT);
        phone.awaitOrder("GameController", "currentCanvas", 0, 3000);
        assertTrue(phone.getInt("GameState", "score") >= 4242);
        assertEquals(1, phone.getInt("GameState2", "gameState"));
    }
}
