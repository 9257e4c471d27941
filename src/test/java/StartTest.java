import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J1: loading, the sound question, the splash and the main menu. */
public class StartTest extends GameHarness {

    @Test
    public void yesTurnsSoundOnAndTheSplashEndsInTheMainMenu() throws Exception {
        start(true);
        byte[] options = (byte[]) get("saveData");
        assertEquals(1, options[0]);
        assertEquals(32, options[1]);
        assertEquals(0, page());
        assertNotNull(((String[]) get("texts"))[12]);
        // the menu music loops from the s data
        waitUntil("menu music", () -> get("player") != null);
        assertEquals(4, num("currentSound"));
    }
}
