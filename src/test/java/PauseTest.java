import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/** J10: right soft or the host's pause opens the pause menu; resume returns to the same board. */
public class PauseTest extends GameHarness {

    @Test
    public void pauseMenuFromTheKeyAndFromTheHostResumesTheSameBoard() throws Exception {
        start();
        newGame();
        play();
        int[] before = ((int[]) get("cellValues")).clone();
        press(RIGHT_SOFT);
        waitUntil("pause menu", () -> page() == 2 && !(Boolean) get("gameRunning"));
        assertEquals(null, get("player"));
        // right soft at the pause root resumes
        press(RIGHT_SOFT);
        waitFor("gameRunning", true);
        assertArrayEquals(before, (int[]) get("cellValues"));

        // the host pauses the MIDlet (a call comes in) and starts it again
        MIDlet midlet = org.microemu.MIDletBridge.getCurrentMIDlet();
        java.lang.reflect.Method pause = AppMidlet.class.getMethod("pauseApp");
        java.lang.reflect.Method resume = AppMidlet.class.getMethod("startApp");
        pause.invoke(midlet);
        assertTrue((Boolean) get("paused"));
        waitUntil("pause menu", () -> page() == 2 && !(Boolean) get("gameRunning"));
        resume.invoke(midlet);
        assertFalse((Boolean) get("paused"));
        select(11);
        waitFor("gameRunning", true);
        assertArrayEquals(before, (int[]) get("cellValues"));
    }
}
