/*
 * A Form whose run performs one market step and shows the outcome in its first item. start records
 * the inputs and the step number and removes commands 0 and 1 from the form. run then registers
 * the nick in step 0, sends a score message in step 1, or sends a score request and shows its
 * reply in step 2. game.cancelled is checked around each market call, so a cancelled step returns
 * without showing a result.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

class ProgressForm extends Form implements Runnable {

    WaveGame game;

    MarketClient market;

    String nick;

    int score;

    String phone;

    /**
     * A single reused item, placed at index 0 by set to show each result.
     */
    StringItem message;

    String status;

    int step;

    public ProgressForm(WaveGame game) {
        // Index 0 holds text 42 from construction on, so each set(0, ...) in start and run has an
        // item to replace.
        super(WaveGame.getText(11));
        append(WaveGame.getText(42));
        this.game = game;
        this.message = new StringItem(null, null);
    }

    /**
     * Must be called before run. Of the commands removed here, run adds back both after a
     * successful registration and only command 0 after a shown request reply.
     */
    public void start(MarketClient market, String nick, int score, String phone, int step) {
        this.market = market;
        this.nick = nick;
        this.score = score;
        this.phone = phone;
        this.step = step;
        setTitle(WaveGame.getText(11));
        set(0, new StringItem(null, WaveGame.getText(42)));
        removeCommand(this.game.commands[0]);
        removeCommand(this.game.commands[1]);
    }

    public void run() {
        if (this.game.cancelled) {
            return;
        }
        switch (this.step) {
            case 0:
                // register results other than -1, 0 and 1 leave the form unchanged.
                int ret = this.market.register(this.nick);
                if (this.game.cancelled) {
                    return;
                }
                switch (ret) {
                    // -1: shows message 10 for two seconds, then returns to the name box with the
                    // nick kept for editing.
                    case -1:
                        this.message.setText(WaveGame.getText(10));
                        set(0, this.message);
                        try {
                            Thread.sleep(2000L);
                        } catch (Exception e) {
                        }
                        this.game.nameBox.setString(this.nick);
                        Display.getDisplay(this.game).setCurrent(this.game.nameBox);
                        WaveGame.screenState = 19;
                        return;
                    // 0: saves the nick as the alias and offers both commands again.
                    case 0:
                        this.game.alias = this.nick;
                        this.game.saveRecords();
                        setTitle(WaveGame.getText(48));
                        this.message.setText(WaveGame.getText(49));
                        set(0, this.message);
                        addCommand(this.game.commands[1]);
                        addCommand(this.game.commands[0]);
                        WaveGame.screenState = 19;
                        return;
                    // 1: shows message 47 and puts market.nick into the name box before
                    // returning to it.
                    case 1:
                        this.message.setText(WaveGame.getText(47));
                        set(0, this.message);
                        this.game.nameBox.setString(this.market.nick);
                        try {
                            Thread.sleep(2000L);
                        } catch (Exception e) {
                        }
                        Display.getDisplay(this.game).setCurrent(this.game.nameBox);
                        WaveGame.screenState = 19;
                        return;
                }
                break;
            case 1:
                // Text 25 is shown unless sendMessage throws, in which case text 24 replaces it.
                this.status = WaveGame.getText(25);
                try {
                    if (this.game.cancelled) {
                        return;
                    }
                    this.market.sendMessage(this.nick, this.score, this.phone);
                } catch (Exception e) {
                    this.status = WaveGame.getText(24);
                }
                if (this.game.cancelled) {
                    return;
                }
                this.message.setText(this.status);
                set(0, this.message);

                try {
                    Thread.sleep(2000L);
                } catch (Exception e) {
                }
                // Both outcomes end on screen 10 after a two-second pause.
                this.game.showScreen(10);
                break;
            case 2:
                try {
                    if (this.game.cancelled) {
                        return;
                    }
                    this.market.sendRequest(this.nick, this.score);
                } catch (Exception e) {
                    // On failure shows text 24 for two seconds, then goes to screen 10 without
                    // reading a response; a cancelled step shows nothing.
                    if (this.game.cancelled) {
                        return;
                    }
                    this.message.setText(WaveGame.getText(24));
                    set(0, this.message);
                    try {
                        Thread.sleep(2000L);
                    } catch (Exception e1) {
                    }
                    this.game.showScreen(10);
                    return;
                }
                if (this.game.cancelled) {
                    return;
                }
                // The reply is read from the market client after sendRequest.
                String result = this.market.response.toString();
                // buildMessage turns the raw reply into the text that is shown, under the title
                // from text 45.
                String buf = this.market.buildMessage(result, null);
                if (this.game.cancelled) {
                    return;
                }
                this.message.setText(buf);
                setTitle(WaveGame.getText(45));
                set(0, this.message);
                addCommand(this.game.commands[0]);
                break;
        }
    }
}
