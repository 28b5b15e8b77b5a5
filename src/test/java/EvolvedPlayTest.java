/*
 * Plays evolved mode through the Phone harness, where the current power-up is held in
 * GameState.screenId and 8 means none. pickUp sets a power-up with its timer not yet running, and
 * a fire press then sets it off. The checks read the game's flags and slot 16 of its effect
 * arrays, which is 1 while an effect runs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class EvolvedPlayTest {
    private Phone phone;

    @After
    public void stop() throws Exception {
        Phone.stop(phone);
    }

    private int screen() throws Exception {
        return phone.getInt("GameState", "screenId");
    }

    /** Makes the power-up current as a pick-up does, between two frames. */
    private void pickUp(int type) throws Exception {
        phone.freeze(true);
        phone.call("GameState", "setScreen", Phone.args(Phone.i(type)));
        phone.call("GameState", "setTimerActive", Phone.args(Boolean.FALSE));
        phone.freeze(false);
        // 100 ms lets frames run with the new power-up before the test goes on.
        Thread.sleep(100);
    }

    private boolean running(String field) throws Exception {
        return ((int[]) phone.get("GameState2", field))[16] == 1;
    }

    @Test
    public void aKilledEnemyDropsAnItemThatTheShooterPicksUp() throws Exception {
        phone = Phone.start().toMainMenu().playEvolved();
        assertEquals(1, phone.getInt("GameState2", "gameMode"));
        assertEquals(8, screen());
        phone.freeze(true);
        phone.set("Vehicle", "autoDraw", Boolean.FALSE);
        phone.set("GameState2", "maxSpiders", Phone.i(0));
        int[] car = (int[]) phone.get("Vehicle", "state");
        int[] spider = ((int[][]) phone.get("GameState2", "spiders"))[0];
        // The spider is put four rows straight above the shooter, so what it drops falls onto the
        // shooter.
        spider[0] = car[0];
        spider[1] = car[1] - 4 * 11264;
        int[] shot = ((int[][]) phone.get("Vehicle", "shots"))[0];
        phone.call("SpriteControl", "unregister", Phone.args(shot));
        // Shot type 2 is a spider hit; resolving it at once fills pickup slot 0, whose [16] marks
        // it live and whose [15] holds its type.
        phone.call("SpriteControl", "register", new Object[] { shot, Phone.i(0), Phone.i(2), spider, Phone.i(-1),
                Phone.i(-1) });
        phone.call("SpriteControl", "resolve", Phone.args(shot));
        int[][] items = (int[][]) phone.get("GameState2", "pickups");
        assertEquals(1, items[0][16]);
        int type = items[0][15];
        phone.freeze(false);
        // Allows up to 8 s for the item to fall and be picked up, which changes screenId from 8.
        long end = System.currentTimeMillis() + 8000;
        while (screen() == 8 && System.currentTimeMillis() < end) {
            Thread.sleep(30);
        }
        assertEquals(0, items[0][16]);
        // Type 6 is checked by its effect, three shots at once.
        if (type == 6) {
            assertEquals(3, phone.getInt("Vehicle", "shotCount"));
        } else {
            assertEquals(type, screen());
        }
        assertTrue(phone.getInt("GameState", "noticeTimer") < 5000);
    }

    @Test
    public void eachPowerUpDoesItsWork() throws Exception {
        phone = Phone.start().toMainMenu().playEvolved();
        phone.set("Vehicle", "autoDraw", Boolean.FALSE);
        phone.set("GameState2", "maxSpiders", Phone.i(0));
        // Effect arrays for types 0 to 4 by index; type 2 has none here, and its walkers are
        // checked after the loop through rowBuffers.
        String[] effects = { "mover", "motion", null, "explosion", "body" };
        for (int type = 0; type < 5; type++) {
            pickUp(type);
            phone.press(Phone.SELECT);
            // Fire starts the power-up's timer for every type.
            assertEquals(Boolean.TRUE, phone.get("GameState", "timerActive"));
            if (effects[type] != null) {
                assertTrue("power-up " + type, running(effects[type]));
            }
            if (type == 0) {
                // Type 0 also takes the controls away from the shooter.
                assertEquals(Boolean.FALSE, phone.get("Vehicle", "inputEnabled"));
            }
            if (type == 4) {
                // 163840 * 600 >> 10 is 96000.
                assertEquals(163840 * 600 >> 10, ((int[]) phone.get("GameState2", "body"))[18]);
            }
        }
        Object[] walkers = (Object[]) phone.get("GameState2", "rowBuffers");
        assertEquals(Boolean.TRUE, walkers[0].getClass().getField("active").get(walkers[0]));

        // Type 5 fires into projectile slot 0.
        pickUp(5);
        phone.press(Phone.SELECT);
        assertEquals(1, ((int[][]) phone.get("GameState2", "projectiles"))[0][16]);

        phone.freeze(true);
        // Types 6 and 7 take effect on setScreen alone, with no fire press.
        phone.call("GameState", "setScreen", Phone.args(Phone.i(8)));
        phone.call("GameState", "setScreen", Phone.args(Phone.i(6)));
        assertEquals(3, phone.getInt("Vehicle", "shotCount"));
        phone.call("GameState", "setScreen", Phone.args(Phone.i(7)));
        assertTrue(running("spinner"));
        phone.freeze(false);
    }

    @Test
    public void keyOneShowsTheHelpOfTheCurrentPowerUp() throws Exception {
        phone = Phone.start().toMainMenu().playEvolved();
        pickUp(2);
        // Key 1 opens help for the current power-up, type 2 here, on canvas 9, with its title and
        // text in ListPanel.
        phone.press('1');
        phone.awaitOrder("GameController", "currentCanvas", 9, 3000);
        String[] labels = (String[]) phone.get("ListPanel", "labels");
        assertTrue(labels[0].startsWith("Fire sends a column of friendly walkers"));
        assertEquals("Walkers", phone.get("ListPanel", "title"));
        phone.press(Phone.SELECT);
        phone.awaitOrder("GameController", "currentCanvas", 0, 3000);
    }

    @Test
    public void anEvolvedScoreGoesIntoTheEvolvedTable() throws Exception {
        phone = Phone.start().toMainMenu().playEvolved();
        phone.freeze(true);
        phone.set("GameState", "lives", Phone.i(1));
        phone.set("GameState", "score", Phone.i(54321));
        // Putting the chain's leader on the shooter with one life left ends the game.
        Object leader = ((Object[]) phone.get("UnitGroup", "units"))[0];
        leader.getClass().getMethod("setPosition", new Class[] { int[].class }).invoke(leader,
                new Object[] { phone.get("Vehicle", "state") });
        phone.freeze(false);
        phone.awaitOrder("GameController", "currentCanvas", 1, 15000);
        phone.press(Phone.SELECT);
        phone.awaitOrder("StateMachine", "screen", 2, 5000);
        // The evolved score goes to table 4, and the classic row 1 stays empty.
        assertEquals(4, phone.getInt("HighScores", "difficulty"));
        assertTrue(((int[]) phone.call("HighScores", "getRow", Phone.args(Phone.i(4))))[0] >= 54321);
        assertEquals(0, ((int[]) phone.call("HighScores", "getRow", Phone.args(Phone.i(1))))[0]);
    }
}
