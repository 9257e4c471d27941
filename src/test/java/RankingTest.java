import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J8: the ranking page shows both tables and reset brings back the defaults. */
public class RankingTest extends GameHarness {

    @Test
    public void bothTablesShowTheirDefaultsAndResetRestoresThem() throws Exception {
        start();
        // the achievements page left on its last entry: rankings still step from the table shown
        select(4);
        waitUntil("achievements", () -> page() == 12);
        press(LEFT);
        waitUntil("last achievement", () -> num("laneIndex") == 18 && num("slideState") == 0);
        press(RIGHT_SOFT);
        waitUntil("main menu", () -> page() == 0);
        select(8);
        waitUntil("ranking page", () -> page() == 13);
        assertEquals(0, num("laneIndex"));
        String[] texts = (String[]) get("texts");
        String first = (String) get("layoutString");
        assertTrue(first, first.contains(texts[45]) && first.contains("50,000"));
        press(RIGHT);
        waitUntil("second table", () -> num("laneIndex") == 1);
        waitUntil("second table laid out", () -> ((String) get("layoutString")).contains("600,000"));

        // a changed table is restored by reset rankings
        assertNotNull(record("4201"));
        call("addRanking", 1, "ZED", 700000, 0, 0, "");
        byte[] changed = record("4201");
        press(RIGHT_SOFT);
        waitUntil("main menu", () -> page() == 0);
        select(3);
        waitUntil("options", () -> page() == 1);
        select(7);
        waitFor("popupOpen", true);
        press(FIRE);
        waitUntil("rewritten", () -> !java.util.Arrays.equals(changed, record("4201")));
        call("loadRanking", 1);
        assertEquals(600000, ((int[]) get("rankingData"))[0]);
        assertEquals(texts[45], ((String[]) get("rankingNames"))[0]);
    }
}
