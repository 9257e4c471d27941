import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** J14: sound on/off and volume are drawn, played and kept in "ropt" across a restart. */
public class OptionsTest extends GameHarness {

    @Test
    public void volumeStepsTogglesAndSurvivesARestart() throws Exception {
        start();
        select(3);
        waitUntil("options page", () -> page() == 1);
        byte[] options = (byte[]) get("saveData");
        // select on the volume slider toggles between mute and full
        select(2);
        waitUntil("full volume", () -> options[1] == 64 && options[0] == 1);
        press(LEFT);
        waitUntil("one step down", () -> options[1] == 56);
        press(LEFT, LEFT, LEFT, LEFT, LEFT, LEFT, LEFT);
        waitUntil("muted", () -> options[1] == 0 && options[0] == 0);
        press(RIGHT, RIGHT, RIGHT);
        waitUntil("three steps up", () -> options[1] == 24 && options[0] == 1);
        // the sound toggle flips byte 0 and saves at once
        select(18);
        waitUntil("sound off", () -> options[0] == 0);
        select(18);
        waitUntil("sound on", () -> options[0] == 1 && record("ropt")[0] == 1);

        // leaving the game saves the options; the next start remembers the volume
        press(RIGHT_SOFT);
        waitUntil("main menu", () -> page() == 0);
        select(5);
        waitUntil("exit", () -> exited());
        assertEquals(24, record("ropt")[1]);
        restart(FIRE);
        waitFor("firstRun", false);
        assertEquals(24, ((byte[]) get("saveData"))[1]);
    }
}
