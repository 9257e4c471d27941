/*
 * Stores non-default progress and rankings, runs reset all data from the options page, then checks
 * that the exit removed the stores and that a restart loads default options.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** J17: reset all data deletes every record store and exits; the next start has the defaults. */
public class ResetAllTest extends GameHarness {

    @Test
    public void everythingIsGoneAfterARestart() throws Exception {
        start(true);
        byte[] options = (byte[]) get("saveData");
        // Non-zero level and flag bytes make their return to zero after the restart meaningful.
        options[3] = 30;
        options[16] = 1;
        call("saveOptions");
        // Writes record 4200, so its absence after the exit shows the reset deleted it.
        call("resetAllRankings");
        select(3);
        waitUntil("options", () -> page() == 1);
        select(10);
        waitFor("popupOpen", true);
        press(FIRE);
        waitUntil("exit", () -> exited());
        assertNull(record("4200"));
        assertNull(record("savegame"));

        restart(RIGHT_SOFT);
        waitFor("firstRun", false);
        byte[] fresh = (byte[]) get("saveData");
        assertEquals(0, fresh[3]);
        assertEquals(0, fresh[16]);
        assertEquals(0, fresh[0]);
    }
}
