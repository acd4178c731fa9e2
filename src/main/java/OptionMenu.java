/*
 * A List that reports its outcome to WaveGame: the Back command sends onKey(KEY_NUM8), and any
 * other command sends handleMenuChoice with the selected index. It is filled from names, with the
 * matching image for each entry when images is given.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class OptionMenu extends List implements CommandListener {
    private String title;
    private WaveGame game;
    private Command backCommand;

    /**
     * A null backLabel adds no Back command. A failure while appending, such as images being
     * shorter than names, silently stops the filling and keeps the entries added so far.
     */
    OptionMenu(WaveGame game, String title,
            String[] names, Image[] images, String backLabel, int type) {
        super(title, type);
        this.game = game;
        this.title = title;
        if (backLabel != null) {
            this.backCommand = new Command(backLabel, Command.BACK, 1);
            addCommand(this.backCommand);
        }
        setCommandListener(this);
        try {
            for (int i = 0; i < names.length; i++) {
                if (images == null) {
                    append(names[i], null);
                } else {
                    append(names[i], images[i]);
                }
            }
        } catch (Exception e) {
        }
    }

    public void commandAction(Command c, Displayable s) {
        if (c == this.backCommand) {
            // Back is reported to the game as KEY_NUM8, the same code GameScreen sends for its
            // own exit key.
            this.game.onKey(Canvas.KEY_NUM8);
        } else {
            this.game.handleMenuChoice(getSelectedIndex());
        }
    }
}
