/*
 * Goes through the menus to level 60, clears it from a set score and checks that the ending shows
 * the final score, sets save flag 34, scrolls, and returns to the main menu on select.
 */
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
        // Five downs reach the sixth group, and nine downs on the next page reach its tenth level;
        // the assert below confirms this is level 60.
        press(DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
        waitUntil("levels", () -> page() == 11);
        press(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
        waitFor("gameRunning", true);
        assertEquals(60, num("levelNumber"));
        play();
        set("totalScore", 777);
        LevelTest.clearLastGroup();
        LevelTest.closeTally();
        waitFor("endingPhase", 3);
        // The score set to 777 has risen to 857 by the time the ending shows it.
        waitUntil("final score in the ending", () -> String.valueOf(get("layoutString")).contains("857"));
        assertEquals(1, ((byte[]) get("saveData"))[34]);
        int y = num("endingScrollY");
        Thread.sleep(500);
        assertTrue("the text scrolls up", num("endingScrollY") < y);
        press(FIRE);
        assertEquals(4, num("endingPhase"));
        waitUntil("back on the menu", () -> !(Boolean) get("gameRunning") && page() == 0);
    }
}
