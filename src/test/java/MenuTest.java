import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J2: moving through the menu pages, opening and leaving them, and the confirmation popup. */
public class MenuTest extends GameHarness {

    @Test
    public void cursorSkipsHiddenItemsWrapsOpensPagesAndConfirms() throws Exception {
        start();
        int[] items = (int[]) get("menuItems");
        // Continue (item 0) is hidden without a saved game, so New game comes first
        assertEquals(1, items[num("menuCursor")]);
        press(UP);
        assertEquals(5, items[num("menuCursor")]);
        press(DOWN);
        assertEquals(1, items[num("menuCursor")]);

        select(3);
        waitUntil("options page", () -> page() == 1);
        press(RIGHT_SOFT);
        waitUntil("back on the main menu", () -> page() == 0);

        // reset rankings asks first: no closes the popup and changes nothing
        select(3);
        waitUntil("options page", () -> page() == 1);
        select(7);
        waitFor("popupOpen", true);
        press(RIGHT_SOFT);
        waitFor("popupOpen", false);
        assertEquals(1, page());
        // yes carries it out: the default rankings are written
        select(7);
        waitFor("popupOpen", true);
        press(FIRE);
        waitFor("popupOpen", false);
        waitUntil("rankings written", () -> record("4200") != null && record("4201") != null);
    }
}
