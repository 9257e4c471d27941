import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J15: help and about pages lay out with the bitmap fonts and inline icons and scroll to their end. */
public class TextPageTest extends GameHarness {

    @Test
    public void helpPageScrollsToItsEndAndBack() throws Exception {
        start();
        select(6);
        waitUntil("help page", () -> page() == 7);
        waitFor("layoutReady", true);
        // two soft-key icons sit in the text, four shorts each
        assertEquals(8, num("imageSpanCount"));
        int last = num("maxScroll");
        assertTrue("the text is longer than its box", last > 0);
        for (int i = 0; i < last + 3; i++) {
            press(DOWN);
        }
        assertEquals(last, num("scrollLine"));
        press(UP);
        assertEquals(last - 1, num("scrollLine"));
        press(RIGHT_SOFT);
        waitUntil("main menu", () -> page() == 0);

        // the about page ends with the version line
        select(17);
        waitUntil("about page", () -> page() == 3);
        assertTrue(((String) get("layoutString")).endsWith(((String[]) get("texts"))[55]));
    }
}
