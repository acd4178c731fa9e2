import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * Form that runs one network step of MarketClient on its own thread and shows the result.
 */
class ProgressForm extends Form implements Runnable {

    WaveGame game;

    MarketClient connection;

    String code;

    int amount;

    String data;

    StringItem message;

    String status;

    /**
     * 0 registers a nickname, 1 sends a message, 2 sends a request and shows the reply.
     */
    int step;

    public ProgressForm(WaveGame game) {
        super(WaveGame.getText(11));
        append(WaveGame.getText(42));
        this.game = game;
        this.message = new StringItem(null, null);
    }

    public void start(MarketClient market, String code, int amount, String data, int step) {
        this.connection = market;
        this.code = code;
        this.amount = amount;
        this.data = data;
        this.step = step;
        // Resets the title and first item and removes both game commands, so no command is offered
        // while the step runs.
        setTitle(WaveGame.getText(11));
        set(0, new StringItem(null, WaveGame.getText(42)));
        removeCommand(this.game.commands[0]);
        removeCommand(this.game.commands[1]);
    }

    public void run() {
        // cancelled is checked before and after each blocking call so a cancelled step leaves the
        // display untouched.
        if (this.game.cancelled) {
            return;
        }
        switch (this.step) {
            case 0:
                // register returns -1, 0 or 1; any other value falls out of the switch with
                // nothing shown.
                int ret = this.connection.register(this.code);
                if (this.game.cancelled) {
                    return;
                }
                switch (ret) {
                    // -1: shows message 10 for two seconds, then returns to the name box with the
                    // code kept for editing.
                    case -1:
                        this.message.setText(WaveGame.getText(10));
                        set(0, this.message);
                        try {
                            Thread.sleep(2000L);
                        } catch (Exception e) {
                        }
                        this.game.nameBox.setString(this.code);
                        Display.getDisplay(this.game).setCurrent(this.game.nameBox);
                        WaveGame.screenState = 19;
                        return;
                    // 0: saves the code as the alias and offers both commands again.
                    case 0:
                        this.game.alias = this.code;
                        this.game.saveRecords();
                        setTitle(WaveGame.getText(48));
                        this.message.setText(WaveGame.getText(49));
                        set(0, this.message);
                        addCommand(this.game.commands[1]);
                        addCommand(this.game.commands[0]);
                        WaveGame.screenState = 19;
                        return;
                    // 1: shows message 47 and puts connection.nick into the name box before
                    // returning to it.
                    case 1:
                        this.message.setText(WaveGame.getText(47));
                        set(0, this.message);
                        this.game.nameBox.setString(this.connection.nick);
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
                // Starts as text 25 and becomes text 24 if sending throws; either is shown for two
                // seconds before screen 10.
                this.status = WaveGame.getText(25);
                try {
                    if (this.game.cancelled) {
                        return;
                    }
                    this.connection.sendMessage(this.code, this.amount, this.data);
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
                this.game.showScreen(10);
                break;
            case 2:
                try {
                    if (this.game.cancelled) {
                        return;
                    }
                    this.connection.sendRequest(this.code, this.amount);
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
                // The reply is read from the connection after sendRequest.
                String result = this.connection.response.toString();
                String buf = this.connection.buildMessage(result, null);
                if (this.game.cancelled) {
                    return;
                }
                this.message.setText(buf);
                setTitle(WaveGame.getText(45));
                set(0, this.message);
                // Only command 0 is added back after a reply.
                addCommand(this.game.commands[0]);
                break;
        }
    }
}
