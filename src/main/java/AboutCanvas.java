/*
 * A canvas that draws one text string at the left edge, just above mid-height, and can play a
 * melody. When showBanner is set, each paint also switches to the game screen.
 */
import com.siemens.mp.game.Melody;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class AboutCanvas extends Canvas {

    WaveGame game;

    boolean showBanner;

    public AboutCanvas(WaveGame game, boolean showBanner) {
        this.game = game;
        this.showBanner = showBanner;
    }

    public void playSound() {
        // The melody plays only when the first option is 1, and a null result from loadSound is
        // skipped.
        if (WaveGame.options[0] == 1) {
            Melody melody = game.loadSound(2);
            if (melody != null) {
                melody.play();
            }
        }
    }

    public void paint(Graphics g) {
        g.setColor(0x00000000);
        g.drawString(WaveGame.getText(42), 0, getHeight() / 2 - 5, Graphics.TOP | Graphics.LEFT);
        if (showBanner) game.showGameScreen();
    }

}
