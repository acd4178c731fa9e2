/*
 * Renames the English language resource so the game cannot read it at start. Start-up is then
 * expected to reach screen state 99 with a form titled Error, and SOFT1 there must end the MIDlet.
 * The finally block renames the file back so later tests in the same JVM find it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MissingLanguageTest {

    @Test
    public void withoutTheLanguageFileTheStartEndsOnTheErrorScreenAndQuitEndsTheMidlet() throws Exception {
        File lng = new File(WaveGame.class.getResource("/language/en.lng").toURI());
        File away = new File(lng.getPath() + ".away");
        // The rename must succeed, or the test would run with the file still in place.
        assertTrue(lng.renameTo(away));
        try {
            GameHarness.start();
            GameHarness.waitForScreen(99);
            assertEquals("Error", ((Form) GameHarness.waitForCurrent(Form.class)).getTitle());
            GameHarness.press("SOFT1");
            GameHarness.waitFor("the MIDlet to end", new GameHarness.Condition() {
                public boolean met() {
                    return !(MIDletBridge.getCurrentMIDlet() instanceof WaveGame);
                }
            });
            assertFalse(MIDletBridge.getCurrentMIDlet() instanceof WaveGame);
        } finally {
            away.renameTo(lng);
        }
    }
}
