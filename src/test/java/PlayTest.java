import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J4: the falling piece moves, flips, swaps and drops; groups of four clear as a chain. */
public class PlayTest extends GameHarness {

    @Test
    public void pieceMovesAndLandsAndGroupsClearAsAChain() throws Exception {
        start();
        newGame();
        play();
        int[] queue = (int[]) get("pieceQueue");
        queue[0] = 6;
        queue[1] = 7;
        queue[2] = 8;
        int cell = num("fallingCell");
        press(LEFT);
        assertEquals(cell - 1, num("fallingCell"));
        press(RIGHT, RIGHT);
        assertEquals(cell + 1, num("fallingCell"));
        int direction = num("pieceDirection");
        press(UP);
        assertEquals(-direction, num("pieceDirection"));
        int lower = queue[1];
        press(FIRE);
        assertEquals(lower, queue[2]);

        // a full bottom row: colour 2 at 229..235 clears first; the colour 3 cells resting on it
        // drop into its place beside 227 and clear as the second chain step
        board(bottomRow(229, 2, 231, 2, 233, 2, 235, 2, 227, 3, 214, 3, 216, 3, 218, 3));
        set("totalScore", 0);
        press(RIGHT, RIGHT, RIGHT, RIGHT);
        press(DOWN);
        waitUntil("landed", () -> num("fallingCell") == -1);
        waitUntil("next piece", () -> num("fallingCell") > -1 && num("pendingPoints") == 0);
        int[] cells = (int[]) get("cellValues");
        // 4 cells x 20 points x chain step 1, then x chain step 2
        assertEquals(80 + 160, num("totalScore"));
        assertEquals(0, cells[214] + cells[216] + cells[218]);

        // three cells of one colour stay
        java.util.Arrays.fill(queue, 6);
        board(bottomRow(229, 2, 231, 2, 233, 2));
        press(DOWN);
        waitUntil("landed", () -> num("fallingCell") == -1);
        waitUntil("next piece", () -> num("fallingCell") > -1);
        assertEquals(2, cells[231]);
        assertEquals(240, num("totalScore"));
        assertEquals(4, cells[225]);
    }
}
