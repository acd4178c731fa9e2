/*
 * Buys credit through the Siemens billing Payment API and records the result. tier picks the
 * credit: below 5 uses credit 0, 5 to 8 uses credit 1, and 9 or above uses credit 2 with the key
 * from prepareKey, so prepareKey must run first for those tiers. After a purchase with a tier
 * other than 9, the first feature slot still at 0 is set to 1, and the features array is saved to
 * the WaveFeatures record store. Every path ends by showing WaveGame.screenState.
 */
import com.siemens.mp.billing.Payment;

import javax.microedition.rms.RecordStore;

class PurchaseTask implements Runnable {

    WaveGame game;

    int tier;

    boolean purchased = false;

    String key = null;

    Payment payment;

    PurchaseTask(WaveGame game) {
        this.payment = new Payment(game);
        this.game = game;
    }

    public void setTier(int tier) {
        this.tier = tier;
    }

    /**
     * The converted data must fit in 24 bytes and the IMEI property must hold at least 15
     * characters, or arraycopy throws; shorter data leaves zero bytes in its part of the key.
     */
    public void prepareKey(int tier, String data, int score, MarketClient market) {
        this.tier = tier;
        byte[] bytes = data.getBytes();
        byte sde[] = new byte[24];
        byte all[] = new byte[43];
        byte imei[] = System.getProperty("com.siemens.IMEI").trim().getBytes();
        bytes = market.toBytes(data);
        System.arraycopy(bytes, 0, sde, 0, bytes.length);
        bytes = this.game.encodeScore(score);
        bytes[0] = (byte) (bytes[0] ^ 0xB9);
        bytes[1] = (byte) (bytes[1] ^ 0x2);
        bytes[2] = (byte) (bytes[2] ^ 0x51);
        bytes[3] = (byte) (bytes[3] ^ 0x39);
        // key layout: IMEI (15 bytes), data (24 bytes), masked score (4 bytes)
        System.arraycopy(imei, 0, all, 0, 15);
        System.arraycopy(sde, 0, all, 15, sde.length);
        System.arraycopy(bytes, 0, all, 39, 4);
        this.key = new String(all);
    }

    public void run() {
        try {
            if (this.tier < 5) {
                this.purchased = this.payment.buyCredit(0);
            } else if ((this.tier >= 5) && (this.tier < 9)) {
                this.purchased = this.payment.buyCredit(1);
            } else {
                this.purchased = this.payment.buyCredit(2, this.key);
            }
        } catch (Exception e) {
            this.game.showScreen(WaveGame.screenState);
            return;
        }
        if ((this.purchased) && (this.tier != 9)) {
            // The loop reuses tier as its index; with features {1, 1, 0, ...} slot 2 becomes 1,
            // and if the first nine slots are all set, only the save below runs.
            for (this.tier = 0; this.tier < 9; this.tier++) {
                if (this.game.features[this.tier] == 0) {
                    this.game.features[this.tier] = 1;
                    break;
                }
            }
            try {
                RecordStore rs = RecordStore.openRecordStore("WaveFeatures", true);
                // Record id 1 is the first record added, so an empty store gets one add and later
                // saves overwrite that record.
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(this.game.features, 0, this.game.features.length);
                    rs.closeRecordStore();
                } else {
                    rs.setRecord(1, this.game.features, 0, this.game.features.length);
                    rs.closeRecordStore();
                }
            } catch (Exception e) {
            }
            this.game.showScreen(WaveGame.screenState);
            return;
        }
        this.game.showScreen(WaveGame.screenState);
    }
}
