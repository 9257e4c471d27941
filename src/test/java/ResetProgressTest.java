import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J16: reset progress clears the level, achievements, rankings and the saved-game flag. */
public class ResetProgressTest extends GameHarness {

    @Test
    public void progressIsClearedAndContinueHidden() throws Exception {
        start();
        byte[] options = (byte[]) get("saveData");
        options[3] = 25;
        options[20] = 1;
        options[36] = 1;
        call("applyFlagState");
        assertEquals(0, ((short[]) get("shortData"))[1950]);
        call("addRanking", 0, "ZED", 90000, 0, 0, "");
        select(3);
        waitUntil("options", () -> page() == 1);
        select(25);
        waitFor("popupOpen", true);
        press(FIRE);
        waitUntil("progress cleared", () -> options[3] == 0 && options[20] == 0 && options[36] == 0);
        // Continue is hidden again and the ranking is back to its defaults
        assertEquals(2, ((short[]) get("shortData"))[1950]);
        // the Endless table held before the reset is measured against its own defaults again
        assertEquals(3, call("getRankingPosition", 0, 12000));
        call("loadRanking", 0);
        assertEquals(50000, ((int[]) get("rankingData"))[0]);
        assertEquals(0, record("ropt")[3]);
    }
}
