import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextItem {

    String text;

    Image image;
    private byte posX;
    private byte posY;
    private int anchor;
    Font font;

    TextItem(byte x, byte y, int anchor, String text) {
        this.posX = x;
        this.posY = y;
        this.anchor = anchor;
        this.text = text;
        this.image = null;
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    TextItem(byte x, byte y, int anchor, String text, Font font) {
        this.posX = x;
        this.posY = y;
        this.anchor = anchor;
        this.font = font;
        this.text = text;
        this.image = null;
    }

    TextItem(byte x, byte y, int anchor, Image image) {
        this.posX = x;
        this.posY = y;
        this.anchor = anchor;
        this.image = image;
        this.text = null;
    }

    public void setImage(Image image) {
        this.text = null;
        this.image = image;
    }

    /**
     * Text wins over image: with text set, wrapped lines are drawn and the method returns before
     * drawImage.
     */
    public void draw(Graphics g) {
        if (this.text != null) {
            g.setFont(this.font);
            // Holds at most 10 lines; longer text overflows the array and throws.
            String[] lines = new String[10];
            int lineCount = 0;
            int lastBreak = 0;
            StringBuffer current = new StringBuffer();
            char[] chars = this.text.toCharArray();
            // No loop bound; each text path reaches a return only on the last character, so an
            // empty text fails on chars[0].
            for (int i = 0;; i++) {
                current.append(chars[i]);
                // Lines wrap at 70 pixels.
                if (this.font.stringWidth(current.toString()) > 70) {
                    // step back to the last space to wrap the line there
                    int j;
                    // Looks back at most about ten characters for a space, then breaks there or at
                    // the limit.
                    for (j = i - 1; (j > lastBreak + current.length() - 10) && (chars[j] != ' '); j--) {
                    }
                    // the next line starts after the space, or at j where no space was found
                    i = chars[j] == ' ' ? j : j - 1;
                    lines[(lineCount++)] = current.toString().substring(0, j - lastBreak);
                    current = new StringBuffer();
                    lastBreak = i + 1;
                } else if (chars[i] == '\r') {
                    lines[(lineCount++)] = current.toString().substring(0, i - lastBreak);
                    current = new StringBuffer();
                    lastBreak = i + 1;
                }
                // a text that ends in a carriage return ends with an empty line
                if (i + 1 == chars.length) {
                    lines[(lineCount++)] = current.toString().substring(0, current.length());
                    int y = this.font.getHeight();
                    int anchor = this.anchor;
                    // A vertically centred anchor is turned into TOP so the whole block can be
                    // centred by hand: 4 lines of height 12 around posY 40 start at y 16. The
                    // stored anchor stays, so every draw is centred alike.
                    if ((anchor & Graphics.VCENTER) != 0) {
                        anchor &= ~Graphics.VCENTER;
                        anchor |= Graphics.TOP;
                        y = this.posY - y * lineCount / 2;
                    } else {
                        y = this.posY;
                    }
                    for (int j = 0; j < lineCount; j++) {
                        g.drawString(lines[j], this.posX, y, anchor);
                        y += this.font.getHeight();
                    }
                    return;
                }
            }
        }
        g.drawImage(this.image, this.posX, this.posY, this.anchor);
    }
}
