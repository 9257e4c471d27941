import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J19: with X-Mrg-GMG-URL the link item follows Options and opens the page; the MIDlet ends. */
public class LinkTest extends GameHarness {

    @Test
    public void linkItemShowsAfterOptionsAndOpensThePage() throws Exception {
        start();
        int[] items = (int[]) get("menuItems");
        int options = 0;
        while (items[options] != 3) {
            options++;
        }
        assertEquals(16, items[options + 1]);
        select(16);
        waitUntil("exit", () -> exited());
    }
}
