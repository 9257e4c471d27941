import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J6: a level's goal ends it; the score box and tally count, the walls scroll, the next level starts. */
public class LevelTest extends GameHarness {

    /** Lands an empty piece on a board whose only cells are a group of four; waits for the score box. */
    static void clearLastGroup() throws Exception {
        int[] queue = (int[]) get("pieceQueue");
        java.util.Arrays.fill(queue, 0);
        board(227, 1, 229, 1, 231, 1, 233, 1);
        press(DOWN);
        waitFor("scoreBoxActive", true);
    }

    /** Skips the tally on its last screen and closes the score box. */
    static void closeTally() throws Exception {
        waitFor("currentScreen", 22);
        for (int i = 0; i < 5 && (Boolean) get("dialogOpen"); i++) {
            press(FIRE);
            Thread.sleep(200);
        }
    }

    /** Skips the tally and waits for the next level's first dialog. */
    static void nextLevel(int level) throws Exception {
        closeTally();
        waitUntil("walls scroll", () -> num("currentScreen") == 2 && num("wallScrollY") < 0);
        waitUntil("next level", () -> num("levelNumber") == level && (Boolean) get("dialogOpen") && num("currentScreen") != 2);
    }

    @Test
    public void clearingEveryCellAndEmptyingTheGaugeEndTheirLevels() throws Exception {
        start();
        newGame();
        play();
        // level 1, mode 1: clearing every coloured cell ends it
        assertEquals(1, num("gameMode"));
        set("totalScore", 1000);
        set("multiplier", 8);
        clearLastGroup();
        // 4 cells x 20 points x 8, still paying out when the box opens
        assertEquals(640, num("shownBest"));
        assertEquals(1640, num("finalScore"));
        nextLevel(2);

        // level 2, mode 0: the gauge counts the cleared cells down to zero
        assertEquals(0, num("gameMode"));
        assertEquals(3, num("currentScreen"));
        play();
        set("blocksLeft", 4);
        clearLastGroup();
        assertEquals(0, num("gaugeValue"));
        nextLevel(3);
        assertEquals(4, num("currentScreen"));
        assertTrue(((String[]) get("texts"))[106].equals(get("layoutString")));
    }
}
