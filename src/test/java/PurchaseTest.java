import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

import com.siemens.mp.billing.Payment;

public class PurchaseTest {

    /**
     * The paid flag is static in Payment, so it is cleared after every test to keep a paid answer
     * from carrying into the next one.
     */
    @After
    public void unpaid() {
        Payment.setPaidForTest(false);
    }

    @Test
    public void unpaidUnlocksNothingAndShowsTheStoredScreenAgain() throws Exception {
        WaveGame game = GameHarness.startToMenu();
        final Displayable menu = GameHarness.waitForCurrent(OptionMenu.class);
        game.features = new byte[9];
        PurchaseTask task = new PurchaseTask(game);
        task.setTier(0);
        task.run();
        assertArrayEquals(new byte[9], game.features);
        GameHarness.waitFor("the main menu again", new GameHarness.Condition() {
            public boolean met() {
                // The screen must be an OptionMenu object other than the one captured before the
                // purchase, so leaving the old menu on screen would not pass.
                return GameHarness.current() != menu && GameHarness.current() instanceof OptionMenu;
            }
        });
        assertEquals(0, WaveGame.screenState);
    }

    /** A purchase of a game with no features yet, which the billing stand-in answers paid. */
    private static PurchaseTask paidTask() throws Exception {
        WaveGame game = GameHarness.startToMenu();
        game.features = new byte[9];
        Payment.setPaidForTest(true);
        return new PurchaseTask(game);
    }

    @Test
    public void paidUnlocksTheFirstLockedFeatureAndSavesIt() throws Exception {
        PurchaseTask task = paidTask();
        WaveGame game = task.game;
        // After these two paid runs, entries 0 and 1 are 1 and the other seven stay 0.
        task.setTier(6);
        task.run();
        task.setTier(0);
        task.run();
        assertArrayEquals(new byte[] {1, 1, 0, 0, 0, 0, 0, 0, 0}, game.features);
        // Record id 1 must hold the same bytes as the array, so an unlock kept only in memory
        // would fail here.
        RecordStore store = RecordStore.openRecordStore("WaveFeatures", false);
        assertArrayEquals(game.features, store.getRecord(1));
        store.closeRecordStore();
    }

    @Test
    public void theTopTierSendsTheKeyAndAPaidTier9UnlocksNothing() throws Exception {
        PurchaseTask task = paidTask();
        WaveGame game = task.game;
        task.prepareKey(9, "Rider", 258, new MarketClient(game));
        // The key is 43 characters: the 15-character IMEI, then each nick character as two
        // characters, high byte first ("Rider" gives 10), then 18 more that are not checked here.
        assertEquals(43, task.key.length());
        assertEquals(System.getProperty("com.siemens.IMEI"), task.key.substring(0, 15));
        assertEquals("\0R\0i\0d\0e\0r", task.key.substring(15, 25));
        // A paid tier 9 purchase leaves every feature at 0, while tier 10 below sets entry 0.
        task.run();
        assertArrayEquals(new byte[9], game.features);

        task.prepareKey(10, "Rider", 258, new MarketClient(game));
        task.run();
        assertEquals(1, game.features[0]);
    }
}
