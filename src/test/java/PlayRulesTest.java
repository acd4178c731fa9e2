/*
 * Checks riding rules on objects built directly in the running emulator instead of through menus.
 * It covers which moves a MoveSet offers on each side, scoring when a shot ends, hit zones and
 * jump checks at the top of the wave, AnimatedSprite frame playback, loading a long melody, and
 * whether sound and vibration follow the options. The game is started once for the class, and the
 * screens built here use it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class PlayRulesTest {

    private static WaveGame game;

    @BeforeClass
    public static void startGame() throws Exception {
        game = GameHarness.startToMenu();
    }

    /** A riding screen whose loop does not run, so that the test drives it alone. */
    private static WaveScreen stillScreen() throws Exception {
        WaveScreen screen = new WaveScreen(game, true);
        // The 200 ms sleep lets a loop step already under way finish before the test writes
        // fields.
        screen.pauseRendering();
        Thread.sleep(200);
        return screen;
    }

    private static void set(Object owner, String name, int value) throws Exception {
        // Private int fields are set by reflection with a boxed Integer, which Field.set unwraps.
        GameHarness.setField(owner, name, new Integer(value));
    }

    @Test
    public void moveSetMatchesTheKeysOfTheMovesOnTheJumpSide() throws Exception {
        MoveSet moves = new MoveSet();
        // With no move enabled, activating the jump side marks no key.
        moves.activate(true);
        assertArrayEquals(new boolean[] {false, false, false, false}, moves.getPressed());

        moves.enableAll();
        moves.activate(true);
        // After enableAll, the jump side marks keys 1 and 3. Advancing with key 1 returns 1, makes
        // Left grab current and clears every flag.
        assertArrayEquals(new boolean[] {false, true, false, true}, moves.getPressed());
        assertEquals(1, moves.advance(1));
        assertEquals("Left grab", moves.current().label);
        assertArrayEquals(new boolean[] {false, false, false, false}, moves.getPressed());

        // On the other side key 3 gives Right spin, while key 0 matches nothing and returns 0.
        moves.activate(false);
        assertEquals(1, moves.advance(3));
        assertEquals("Right spin", moves.current().label);

        moves.activate(false);
        assertEquals(0, moves.advance(0));
    }

    @Test
    public void finishShotScoresAFinishedMoveWithItsPowerBonusUpTo20000() throws Exception {
        WaveScreen screen = stillScreen();
        // Each pair is power and expected score: 3 gives 10, 5 gives 15, 8 gives 20 and 11 gives
        // 25. Every scored move sets phase 1.
        int[][] powerToScore = {{3, 10}, {5, 15}, {8, 20}, {11, 25}};
        for (int i = 0; i < powerToScore.length; i++) {
            screen.score = 0;
            finishedMove(screen, powerToScore[i][0]);
            screen.finishShot();
            assertEquals(powerToScore[i][1], screen.score);
            assertEquals(1, ((Byte) GameHarness.field(screen, "phase")).intValue());
        }
        // From 19995, a move of power 5 (worth 15) would reach 20010, but the score is held at
        // 20000.
        screen.score = 19995;
        finishedMove(screen, 5);
        screen.finishShot();
        assertEquals(20000, screen.score);
        // Stops the screen that was built for this test.
        screen.stopGame();
    }

    @Test
    public void aMoveNotFinishedWhenTheJumpEndsScoresNothingAndFalls() throws Exception {
        WaveScreen screen = stillScreen();
        finishedMove(screen, 5);
        // A visible target sprite marks the move as unfinished, so finishShot scores nothing and
        // sets phase 3.
        screen.target.sprite.setVisible(true);
        screen.finishShot();
        assertEquals(0, screen.score);
        assertEquals(3, ((Byte) GameHarness.field(screen, "phase")).intValue());
        screen.stopGame();
    }

    /**
     * Prepares Left grab as the target. A hidden sprite stands for a finished animation, and tick
     * equal to totalTicks puts the jump at its end.
     */
    private static void finishedMove(WaveScreen screen, int power) throws Exception {
        screen.moveSet.enableAll();
        screen.moveSet.activate(true);
        screen.moveSet.advance(1);
        screen.target = screen.moveSet.current();
        screen.target.sprite.setVisible(false);
        set(screen, "power", power);
        set(screen, "totalTicks", 20);
        set(screen, "tick", 20);
    }

    @Test
    public void hitZonesAndJumpsAtTheTopOfTheWave() throws Exception {
        WaveScreen screen = stillScreen();
        set(screen, "posX", 91);
        set(screen, "posY", 30);
        set(screen, "dirIndex", 5);
        // At x 91, y 30 and direction 5 the rider is in zone 1 and cannot jump.
        assertEquals(1, screen.getHitZone());
        assertFalse(screen.canJump());

        set(screen, "posX", 70);
        // At x 70 the zone is 2. There a jump needs direction 13, or hold mode, which allows it
        // even at direction 5.
        assertEquals(2, screen.getHitZone());
        assertFalse(screen.canJump());
        set(screen, "dirIndex", 13);
        assertTrue(screen.canJump());
        set(screen, "dirIndex", 5);
        GameHarness.setField(screen, "holdMode", Boolean.TRUE);
        assertTrue(screen.canJump());
        GameHarness.setField(screen, "holdMode", Boolean.FALSE);

        set(screen, "posX", 120);
        set(screen, "dirIndex", 1);
        // At x 120, direction 1 allows a jump and direction 5 does not.
        assertTrue(screen.canJump());
        set(screen, "dirIndex", 5);
        assertFalse(screen.canJump());

        set(screen, "posX", 300);
        // At x 300 no zone applies, so getHitZone returns 0.
        assertEquals(0, screen.getHitZone());
        screen.stopGame();
    }

    @Test
    public void animatedSpriteSplitsItsStripAndPlaysItsSequenceOnce() throws Exception {
        // The sequence bytes are frame numbers counted from 1, so 1,2,3,4,3,5,6,7 plays frames
        // 0,1,2,3,2,4,5,6. Reset shows the first frame whatever frame was set, seven advances play
        // the rest, and after that advance returns false.
        AnimatedSprite move = new AnimatedSprite("images/R2", new int[] {3}, false, 10, "x",
                new byte[] {1, 2, 3, 4, 3, 5, 6, 7});
        move.load();
        assertEquals(8, move.getFrameCount());
        move.sprite.setFrame(6);
        move.reset();
        assertEquals(0, move.sprite.getFrame());
        int[] frames = {1, 2, 3, 2, 4, 5, 6};
        for (int i = 0; i < frames.length; i++) {
            assertTrue(move.advance());
            assertEquals(frames[i], move.sprite.getFrame());
        }
        assertFalse(move.advance());
        assertFalse(move.advance());

        // A sequence of zeros leaves the sprite null after load.
        AnimatedSprite empty = new AnimatedSprite("images/R2", new int[] {3}, false, 10, "x", new byte[] {0, 0});
        empty.load();
        assertNull(empty.sprite);
        // Loading an already loaded sprite again keeps the same Sprite object.
        AnimatedSprite loaded = move;
        com.siemens.mp.game.Sprite sprite = loaded.sprite;
        loaded.load();
        assertSame(sprite, loaded.sprite);
    }

    @Test
    public void aSoundOf128NotesLoadsThemAll() throws Exception {
        // sounds/9.snd (test resources): count 0x80 0x00, tempo 16, then 256 note bytes
        com.siemens.mp.game.Melody melody = game.loadSound(9);
        // 128 notes give an array of 256 entries, two for each note.
        assertEquals(256, ((int[]) GameHarness.field(melody, "notes")).length);
    }

    @Test
    public void theSoundAndVibrationOptionsDecideWhetherMelodiesPlayAndTheVibratorRuns() throws Exception {
        WaveScreen screen = stillScreen();
        // Output is captured for each option set. With 0,1,0 nothing may be printed; with 1,1,1
        // the output must show a melody playing and a 300 ms vibration.
        java.io.PrintStream out = System.out;
        java.io.ByteArrayOutputStream off = new java.io.ByteArrayOutputStream();
        java.io.ByteArrayOutputStream on = new java.io.ByteArrayOutputStream();
        try {
            WaveGame.options = new byte[] {0, 1, 0};
            System.setOut(new java.io.PrintStream(off, true));
            new AboutCanvas(game, false).playSound();
            screen.startFalling();
            WaveGame.options = new byte[] {1, 1, 1};
            System.setOut(new java.io.PrintStream(on, true));
            new AboutCanvas(game, false).playSound();
            screen.startFalling();
        } finally {
            // The real stream comes back before the asserts, so a failure is still reported on the
            // console.
            System.setOut(out);
            screen.stopGame();
        }
        assertEquals("", off.toString());
        assertTrue(on.toString(), on.toString().indexOf("Melody: play") >= 0 && on.toString().indexOf("Vibrator: 300 ms") >= 0);
    }
}
