/*
 * With sound off, a request for sound 4 leaves the player null; once the options volume slider
 * turns sound on, the same request creates a player for sound 4.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** J22: with sound off nothing plays; turning it on starts the looping menu music. */
public class SoundTest extends GameHarness {

    @Test
    public void noMusicWithSoundOffMusicAfterTurningItOn() throws Exception {
        start();
        assertEquals(0, ((byte[]) get("saveData"))[0]);
        assertNull(get("player"));
        call("playSoundEffect", 4, 200, 0);
        assertNull(get("player"));
        select(3);
        waitUntil("options", () -> page() == 1);
        select(2);
        waitUntil("sound on", () -> ((byte[]) get("saveData"))[0] == 1);
        call("playSoundEffect", 4, 200, 0);
        waitUntil("menu music", () -> get("player") != null);
        assertEquals(4, num("currentSound"));
        // The menu music loops, and soundLoops reads 0 for it.
        assertEquals(0, num("soundLoops"));
    }
}
