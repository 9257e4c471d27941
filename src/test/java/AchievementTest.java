import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J9: a goal reached in play sets its flag, shows its banner once, and page 12 shows it earned. */
public class AchievementTest extends GameHarness {

    @Test
    public void clearedCellsUnlockBusyHandsWithABannerAndPage12ShowsIt() throws Exception {
        start();
        newGame();
        play();
        // 498 cells cleared before; a group of four reaches the 500 of "Busy hands" (id 32)
        call("writeIntToOptions", 12, 498);
        java.util.Arrays.fill((int[]) get("pieceQueue"), 6);
        board(bottomRow(229, 2, 231, 2, 233, 2, 235, 2));
        press(DOWN);
        waitUntil("banner", () -> num("bannerTimer") > 0);
        String[] texts = (String[]) get("texts");
        assertEquals(16, num("bannerType"));
        byte[] options = (byte[]) get("saveData");
        assertEquals(1, options[32]);
        assertEquals(1, record("ropt")[32]);
        waitUntil("banner ends", () -> num("bannerTimer") == 0);
        Thread.sleep(300);
        assertEquals(0, num("bannerTimer"));
        assertEquals(0, num("unlockCount"));

        // pause, quit to the menu and open the achievements
        quitToMenu();
        select(4);
        waitUntil("achievements", () -> page() == 12);
        assertTrue(((String) get("layoutString")).equals(call("replacePlaceholder", texts[87], texts[62], 1)));
        press(LEFT, LEFT, LEFT);
        waitUntil("lane 16", () -> num("laneIndex") == 16);
        waitUntil("earned text", () -> ((String) get("layoutString")).equals(call("replacePlaceholder", texts[97], "500", 1)));
    }
}
