/*
 * Plays real games in the emulator by pressing keys, and sets a few private fields by reflection
 * to reach states quickly. It covers a timed game that scores a trick and saves the high score,
 * practice that keeps the high score, pause and continue of one WaveScreen, and the trick
 * tutorial. The game runs on its own thread, so the tests poll fields and screen states, and each
 * one returns to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class PlayTest {

    private static WaveScreen startGame(int menuItem) throws Exception {
        GameHarness.startToMenu();
        GameHarness.choose(menuItem);
        return (WaveScreen) GameHarness.waitForCurrent(WaveScreen.class);
    }

    /**
     * Fields may be int or long (timeLeft is set as a Long), so they are read through Number.
     */
    private static int field(WaveScreen screen, String name) throws Exception {
        return ((Number) GameHarness.field(screen, name)).intValue();
    }

    private static void waitForPhase(final WaveScreen screen, final int phase) throws Exception {
        GameHarness.waitFor("phase " + phase, new GameHarness.Condition() {
            public boolean met() throws Exception {
                return field(screen, "phase") == phase;
            }
        });
    }

    /** Puts the rider at the top of the wave, heading up with some power, in hold mode (the # key), so that a jump starts. */
    private static void rideOffTheTop(WaveScreen screen) throws Exception {
        // Once these fields are written, the running loop is expected to start a jump and reach
        // phase 2.
        GameHarness.setField(screen, "holdMode", Boolean.TRUE);
        GameHarness.setField(screen, "power", new Integer(5));
        GameHarness.setField(screen, "posX", new Integer(70));
        GameHarness.setField(screen, "dirIndex", new Integer(14));
        GameHarness.setField(screen, "posY", new Integer(1));
        waitForPhase(screen, 2);
    }

    private static String highScoreLine(WaveGame game) throws Exception {
        // Opens the high-score screen from the menu and keeps its first line. END then returns to
        // the menu before the text is returned.
        GameHarness.choose(2);
        GameScreen scores = (GameScreen) GameHarness.waitForCurrent(GameScreen.class);
        TextItem line = (TextItem) ((Vector) GameHarness.field(scores, "items")).elementAt(0);
        GameHarness.press("END");
        GameHarness.waitForScreen(0);
        return line.text;
    }

    @Test
    public void newGameCountsDownScoresATrickAndSavesTheHighScore() throws Exception {
        WaveGame game = GameHarness.startToMenu();
        game.updateHighScore(-1);
        WaveScreen screen = startGame(0);
        assertFalse(screen.practice);
        GameHarness.waitFor("the timer", new GameHarness.Condition() {
            public boolean met() throws Exception {
                // Practice shows timeLeft starting at 90000, so a value below 89000 means more
                // than a second has been counted off.
                return field((WaveScreen) GameHarness.current(), "timeLeft") < 89000;
            }
        });
        rideOffTheTop(screen);
        // The loop reads the held key, so 6 is held long enough to be seen. With power 5 the trick
        // is worth 15, as in PlayRulesTest.
        GameHarness.hold("6", 400);
        waitForPhase(screen, 1);
        assertEquals(15, screen.score);

        // Setting timeLeft to 0 ends the timed game; in phase 4 key 5 returns to the menu.
        GameHarness.setField(screen, "timeLeft", new Long(0));
        waitForPhase(screen, 4);
        GameHarness.hold("5", 300);
        GameHarness.waitForScreen(0);
        assertEquals("Score:15", highScoreLine(game));
    }

    @Test
    public void practiceHasNoTimerAndLeavesTheHighScore() throws Exception {
        WaveGame game = GameHarness.startToMenu();
        game.updateHighScore(-1);
        game.updateHighScore(7);
        WaveScreen screen = startGame(1);
        assertTrue(screen.practice);
        Thread.sleep(500);
        // After half a second of practice, timeLeft is still at its start value.
        assertEquals(90000, field(screen, "timeLeft"));
        // A score of 500, above the stored 7, must still not be saved when practice ends.
        screen.score = 500;
        GameHarness.press("END");
        GameHarness.waitForScreen(0);
        assertEquals("Score:7", highScoreLine(game));
    }

    @Test
    public void pauseAndContinueResumeTheSameGame() throws Exception {
        WaveScreen screen = startGame(0);
        // SOFT2 pauses the game: state 1 with a list titled Pause.
        GameHarness.press("SOFT2");
        GameHarness.waitForScreen(1);
        List pause = (List) GameHarness.waitForCurrent(List.class);
        assertEquals("Pause", pause.getTitle());
        // a frame that was under way when the key came may still end
        Thread.sleep(200);
        int time = field(screen, "timeLeft");
        Thread.sleep(400);
        // While paused, timeLeft must not change over 400 ms.
        assertEquals(time, field(screen, "timeLeft"));

        // Item 1 of the pause menu shows a score screen whose second line starts with Ticks:.
        // SOFT2 returns to the pause menu.
        GameHarness.choose(1);
        GameScreen scores = (GameScreen) GameHarness.waitForCurrent(GameScreen.class);
        Vector items = (Vector) GameHarness.field(scores, "items");
        assertTrue(((TextItem) items.elementAt(1)).text.startsWith("Ticks: "));
        GameHarness.press("SOFT2");
        GameHarness.waitForScreen(1);

        // Continue brings back the same WaveScreen in state 2, and the timer runs again.
        GameHarness.choose(0);
        GameHarness.waitForScreen(2);
        assertSame(screen, GameHarness.waitForCurrent(WaveScreen.class));
        Thread.sleep(400);
        assertTrue(field(screen, "timeLeft") < time);

        // the pause box that the loop draws reaches the emulator's screen
        GameHarness.press("0");
        Thread.sleep(400);
        java.awt.image.BufferedImage shown = (java.awt.image.BufferedImage) ((org.microemu.device.j2se.J2SEMutableImage)
                org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
        // The probed pixel is at x 50, y = 16 + (64 - 22 - 5) / 2 - 1 = 16 + 18 - 1 = 33, and its
        // RGB bits must be 0, black.
        assertEquals(0, shown.getRGB(50, 16 + (64 - 22 - 5) / 2 - 1) & 0xFFFFFF);
        GameHarness.press("END");
        GameHarness.waitForScreen(0);
    }

    @Test
    public void trickTutorialPlaysTheMoveAfterItsKeyAndIgnoresAWrongKey() throws Exception {
        GameHarness.startToMenu();
        GameHarness.choose(3);
        // Item 3 is a form titled Help, and its SOFT2 leads to the Tricks list.
        Form help = (Form) GameHarness.waitForCurrent(Form.class);
        assertEquals("Help", help.getTitle());
        GameHarness.press("SOFT2");
        List tricks = (List) GameHarness.waitForCurrent(List.class);
        assertEquals("Tricks", tricks.getTitle());
        assertEquals("Left grab", tricks.getString(0));
        GameHarness.choose(0);
        final GameScreen trick = (GameScreen) GameHarness.waitForCurrent(GameScreen.class);
        // The waits let the tutorial start and then handle the wrong key 8, after which its state
        // must still be 1.
        Thread.sleep(600);
        GameHarness.press("8");
        Thread.sleep(600);
        assertEquals(1, ((Integer) GameHarness.field(trick, "state")).intValue());
        // Key 6 starts the Left grab animation (state 4), and the state returns to 1 when the
        // animation ends.
        GameHarness.press("6");
        GameHarness.waitFor("the animation", new GameHarness.Condition() {
            public boolean met() throws Exception {
                return ((Integer) GameHarness.field(trick, "state")).intValue() == 4;
            }
        });
        GameHarness.waitFor("the animation to end", new GameHarness.Condition() {
            public boolean met() throws Exception {
                return ((Integer) GameHarness.field(trick, "state")).intValue() == 1;
            }
        });
        GameHarness.press("END");
        // END leaves the tutorial for screen state 14.
        GameHarness.waitForScreen(14);
        // a repaint still pending from the trick screen's thread
        trick.paint(javax.microedition.lcdui.Image.createImage(101, 80).getGraphics());
        // Two SOFT1 presses step back through state 6 to the main menu.
        GameHarness.pressFor("SOFT1", 6);
        GameHarness.pressFor("SOFT1", 0);
    }
}
