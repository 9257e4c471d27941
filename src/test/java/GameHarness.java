import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.app.Headless;

/**
 * Starts AppMidlet in MicroEmulator's headless host inside the test JVM (one start per JVM: the
 * build runs every test class in a fresh one), presses keys on the game canvas the way the host
 * does, and reads the game's static state.
 */
public abstract class GameHarness {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** Starts the MIDlet with the given JAD properties and answers the sound question. */
    static void start(boolean sound, String... jadLines) throws Exception {
        System.setProperty("java.awt.headless", "true");
        File jad = File.createTempFile("game", ".jad");
        try (FileWriter w = new FileWriter(jad)) {
            w.write("MIDlet-1: Game,,AppMidlet\nMIDlet-Name: Game\nMIDlet-Vendor: Test\nMIDlet-Version: 1.0\n");
            for (String l : jadLines) w.write(l + "\n");
        }
        Headless.main(new String[]{"--resizableDevice", "240", "320", "--rms", "memory", "--appclassloader", "system",
                "--propertiesjad", jad.getPath(), "AppMidlet"});
        waitFor("popupOpen", true);
        press(sound ? FIRE : RIGHT_SOFT);
        waitFor("firstRun", false);
        waitFor("menuStackTop", 0);
    }

    /** The first start without sound, on to the main menu. */
    static void start() throws Exception {
        start(false, "X-Mrg-GMG-URL: http://127.0.0.1:1/games");
    }

    /** Starts the MIDlet again in the same host, as a phone does after an exit (RMS stays), and answers the sound question. */
    static void restart(int answer) throws Exception {
        Object old = get("gameThread");
        // a new process would start with no popup; the wait for the sound question needs that
        set("popupOpen", false);
        ((org.microemu.app.Common) org.microemu.MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitUntil("a new game thread", () -> get("gameThread") != null && get("gameThread") != old);
        waitFor("popupOpen", true);
        // the host may show the canvas only after the question is open, and showNotify drops the
        // keys queued before: an answer lost that way is given again
        for (int i = 0; i < 5 && (Boolean) get("popupOpen"); i++) {
            press(answer);
            Thread.sleep(400);
        }
    }

    /** True once the MIDlet has been destroyed: the game thread is stopped and the MIDlet let go of the canvas. */
    static boolean exited() throws Exception {
        Field controller = AppMidlet.class.getDeclaredField("controller");
        controller.setAccessible(true);
        return get("gameThread") == null && controller.get(null) == null;
    }

    /** Record 1 of a record store, or null when the store does not exist. */
    static byte[] record(String name) throws Exception {
        try {
            javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore(name, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (javax.microedition.rms.RecordStoreNotFoundException e) {
            return null;
        }
    }

    static Object get(String name) throws Exception {
        return field(name).get(null);
    }

    static int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(null, value);
    }

    static Field field(String name) throws Exception {
        Field f = GameView.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object call(String name, Object... args) throws Exception {
        for (Method m : GameView.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A key press and release on the canvas, then time for the game thread to take it. */
    static void press(int... keys) throws Exception {
        GameView canvas = (GameView) get("instance");
        for (int key : keys) {
            canvas.keyPressed(key);
            canvas.keyReleased(key);
            Thread.sleep(120);
        }
    }

    static int page() throws Exception {
        return ((int[]) get("menuStack"))[num("menuStackTop")];
    }

    /** Waits up to 20 s until the field holds the value. */
    static void waitFor(String name, Object value) throws Exception {
        for (int i = 0; i < 400; i++) {
            Object v = get(name);
            if (v instanceof Number && value instanceof Number ? ((Number) v).longValue() == ((Number) value).longValue() : value.equals(v)) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError(name + " never became " + value + ", is " + get(name));
    }

    /** Waits up to 20 s until the condition holds. */
    static void waitUntil(String what, Check check) throws Exception {
        for (int i = 0; i < 400; i++) {
            if (check.ok()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError(what);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    /** From the main menu: New game, the first group, the first level; waits for the level intro. */
    static void newGame() throws Exception {
        select(1);
        waitUntil("level groups", () -> page() == 10);
        press(FIRE);
        waitUntil("levels", () -> page() == 11);
        press(FIRE);
        waitFor("gameRunning", true);
        waitFor("dialogOpen", true);
    }

    /** Closes the dialogs of the level start (intro, ready) until the piece falls. */
    static void play() throws Exception {
        for (int i = 0; i < 10 && (num("currentScreen") != 0 || (Boolean) get("dialogOpen")); i++) {
            waitFor("dialogOpen", true);
            press(FIRE);
            Thread.sleep(300);
        }
        waitUntil("a falling piece", () -> num("fallingCell") > -1 && num("currentScreen") == 0);
    }

    /** Pause menu, quit (saving the game when there is one), yes: back on the main menu. */
    static void quitToMenu() throws Exception {
        press(RIGHT_SOFT);
        waitUntil("pause menu", () -> page() == 2);
        select(12);
        waitFor("popupOpen", true);
        press(FIRE);
        waitUntil("main menu", () -> !(Boolean) get("gameRunning") && page() == 0);
    }

    /** Empties the board but for its walls and puts the given colours at the given cells. */
    static void board(int... cellsAndColours) throws Exception {
        int[] cells = (int[]) get("cellValues");
        for (int i = 48; i < 240; i++) {
            if (cells[i] != 100) {
                cells[i] = 0;
            }
        }
        for (int i = 0; i < cellsAndColours.length; i += 2) {
            cells[cellsAndColours[i]] = cellsAndColours[i + 1];
        }
        // all eight colours in play, so the board's colours are all in the colour table
        int[] colours = (int[]) get("colorTable");
        for (int i = 0; i < 8; i++) {
            colours[i] = i + 1;
        }
        set("colorCount", 8);
    }

    /** A full bottom row (cells 225, 227 .. 239) of alternating colours 4 and 5, with the given changes. */
    static int[] bottomRow(int... cellsAndColours) {
        int[] all = new int[16 + cellsAndColours.length];
        for (int i = 0; i < 8; i++) {
            all[2 * i] = 225 + 2 * i;
            all[2 * i + 1] = 4 + (i & 1);
        }
        System.arraycopy(cellsAndColours, 0, all, 16, cellsAndColours.length);
        return all;
    }

    /** Moves the menu cursor onto an item of the current page and selects it. */
    static void select(int item) throws Exception {
        int[] ids = (int[]) get("menuItems");
        for (int i = 0; i < 30 && ids[num("menuCursor")] != item; i++) {
            press(DOWN);
        }
        if (ids[num("menuCursor")] != item) {
            throw new AssertionError("item " + item + " is not on page " + page());
        }
        press(FIRE);
    }
}
