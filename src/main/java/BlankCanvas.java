/*
 * A Canvas with no state whose paint method draws nothing at all.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class BlankCanvas extends Canvas {

    BlankCanvas() {
    }

    public void paint(Graphics g) {
    }
}
