/*
 * Starts the game to its menu and checks that the screen shown is an OptionMenu titled Surfing
 * with eight items, "New game" first and "Exit" last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class StartTest {

    @Test
    public void startReachesTheMainMenuWithEightItems() throws Exception {
        GameHarness.startToMenu();
        List menu = (List) GameHarness.current();
        assertTrue(menu instanceof OptionMenu);
        assertEquals("Surfing", menu.getTitle());
        assertEquals(8, menu.size());
        assertEquals("New game", menu.getString(0));
        assertEquals("Exit", menu.getString(7));
    }
}
