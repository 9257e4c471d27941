import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J3 and J6: the level picker refuses locked levels and builds the chosen level from its record; the goal piece reaching the bottom row ends a mode-2 level. */
public class PickerTest extends GameHarness {

    @Test
    public void lockedLevelsAreRefusedAndTheChosenLevelIsBuilt() throws Exception {
        start();
        // levels up to 10 are open, the later groups locked
        ((byte[]) get("saveData"))[3] = 9;
        select(1);
        waitUntil("level groups", () -> page() == 10);
        press(DOWN, FIRE);
        Thread.sleep(300);
        assertEquals(10, page());
        press(UP, FIRE);
        waitUntil("levels", () -> page() == 11);
        press(DOWN, DOWN, DOWN, FIRE);
        waitFor("gameRunning", true);
        waitFor("dialogOpen", true);

        // level 4: its record's colours and stepped walls, and the goal piece of mode 2
        assertEquals(4, num("levelNumber"));
        assertEquals(2, num("gameMode"));
        assertEquals(4, num("colorCount"));
        int[] cells = (int[]) get("cellValues");
        assertEquals(39, cells[40]);
        for (int wall : new int[]{16, 65, 79, 97, 111}) {
            assertEquals(100, cells[wall]);
        }
        assertEquals(2, ((int[]) get("leftEdge"))[2] % 6);
        play();

        // the goal piece rests on a group; when the group clears it reaches the bottom row
        java.util.Arrays.fill((int[]) get("pieceQueue"), 0);
        cells[40] = 0;
        board(229, 1, 231, 1, 233, 1, 235, 1, 216, 39);
        press(DOWN);
        waitFor("scoreBoxActive", true);
    }
}
