import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J4: a large clear gives a bonus piece that flies into the queue; a special clears its area. */
public class SpecialTest extends GameHarness {

    @Test
    public void bonusFliesIntoTheQueueAndASpecialClearsItsDiamond() throws Exception {
        start();
        newGame();
        play();
        int[] queue = (int[]) get("pieceQueue");
        queue[0] = queue[1] = queue[2] = 6;
        board(bottomRow(227, 2, 229, 2, 231, 2, 233, 2, 235, 2));
        press(DOWN);
        // five cells at once: a points pop-up, then bonus piece 33 flies to the queue
        waitUntil("score pop-up", () -> num("scorePopupCount") > 0);
        waitUntil("bonus flight", () -> num("currentScreen") == 25);
        // it takes its queue slot, from where the next spawn may already have taken it
        waitUntil("bonus in the queue", () -> java.util.Arrays.stream(queue).anyMatch(v -> v == 33));
        waitFor("currentScreen", 0);
        waitUntil("gauge shows the cleared cells", () -> num("gaugeValue") < 87);

        waitUntil("next piece", () -> num("fallingCell") > -1);
        queue[0] = queue[1] = queue[2] = 6;
        int[] cells = (int[]) get("cellValues");
        board(bottomRow(229, 2, 231, 2, 233, 2, 235, 34, 218, 6));
        press(DOWN);
        waitUntil("the special and the cell above it cleared", () -> cells[235] == 0 && cells[218] == 0);
        // cells outside the diamond stay
        assertTrue(cells[225] != 0);
        // a diamond on row 1 reaches above the board: those cells are left out
        call("triggerSpecial", 34, 16);
    }
}
