import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartupTest {
    @Test
    public void startsToTheMainMenu() throws Exception {
        Phone phone = Phone.start().toMainMenu();
        assertEquals(0, phone.order("StateMachine", "screen"));
        phone.stop();
    }
}
