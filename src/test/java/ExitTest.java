import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J18: right soft at the menu root (item 5) closes the MIDlet with the options saved. */
public class ExitTest extends GameHarness {

    @Test
    public void rightSoftAtTheRootExitsAndSavesTheOptions() throws Exception {
        start(true);
        ((byte[]) get("saveData"))[2] = 7;
        press(RIGHT_SOFT);
        waitUntil("exit", () -> exited());
        assertEquals(7, record("ropt")[2]);
        assertEquals(32, record("ropt")[1]);
    }
}
