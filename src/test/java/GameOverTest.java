import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J7: a full board ends the game; the first choice retries the level, the second ends the game. */
public class GameOverTest extends GameHarness {

    /** Fills rows 3 to 14 without groups and lets the piece land on top: the next spawn ends the game. */
    static void fillTheBoard() throws Exception {
        waitUntil("a falling piece", () -> num("fallingCell") > -1);
        int[] cells = (int[]) get("cellValues");
        java.util.List<Integer> fill = new java.util.ArrayList<>();
        for (int cell = 48; cell < 240; cell++) {
            int row = cell >> 4, col = cell & 15;
            if ((row + col & 1) == 1 && cells[cell] != 100) {
                fill.add(cell);
                fill.add(4 + (col / 2 + 2 * row) % 4);
            }
        }
        java.util.Arrays.fill((int[]) get("pieceQueue"), 1);
        board(fill.stream().mapToInt(Integer::intValue).toArray());
        press(DOWN);
        waitFor("currentScreen", 12);
        waitFor("dialogOpen", true);
    }

    @Test
    public void retryReplaysTheLevelAndALowScoreEndsWithoutAName() throws Exception {
        start();
        newGame();
        play();
        fillTheBoard();
        assertTrue((Boolean) get("boardFalling"));
        press(FIRE);
        // the same level starts again with its intro
        waitFor("currentScreen", 4);
        waitFor("dialogOpen", true);
        assertEquals(1, num("levelNumber"));
        assertFalse((Boolean) get("boardFalling"));
        assertEquals(0, ((int[]) get("cellValues"))[24]);

        play();
        set("totalScore", 10);
        fillTheBoard();
        press(RIGHT_SOFT);
        // 10 points place nowhere: no name is asked and the game goes back to the menu
        waitFor("gameRunning", false);
        assertFalse((Boolean) get("modalActive"));
        waitUntil("main menu", () -> page() == 0);
        assertEquals(0, ((byte[]) get("saveData"))[36]);
    }
}
