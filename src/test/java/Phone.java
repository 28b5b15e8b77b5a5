/*
 * Starts the built MIDlet suite in MicroEmulator's headless host, presses keys through the host's
 * display access and reads or writes the game's static fields and methods by reflection. Every
 * lookup goes through the class loader of the running MIDlet, so values read belong to the live
 * game and not to copies on the test class path. Record stores are kept in memory and handed from
 * one start to the next only when asked for, which lets tests check what survives a restart. Waits
 * poll a field every 30 to 50 ms and fail with an AssertionError once their time runs out; the
 * navigation helpers build on them.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs the built MIDlet suite in MicroEmulator's headless host, presses the phone's keys and reads
 * the game's static state through the MIDlet's own class loader.
 */
final class Phone {
    /**
     * Negative codes for the arrow, select and soft keys, passed as they are to the display's
     * keyPressed; tests also press plain character codes such as '0' and '#'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6,
            RIGHT_SOFT = -7;

    /**
     * The loader that defined the running MIDlet's class; type, get, call and set all resolve
     * names through it.
     */
    private final ClassLoader loader;

    private Phone(ClassLoader loader) {
        this.loader = loader;
    }

    /** The record stores of the last run, handed to the next run that keeps them. */
    private static RecordStoreManager stores;

    /**
     * Starts the suite at the given jar or jad path, as Headless.main does but with the record
     * stores of the previous run when keepStores is set, and waits until the game's thread runs.
     */
    static Phone start(String suite, boolean keepStores) throws Exception {
        // The host is built as Headless.main would build it, but its private emulator field is
        // read so the parameters and record stores can be set before the MIDlet starts.
        Headless host = new Headless();
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        Common common = (Common) field.get(host);
        List params = new ArrayList();
        // "--rms memory" keeps record stores in memory, so nothing is carried between runs unless
        // keepStores passes the previous manager on.
        params.add("--rms");
        params.add("memory");
        params.add(suite);
        common.initParams(params, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        // The previous run's manager is put in place before the MIDlet starts, so the game's first
        // reads see the old records.
        if (keepStores) {
            common.setRecordStoreManager(stores);
        }
        // Stored on every start, so the next start with keepStores gets this run's stores, whether
        // or not this run kept older ones.
        stores = common.getRecordStoreManager();
        common.initMIDlet(true);
        // One 20-second deadline covers both waits, for the MIDlet to become current and for its
        // game thread to be set.
        long end = System.currentTimeMillis() + 20000;
        while (!running()) {
            check(end, "the MIDlet did not start");
            Thread.sleep(50);
        }
        // The Phone is only built once the MIDlet is current, since its class loader is taken from
        // that MIDlet.
        Phone phone = new Phone(MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
        while (phone.get("GameControl", "gameThread") == null) {
            check(end, "the game thread did not start");
            Thread.sleep(50);
        }
        return phone;
    }

    static Phone start() throws Exception {
        return start("target/bugblaster.jar", false);
    }

    /** Whether the game is the MIDlet that the host runs now. */
    static boolean running() {
        // The class name check keeps a MIDlet other than the game from counting as running.
        return MIDletBridge.getCurrentMIDlet() != null
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("MainMidlet");
    }

    /**
     * Writes a JAD for the built suite with the given properties; each name is given without the
     * prefix that GameControl.readAppProperties puts before it, which is read from its class.
     */
    static String jad(String name, String[] properties) throws IOException {
        // The prefix comes from the compiled GameControl class: its bytes are read as ISO-8859-1,
        // so each byte maps to one char and string constants can be found by indexOf.
        RandomAccessFile in = new RandomAccessFile("target/classes/GameControl.class", "r");
        byte[] code = new byte[(int) in.length()];
        in.readFully(code);
        in.close();
        String text = new String(code, "ISO-8859-1");
        int end = text.indexOf("-Demo-Type");
        int start = end;
        // Walks back from "-Demo-Type" over letters only, so the prefix is the run of letters
        // right before it plus the hyphen, as end + 1 keeps it.
        while (Character.isLetter(text.charAt(start - 1))) {
            start--;
        }
        String prefix = text.substring(start, end + 1);
        StringBuffer jad = new StringBuffer("MIDlet-1: Test,,MainMidlet\nMIDlet-Name: Test\n"
                + "MIDlet-Vendor: Test\nMIDlet-Version: 1.0.0\nMIDlet-Jar-URL: bugblaster.jar\n");
        // properties holds name and value pairs; an odd length makes properties[i + 1] throw on
        // the last name.
        for (int i = 0; i < properties.length; i += 2) {
            jad.append(prefix).append(properties[i]).append(": ").append(properties[i + 1]).append('\n');
        }
        // The file goes to target under the given name, so each test's JAD replaces only its own
        // earlier copy.
        File file = new File("target", name + ".jad");
        FileOutputStream out = new FileOutputStream(file);
        out.write(jad.toString().getBytes("UTF-8"));
        out.close();
        return file.getPath();
    }

    static Phone restart() throws Exception {
        return start("target/bugblaster.jar", true);
    }

    private static void check(long end, String what) {
        // Only fails once the deadline has passed, so callers can check it before every sleep.
        if (System.currentTimeMillis() > end) {
            throw new AssertionError(what);
        }
    }

    void press(int keyCode) throws Exception {
        // The key is held for 120 ms and followed by a 180 ms pause, so every press costs about
        // 300 ms before the caller goes on.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        Thread.sleep(120);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        Thread.sleep(180);
    }

    void hold(int keyCode, long millis) throws Exception {
        // Unlike press, the hold time is chosen by the caller and there is no pause after the
        // release.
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
        // A null receiver means only static fields can be read this way.
        return f.get(null);
    }

    int getInt(String className, String field) throws Exception {
        return ((Integer) get(className, field)).intValue();
    }

    /**
     * Picks the first declared method with this name and argument count; the order of
     * getDeclaredMethods is unspecified, so overloads with the same count are not told apart.
     * Methods are invoked as static.
     */
    Object call(String className, String method, Object[] args) throws Exception {
        Method[] methods = type(className).getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(method) && methods[i].getParameterTypes().length == args.length) {
                methods[i].setAccessible(true);
                return methods[i].invoke(null, args);
            }
        }
        throw new NoSuchMethodException(className + "." + method);
    }

    void set(String className, String field, Object value) throws Exception {
        Field f = type(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Waits until the node's order (the screen's state) equals the value. */
    void awaitOrder(String className, String field, int order, long millis) throws Exception {
        // Polls every 30 ms and reports the last seen order in the failure message.
        long end = System.currentTimeMillis() + millis;
        while (order(className, field) != order) {
            check(end, className + "." + field + " stayed at " + order(className, field) + ", not " + order);
            Thread.sleep(30);
        }
    }

    int order(String className, String field) throws Exception {
        Object node = get(className, field);
        // A null node reads as Integer.MIN_VALUE, so a wait goes on polling until the field is
        // set; otherwise the node's public int field order is returned.
        return node == null ? Integer.MIN_VALUE : ((Integer) node.getClass().getField("order").get(node)).intValue();
    }

    /** Answers the sound question with no and waits for the main menu. */
    Phone toMainMenu() throws Exception {
        // Scene 0 and order 1 of GameFlow.currentScreen are where the sound question is shown; a
        // lone SELECT answers it with no.
        awaitScene(0, 10000);
        awaitOrder("GameFlow", "currentScreen", 1, 10000);
        press(SELECT);
        long end = System.currentTimeMillis() + 30000;
        // Presses '0' once per round until scene 1 is reached, giving up after 30 seconds.
        while (getInt("GameControl", "sceneIndex") != 1) {
            check(end, "the main menu did not open");
            press('0');
        }
        // Returns only when StateMachine.screen is at order 0, the main menu.
        awaitOrder("StateMachine", "screen", 0, 10000);
        return this;
    }

    /** From the main menu, starts a game with the saved choice and waits for play. */
    Phone play() throws Exception {
        // SELECT on the main menu's first row starts the game; scene 2 and canvas order 0 come
        // before the wait for GameState2.gameState to become 1.
        press(SELECT);
        awaitScene(2, 10000);
        awaitOrder("GameController", "currentCanvas", 0, 10000);
        while (getInt("GameState2", "gameState") != 1) {
            Thread.sleep(30);
        }
        return this;
    }

    /** From the main menu, starts an evolved game on the first level at normal difficulty. */
    Phone playEvolved() throws Exception {
        // Screens 10, 9 and 11 are passed in turn, each awaited before the next press so no key
        // lands on the previous screen.
        press(DOWN);
        press(DOWN);
        press(SELECT);
        awaitOrder("StateMachine", "screen", 10, 3000);
        press(DOWN);
        press(SELECT);
        awaitOrder("StateMachine", "screen", 9, 3000);
        press(SELECT);
        awaitOrder("StateMachine", "screen", 11, 3000);
        return play();
    }

    /** From play, quits to the main menu through the pause menu and its confirmation. */
    void quitToMenu() throws Exception {
        // RIGHT_SOFT opens the pause canvas, order 3; UP and SELECT lead to the confirmation at
        // order 6, where DOWN and SELECT leave for the menu.
        press(RIGHT_SOFT);
        awaitOrder("GameController", "currentCanvas", 3, 3000);
        press(UP);
        press(SELECT);
        awaitOrder("GameController", "currentCanvas", 6, 3000);
        press(DOWN);
        press(SELECT);
        awaitScene(1, 5000);
        awaitOrder("StateMachine", "screen", 0, 3000);
    }

    /** Stops or restarts the game loop's updates; painting goes on. */
    void freeze(boolean frozen) throws Exception {
        set("GameControl", "paused", Boolean.valueOf(frozen));
    }

    /**
     * Like awaitOrder, but for a plain Integer field.
     */
    void awaitInt(String className, String field, int value, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (getInt(className, field) != value) {
            check(end, className + "." + field + " stayed at " + getInt(className, field) + ", not " + value);
            Thread.sleep(30);
        }
    }

    static Object[] args(Object a) {
        return new Object[] { a };
    }

    static Integer i(int value) {
        return Integer.valueOf(value);
    }

    void awaitScene(int scene, long millis) throws Exception {
        awaitInt("GameControl", "sceneIndex", scene, millis);
    }

    /** Ends the game if a test left it running. */
    static void stop(Phone phone) throws Exception {
        // Skipped when no run was started or the run already ended, as after the exit tests.
        if (phone != null && running()) {
            phone.stop();
        }
    }

    void stop() throws Exception {
        set("GameControl", "gameThread", null);
        try {
            // Any Throwable from destroyApp is dropped, so teardown after a test never fails
            // because of it.
            MIDletBridge.getMIDletAccess().destroyApp(true);
        } catch (Throwable ignored) {
        }
    }
}
