/*
 * Drives the game through its three ways out. The first exit from the main menu shows a one-item
 * form and creates info.adv, and SOFT2 on that form ends the MIDlet. A second exit is expected to
 * end the MIDlet without showing screen 20. The exit item of the pause menu during a game also
 * ends it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    /**
     * Polls until the emulator stops reporting a WaveGame as its current MIDlet, and fails after
     * the harness's 20 second limit.
     */
    private static void waitForTheEnd() throws Exception {
        GameHarness.waitFor("the MIDlet to end", new GameHarness.Condition() {
            public boolean met() {
                return !(MIDletBridge.getCurrentMIDlet() instanceof WaveGame);
            }
        });
    }

    @Test
    public void exitShowsTheFormOnceThenEndsAtOnceAndThePauseMenuExitEnds() throws Exception {
        File info = new File("info.adv");
        // Deleting the file first lets the test expect that the exit form itself creates info.adv.
        info.delete();
        GameHarness.startToMenu();
        Form form = (Form) GameHarness.chooseFor(7, 20);
        assertTrue(info.exists());
        assertEquals(1, form.size());
        GameHarness.press("SOFT2");
        waitForTheEnd();

        GameHarness.startToMenu();
        GameHarness.choose(7);
        waitForTheEnd();
        assertFalse(WaveGame.screenState == 20);

        GameHarness.startToMenu();
        GameHarness.chooseFor(0, 2);
        GameHarness.waitForCurrent(WaveScreen.class);
        GameHarness.pressFor("SOFT2", 1);
        GameHarness.choose(4);
        waitForTheEnd();
    }
}
