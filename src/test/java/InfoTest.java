import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J11: the left soft key opens the level's info dialog, which scrolls and closes back to play. */
public class InfoTest extends GameHarness {

    @Test
    public void infoDialogScrollsAndClosesBackToPlay() throws Exception {
        start();
        newGame();
        play();
        press(LEFT_SOFT);
        waitFor("currentScreen", 10);
        waitFor("dialogOpen", true);
        String[] texts = (String[]) get("texts");
        assertTrue(((String) get("layoutString")).startsWith(texts[106]));
        int last = num("maxScroll");
        assertTrue("longer than the dialog", last > 0);
        press(DOWN, DOWN);
        assertEquals(2, num("scrollLine"));
        press(UP);
        assertEquals(1, num("scrollLine"));
        // Fire held down while play resumes: the piece stays as previewed
        int[] queue = (int[]) get("pieceQueue");
        queue[1] = 7;
        queue[2] = 8;
        int[] piece = queue.clone();
        GameView canvas = (GameView) get("instance");
        canvas.keyPressed(FIRE);
        waitFor("dialogOpen", false);
        for (int i = 0; i < 30; i++) {
            assertArrayEquals(piece, queue);
            Thread.sleep(10);
        }
        canvas.keyReleased(FIRE);
        assertEquals(0, num("currentScreen"));
        assertFalse((Boolean) get("dialogOverlay"));
    }
}
