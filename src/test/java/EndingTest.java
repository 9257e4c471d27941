import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J20: completing the last level shows the final score in the scrolling ending; select ends it. */
public class EndingTest extends GameHarness {

    @Test
    public void lastLevelEndsInTheEndingAndBackToTheMenu() throws Exception {
        start();
        ((byte[]) get("saveData"))[3] = 59;
        select(1);
        waitUntil("level groups", () -> page() == 10);
        press(DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
        waitUntil("levels", () -> page() == 11);
        press(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
        waitFor("gameRunning", true);
        assertEquals(60, num("levelNumber"));
        play();
        set("totalScore", 777);
        LevelTest.clearLastGroup();
        waitFor("currentScreen", 22);
        press(FIRE);
        waitUntil("tally done", () -> num("effectPiece") == -1);
        press(FIRE);
        waitFor("endingPhase", 3);
        String ending = (String) get("layoutString");
        assertTrue(ending, ending.contains("857"));
        assertEquals(1, ((byte[]) get("saveData"))[34]);
        int y = num("endingScrollY");
        Thread.sleep(500);
        assertTrue("the text scrolls up", num("endingScrollY") < y);
        press(FIRE);
        assertEquals(4, num("endingPhase"));
        waitUntil("back on the menu", () -> !(Boolean) get("gameRunning") && page() == 0);
    }
}
