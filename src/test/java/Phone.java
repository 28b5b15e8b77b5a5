import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the built MIDlet suite in MicroEmulator's headless host, presses the phone's keys and reads
 * the game's static state through the MIDlet's own class loader.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6,
            RIGHT_SOFT = -7;

    private final ClassLoader loader;

    private Phone(ClassLoader loader) {
        this.loader = loader;
    }

    /** Starts the suite at the given jar or jad path and waits until the game's thread runs. */
    static Phone start(String suite) throws Exception {
        Headless.main(new String[] { suite });
        long end = System.currentTimeMillis() + 20000;
        while (MIDletBridge.getCurrentMIDlet() == null
                || !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("MainMidlet")) {
            check(end, "the MIDlet did not start");
            Thread.sleep(50);
        }
        Phone phone = new Phone(MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
        while (phone.get("GameControl", "gameThread") == null) {
            check(end, "the game thread did not start");
            Thread.sleep(50);
        }
        return phone;
    }

    static Phone start() throws Exception {
        return start("target/bugblaster.jar");
    }

    private static void check(long end, String what) {
        if (System.currentTimeMillis() > end) {
            throw new AssertionError(what);
        }
    }

    void press(int keyCode) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        Thread.sleep(120);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        Thread.sleep(180);
    }

    void hold(int keyCode, long millis) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        Thread.sleep(millis);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
    }

    Class type(String name) throws Exception {
        return loader.loadClass(name);
    }

    Object get(String className, String field) throws Exception {
        Field f = type(className).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    int getInt(String className, String field) throws Exception {
        return ((Integer) get(className, field)).intValue();
    }

    void set(String className, String field, Object value) throws Exception {
        Field f = type(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Waits until the node's order (the screen's state) equals the value. */
    void awaitOrder(String className, String field, int order, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (order(className, field) != order) {
            check(end, className + "." + field + " stayed at " + order(className, field) + ", not " + order);
            Thread.sleep(30);
        }
    }

    int order(String className, String field) throws Exception {
        Object node = get(className, field);
        return node == null ? Integer.MIN_VALUE : ((Integer) node.getClass().getField("order").get(node)).intValue();
    }

    /** Answers the sound question with no and waits for the main menu. */
    Phone toMainMenu() throws Exception {
        awaitScene(0, 10000);
        awaitOrder("GameFlow", "currentScreen", 1, 10000);
        press(SELECT);
        awaitScene(1, 30000);
        awaitOrder("StateMachine", "screen", 0, 10000);
        return this;
    }

    void awaitScene(int scene, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (getInt("GameControl", "sceneIndex") != scene) {
            check(end, "scene stayed at " + getInt("GameControl", "sceneIndex") + ", not " + scene);
            Thread.sleep(30);
        }
    }

    void stop() throws Exception {
        set("GameControl", "gameThread", null);
        try {
            MIDletBridge.getMIDletAccess().destroyApp(true);
        } catch (Throwable ignored) {
        }
    }
}
