import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J5: endless mode plays a random board that speeds up and gains colours every 15 s, and is never saved. */
public class EndlessTest extends GameHarness {

    @Test
    public void randomBoardSpeedsUpGainsColoursAndIsNotSaved() throws Exception {
        start();
        select(20);
        waitFor("gameRunning", true);
        waitFor("currentScreen", 6);
        assertTrue((Boolean) get("timeAttack"));
        assertEquals(5, num("colorCount"));
        assertEquals(64, num("baseFallSpeed"));
        play();
        int before = num("playTime");
        Thread.sleep(500);
        assertTrue("time runs", num("playTime") > before);
        // the info key does nothing in endless mode
        press(LEFT_SOFT);
        assertEquals(0, num("currentScreen"));

        set("playTime", 15100);
        waitUntil("faster after 15 s", () -> num("baseFallSpeed") == 68);
        set("playTime", 60100);
        waitUntil("a colour more after 60 s", () -> num("colorCount") == 6 && num("timeAttackStep") == 4);
        assertEquals(76, num("baseFallSpeed"));
        call("saveGame");
        assertNull(record("savegame"));
    }
}
