/*
 * Checks main-menu screens by pressing keys as a user would. It covers the high-score screen with
 * its reset question and stored record, and the options list saved to its record store and read
 * back. It also checks the about and more-games alerts, which leave the menu's screen state
 * unchanged.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MenuTest {

    /**
     * Reads the first TextItem from the screen's private items vector, which the tests expect to
     * hold the score line.
     */
    private static String scoreLine(Object scores) throws Exception {
        return ((TextItem) ((Vector) GameHarness.field(scores, "items")).elementAt(0)).text;
    }

    /** Moves the focus of the options list to its second item. */
    private static void focusSecond() throws Exception {
        // The pause lets the list become current and take keys. The UP presses move the focus
        // toward the first item, then one DOWN steps to index 1.
        Thread.sleep(300);
        for (int i = 0; i < 3; i++) {
            GameHarness.press("UP");
        }
        GameHarness.press("DOWN");
    }

    @Test
    public void highScoreShowsTheStoredScoreAndItsResetQuestion() throws Exception {
        WaveGame game = GameHarness.startToMenu();
        game.updateHighScore(-1);
        game.updateHighScore(120);
        // After these two calls, the high-score screen (state 5) is expected to show 120.
        assertEquals("Score:120", scoreLine(GameHarness.chooseFor(2, 5)));

        // SOFT1 on screen 5 leads to state 11, the reset question. SOFT1 there returns to 5 with
        // the score kept, while SOFT2 below returns with the score at zero.
        GameHarness.pressFor("SOFT1", 11);
        assertEquals("Score:120", scoreLine(GameHarness.pressFor("SOFT1", 5)));

        GameHarness.pressFor("SOFT1", 11);
        assertEquals("Score:0", scoreLine(GameHarness.pressFor("SOFT2", 5)));
        RecordStore store = RecordStore.openRecordStore("highscore", false);
        // After the reset, record 1 of the highscore store is four zero bytes.
        assertArrayEquals(new byte[] {0, 0, 0, 0}, store.getRecord(1));
        store.closeRecordStore();

        // END returns to the main menu (state 0), where the other tests expect to start.
        GameHarness.pressFor("END", 0);
    }

    @Test
    public void optionsAreSavedAppliedAndReadAgain() throws Exception {
        GameHarness.startToMenu();
        // System.out is swapped for a buffer so the printed "Light: off" line can be checked; the
        // finally block puts the real stream back even if a step fails.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            List options = (List) GameHarness.chooseFor(6, 13);
            assertEquals("Backlight", options.getString(1));
            assertTrue(options.isSelected(1));
            focusSecond();
            GameHarness.press("SELECT");
            // The toggle is not seen at once after SELECT, so the test polls the list instead of
            // reading it straight away.
            GameHarness.waitFor("the backlight flag to clear", new GameHarness.Condition() {
                public boolean met() {
                    return !((List) GameHarness.current()).isSelected(1);
                }
            });
            // SOFT1 leaves the options list (state 13) for the main menu. The expected bytes then
            // show item 1 cleared both in the static array and in record 1 of the Options store.
            GameHarness.pressFor("SOFT1", 0);
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().indexOf("Light: off") >= 0);
        assertArrayEquals(new byte[] {1, 0, 1}, WaveGame.options);
        RecordStore store = RecordStore.openRecordStore("Options", false);
        assertArrayEquals(new byte[] {1, 0, 1}, store.getRecord(1));
        store.closeRecordStore();

        // The array is changed in memory only, and the list that opens still shows item 1
        // unchecked. This shows the list follows the saved record, not this array.
        WaveGame.options = new byte[] {1, 1, 1};
        List options = (List) GameHarness.chooseFor(6, 13);
        assertTrue(!options.isSelected(1) && options.isSelected(0) && options.isSelected(2));
        focusSecond();
        GameHarness.press("SELECT");
        // There is nothing to poll here, so a fixed pause lets the toggle land before SOFT1;
        // afterwards options[1] is 1 again.
        Thread.sleep(300);
        GameHarness.pressFor("SOFT1", 0);
        assertEquals(1, WaveGame.options[1]);
    }

    @Test
    public void aboutAndMoreGamesShowAlertsOverTheMenu() throws Exception {
        GameHarness.startToMenu();
        // Item 4 shows an alert over the menu while the screen state stays 0.
        GameHarness.choose(4);
        Alert about = (Alert) GameHarness.waitForCurrent(Alert.class);
        assertEquals("About", about.getTitle());
        assertEquals("Ride the waves and score with tricks.\nversion: 2.2", about.getString());
        assertEquals(0, WaveGame.screenState);
        // SOFT2 dismisses the alert and the OptionMenu becomes current again.
        GameHarness.press("SOFT2");
        GameHarness.waitForCurrent(OptionMenu.class);

        GameHarness.choose(5);
        Alert more = (Alert) GameHarness.waitForCurrent(Alert.class);
        assertEquals("More games are waiting for you.", more.getString());
        GameHarness.press("SOFT2");
        GameHarness.waitForCurrent(OptionMenu.class);
        GameHarness.chooseFor(2, 5);
        GameHarness.pressFor("END", 0);
    }
}
