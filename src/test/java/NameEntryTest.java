import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J8: a score that places asks for a name by multi-tap and puts it at its rank, shown on page 13. */
public class NameEntryTest extends GameHarness {

    @Test
    public void nameAndScoreGoIntoTheEndlessRanking() throws Exception {
        start();
        select(20);
        waitFor("gameRunning", true);
        play();
        set("totalScore", 12000);
        GameOverTest.fillTheBoard();
        press(FIRE);
        waitFor("modalActive", true);
        // 2 gives A; the next letter after "end letter" (right); 2 2 gives B; 7 7 7 7 gives S,
        // deleted again by the right soft key; select ends
        press('2', RIGHT, '2', '2', RIGHT, '7', '7', '7', '7');
        assertEquals("ABS", get("inputText"));
        press(RIGHT_SOFT);
        assertEquals("AB", get("inputText"));
        press(FIRE);
        waitFor("modalActive", false);
        waitUntil("ranking page", () -> !(Boolean) get("gameRunning") && page() == 13);
        assertEquals(0, num("laneIndex"));
        assert ((String) get("layoutString")).contains("AB");
        call("loadRanking", 0);
        assertEquals(12000, ((int[]) get("rankingData"))[3]);
        assertEquals("AB", ((String[]) get("rankingNames"))[3]);
        press(RIGHT);
        waitUntil("the level table", () -> ((String) get("layoutString")).contains("600,000"));
    }
}
