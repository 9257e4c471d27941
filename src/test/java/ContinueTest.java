import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** J12, J13: quitting from the pause menu saves the game; Continue, and the next start, restore it. */
public class ContinueTest extends GameHarness {

    @Test
    public void quitSavesAndContinueRestoresBoardLevelAndScore() throws Exception {
        start();
        newGame();
        play();
        board(bottomRow(213, 1, 215, 2));
        set("totalScore", 1234);
        int[] board = ((int[]) get("cellValues")).clone();
        quitToMenu();
        // an Endless game over does not end the saved level game
        select(20);
        waitFor("gameRunning", true);
        play();
        set("totalScore", 0);
        GameOverTest.fillTheBoard();
        press(FIRE);
        waitUntil("main menu", () -> !(Boolean) get("gameRunning") && page() == 0);
        assertNotNull(record("savegame"));
        assertEquals(1, record("ropt")[36]);
        // Continue is offered and New game asks first
        short[] items = (short[]) get("shortData");
        assertEquals(0, items[1950]);
        assertEquals(1, items[1953]);

        select(0);
        waitFor("gameRunning", true);
        waitFor("dialogOpen", true);
        assertEquals(1, num("levelNumber"));
        assertEquals(1234, num("totalScore"));
        assertArrayEquals(board, (int[]) get("cellValues"));

        // the next start skips the splash and goes on with the saved game
        quitToMenu();
        press(RIGHT_SOFT);
        waitUntil("exit", () -> exited());
        restart(RIGHT_SOFT);
        waitFor("gameRunning", true);
        waitFor("dialogOpen", true);
        assertEquals(1234, num("totalScore"));
        assertArrayEquals(board, (int[]) get("cellValues"));
    }
}
