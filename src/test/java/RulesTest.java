import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules the jobs rest on: sprite variants built at load, and ranking ties. */
public class RulesTest extends GameHarness {

    @BeforeClass
    public static void startOnce() throws Exception {
        start();
    }

    @Test
    public void mirroredSpriteIsItsOwnImageOfTheSameSize() throws Exception {
        Image[] images = (Image[]) get("frameImages");
        int plain = (Integer) call("findFrameIndex", 49, 0);
        int mirrored = (Integer) call("findFrameIndex", 49, 4);
        assertEquals(plain + 1, mirrored);
        assertNotSame(images[plain], images[mirrored]);
        assertEquals(9, images[mirrored].getWidth());
        assertEquals(12, images[mirrored].getHeight());
        // a transform the sprite does not store falls back to its last variant
        assertEquals(mirrored, call("findFrameIndex", 49, 2));
        // the glyph of "A" in font 3 is as wide as its advance
        assertEquals(call("measureText", 3, "A"), call("getFrameWidth", 76 + 'A' - 32));
    }

    @Test
    public void equalScoreRanksBelowAndANonPlacingScoreIsRefused() throws Exception {
        call("resetAllRankings");
        assertEquals(2, call("getRankingPosition", 0, 30000));
        assertEquals(-1, call("getRankingPosition", 0, 5000));
        assertEquals(-1, call("addRanking", 0, "LOW", 5000, 0, 0, ""));
        assertEquals(2, call("addRanking", 0, "TIE", 30000, 0, 0, ""));
        call("loadRanking", 0);
        assertEquals("TIE", ((String[]) get("rankingNames"))[2]);
        assertEquals(30000, ((int[]) get("rankingData"))[1]);
        assertEquals(20000, ((int[]) get("rankingData"))[3]);
    }
}
