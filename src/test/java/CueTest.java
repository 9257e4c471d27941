import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J22: with sound on, the in-game cues play once: a special piece, and the end of the game. */
public class CueTest extends GameHarness {

    @Test
    public void specialAndGameOverCuesPlayOnce() throws Exception {
        start(true);
        newGame();
        // the level intro plays its jingle, which play stops
        assertEquals(1, num("currentSound"));
        play();
        java.util.Arrays.fill((int[]) get("pieceQueue"), 6);
        board(bottomRow(229, 2, 231, 2, 233, 2, 235, 34));
        press(DOWN);
        waitUntil("special cue", () -> num("currentSound") == 2);
        assertEquals(1, num("soundLoops"));
        GameOverTest.fillTheBoard();
        assertEquals(5, num("currentSound"));
        assertEquals(1, num("soundLoops"));
    }
}
