/*
 * Starts without the link property; menu item 16 must be flagged hidden and left out of the built
 * menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J19: without X-Mrg-GMG-URL the link item stays hidden. */
public class NoLinkTest extends GameHarness {

    @Test
    public void linkItemIsHiddenWithoutTheProperty() throws Exception {
        start(false);
        // Each item has four shorts from 1948; the third holds 2 when hidden.
        assertEquals(2, ((short[]) get("shortData"))[1948 + 16 * 4 + 2]);
        for (int item : (int[]) get("menuItems")) {
            if (item == 16) {
                throw new AssertionError("link item shown");
            }
        }
    }
}
