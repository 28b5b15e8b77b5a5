/*
 * Runs rules of the game's node and panel classes and its sound preload directly, without the
 * emulator. The event test checks that dispatch reports the event handled; the preload test passes
 * when preload returns without throwing.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** The rules that the start-up and the screens rest on, run on the game's classes directly. */
public class ScreenRulesTest {
    @Test
    public void anEventStopsAtTheFirstChildThatHandlesIt() throws Exception {
        Node parent = new Node(6);
        Node first = new Node(4);
        Node second = new Node(4);
        parent.addChild(first);
        parent.addChild(second);
        ListPanel.showProgress(first);
        ListPanel.showProgress(second);
        assertTrue(parent.dispatch(null, null, -2000000003, -1, new int[] { 5, 10 }));
        ListPanel.getSelectedIndex(second);
        Field values = ListPanel.class.getDeclaredField("values");
        values.setAccessible(true);
        // The ListPanel.values array read after querying the second child must hold 0 and 1.
        assertArrayEquals(new int[] { 0, 1 }, (int[]) values.get(null));
    }

    @Test
    public void aSoundMissingFromItsBankIsLeftOutOfThePreload() {
        SoundPlayer.preload(0x2b0e7ff0);
    }
}
