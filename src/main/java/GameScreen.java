/*
 * Shows either a text screen, built by the first constructor with a title, border and soft-key
 * labels, or a move round, built by the second constructor from a level id. For a round, a
 * GraphicObjectManager over the shared WaveGame.screenImage holds a cursor sprite, one or two slot
 * icons and the move animation. keyPressed compares direction keys with animation.ids and advances
 * the round state. Each paint clears the screen, draws items, the scrolling title and labels,
 * steps the round state and blits the buffer. run repaints every 250 ms while running, and soft
 * keys and the exit key are passed to WaveGame.onKey.
 */
import com.siemens.mp.game.ExtendedImage;
import com.siemens.mp.game.GraphicObjectManager;
import com.siemens.mp.game.Sprite;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends Canvas implements Runnable {

    private WaveGame game;

    private GraphicObjectManager objectManager;

    /**
     * Non-null only for a move round; paint and dispose use it to tell the two kinds of screen
     * apart.
     */
    private AnimatedSprite animation;

    private Sprite cursor;

    /**
     * The shared WaveGame.screenImage, cleared and blitted to the screen at (2, 16) on each round
     * paint.
     */
    private ExtendedImage buffer;

    /**
     * Tick counter for state 3; setState resets it to 0 for any state other than 3, 4 or 5.
     */
    private int frameTick;

    private Vector items;

    private String scrollText = null;

    private Object leftLabel; // image or string

    private Object rightLabel; // image or string

    private boolean bordered;

    public volatile boolean running;

    private static Object emptyImage = null;

    /**
     * Step in pixels per paint: 0 while the title fits, otherwise 2 or -2.
     */
    private int scrollDirection = 0;

    /**
     * How far the title may scroll: its width minus the screen width.
     */
    private int scrollLimit = 0;

    private int scrollOffset = 0;

    private Sprite slot1Sprite;

    private Sprite slot2Sprite;

    private Sprite slot1Frame;

    private Sprite slot2Frame;

    /**
     * Round state from 1 to 5; text screens keep 0, so keyPressed never reads their null
     * animation.
     */
    private int state;

    private boolean blink = false;

    /**
     * Icon offsets inside a 16x16 slot frame, indexed by move id 0 to 3.
     */
    private int[][] slotPositions = {{5, 1}, {7, 5}, {5, 8}, {3, 5}};

    private Font boldFont = null;

    private Font plainFont = null;

    GameScreen(WaveGame game, String text, boolean bordered, Object left, Object right) {
        items = new Vector();
        this.game = game;
        this.bordered = bordered;
        leftLabel = left;
        rightLabel = right;
        animation = null;
        running = false;
        boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        setScrollText(text);
    }

    GameScreen(WaveGame game, Object left, Object right, int levelId) {
        items = new Vector();

        this.game = game;
        bordered = false;
        leftLabel = left;
        rightLabel = right;
        running = true;
        boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

        objectManager = new GraphicObjectManager();
        buffer = WaveGame.screenImage;

        // The returned animation must already be loaded, since its sprite is positioned and
        // attached below without a load call.
        animation = game.moveSet.select(levelId);
        // The cursor sprite comes from moveSet and differs for left-side and right-side moves.
        if (animation.leftSide) {
            cursor = game.moveSet.leftSprite;
        } else {
            cursor = game.moveSet.rightSprite;
        }

        objectManager.addObject(cursor);
        cursor.setVisible(true);
        cursor.setPosition(55, 2);

        // A failed image read silently skips the rest of the slot setup; the cursor and animation
        // are still set up.
        try {
            slot1Frame = new Sprite(new ResourceImage("images/af.rim").getData(), 0, 16, 16,
                    new ResourceImage("images/afm.rim").getData(), 0, 1);
            slot1Frame.setVisible(true);
            slot1Frame.setPosition(4, 8);
            objectManager.addObject(slot1Frame);
            int fs = animation.ids[0];
            // Ids 0 and 2 give 6-pixel-tall icons and ids 1 and 3 give 5-pixel-tall icons, from 6
            // - fs % 2.
            slot1Sprite = new Sprite(new ResourceImage(new StringBuffer().append("images/a")
                    .append(fs).append(".rim").toString()).getData(), 0, 8, 6 - fs % 2,
                    new ResourceImage(new StringBuffer().append("images/a").append(fs)
                    .append("m.rim").toString()).getData(), 0, 1);

            slot1Sprite.setVisible(true);
            // For id 1 the icon sits at slot offset (7, 5), which is (11, 13) in the buffer.
            slot1Sprite.setPosition(slotPositions[fs][0] + 4, slotPositions[fs][1] + 8);

            objectManager.addObject(slot1Sprite);

            if (animation.ids.length > 1) {
                slot2Frame = new Sprite(new ResourceImage("images/af.rim").getData(), 0, 16, 16,
                        new ResourceImage("images/afm.rim").getData(), 0, 1);
                slot2Frame.setVisible(true);
                slot2Frame.setPosition(28, 8);
                objectManager.addObject(slot2Frame);
                int ss = animation.ids[1];
                slot2Sprite = new Sprite(new ResourceImage(new StringBuffer().append("images/a")
                        .append(ss).append(".rim").toString()).getData(), 0, 8, 6 - ss % 2,
                        new ResourceImage(new StringBuffer().append("images/a").append(ss)
                        .append("m.rim").toString()).getData(), 0, 1);

                slot2Sprite.setVisible(true);
                // The second slot lies 24 pixels to the right of the first, matching its frame at
                // x 28.
                slot2Sprite.setPosition(slotPositions[ss][0] + 4 + 24, slotPositions[ss][1] + 8);

                objectManager.addObject(slot2Sprite);
            }
        } catch (Exception e) {
        }
        // The animation starts hidden at the cursor's x position; only setState(4) shows it.
        animation.sprite.setPosition(55, -2);
        animation.sprite.setVisible(false);
        setScrollText(animation.label);
        animation.attach(objectManager);
        // Starts the round waiting for the first key, with frameTick 0 and cursor frame 0.
        setState(1);
    }

    /**
     * Hides and unloads the animation and resets the font on the shared buffer, so the next screen
     * using it starts plain. A paint still pending afterwards skips the game part.
     */
    private void dispose() {
        if (animation != null) {
            cursor.setVisible(false);
            animation.sprite.setVisible(false);
            animation.unload();
            animation = null;
        }
        if (buffer != null) {
            buffer.getImage().getGraphics().setFont(plainFont);
        }
        objectManager = null;
    }

    /**
     * A null text keeps the previous title. Only a title wider than the screen starts scrolling:
     * 150 pixels of text on a 101-pixel screen give scrollLimit 49 and step 2. A narrower title
     * leaves the earlier direction and limit as they were.
     */
    private void setScrollText(String pScrollText) {
        if (pScrollText == null) {
            return;
        }
        int width = getWidth();
        this.scrollText = pScrollText;
        int sl = this.boldFont.stringWidth(this.scrollText);
        if (sl > width) {
            this.scrollLimit = (sl - width);
            this.scrollDirection = 2;
        }
    }

    public void addItem(Object object) {
        this.items.addElement(object);
    }

    public void clearItems() {
        this.items.removeAllElements();
    }

    public void setRightLabel(Object label) {
        this.rightLabel = label;
    }

    public void setLeftLabel(Object label) {
        this.leftLabel = label;
    }

    /**
     * Lazily loads the blank soft-key image; a failed load returns null and is retried on the next
     * call.
     */
    public static Object getEmptyImage() {
        if (emptyImage == null) {
            try {
                emptyImage = Image.createImage("images/emptySK.png");
            } catch (Exception e) {
            }
        }
        return emptyImage;
    }

    /**
     * Draws a label in a black 47x13 box in the bottom-left or bottom-right corner. Text is drawn
     * white and bold, trimmed one character at a time until it is narrower than 47 pixels, then
     * centred. For the right box the centring offset is measured from the right edge and used with
     * a RIGHT anchor.
     */
    private void drawLabel(Graphics g, Object labelItem, boolean left) {
        int height = getHeight();
        int width = getWidth();
        int sx = left ? 0 : width - 47;
        int sy = height - 13;

        g.setColor(0);
        g.fillRect(sx, sy, 47, 13);

        if ((labelItem instanceof String)) {
            String s = (String) labelItem;
            g.setColor(0xffffff);
            g.setFont(this.boldFont);
            while (this.boldFont.stringWidth(s) >= 47) {
                s = s.substring(0, s.length() - 1);
            }
            int titleStart;
            titleStart = (47 - this.boldFont.stringWidth(s)) / 2;
            if (left == false) {
                titleStart = width - titleStart;
            }
            // With a BOTTOM anchor this centres the text vertically in the 13-pixel box; a 9-pixel
            // font gives yPos = height - 2.
            int yPos = height - (13 - this.boldFont.getHeight()) / 2;
            g.drawString(s, titleStart, yPos, Graphics.BOTTOM | (left ? Graphics.LEFT : Graphics.RIGHT));
        } else {
            Image icon = (Image) labelItem;
            int shift = (47 - icon.getWidth()) / 2;
            if (left == false) {
                shift = width - shift;
            }
            int yPos = height - (13 - icon.getHeight()) / 2;
            g.drawImage(icon, shift, yPos, Graphics.BOTTOM | (left ? Graphics.LEFT : Graphics.RIGHT));
        }
    }

    public void paint(Graphics g) {
        int height = getHeight();
        int width = getWidth();
        // The screen is cleared first, so nothing of the screen shown before stays beneath.
        g.setColor(0xffffff);
        g.fillRect(0, 0, width, height);
        if (this.bordered) {
            g.setColor(0);
            // The border stops above the 13-pixel soft-key row.
            g.drawRoundRect(5, 4, width - 10 + 1, height - 10 - 13, 4, 4);
        }
        g.setColor(0);
        // Items are cast to TextItem, so addItem must only be given TextItem objects.
        for (int i = 0; i < this.items.size(); i++) {
            ((TextItem) this.items.elementAt(i)).draw(g);
        }
        if (this.scrollText != null) {
            g.setColor(0);
            g.setFont(this.boldFont);
            // Drawing at -scrollOffset shifts the title left as the offset grows.
            g.drawString(this.scrollText, -this.scrollOffset, 0, Graphics.TOP | Graphics.LEFT);
            g.drawLine(0, this.boldFont.getHeight(), width, this.boldFont.getHeight());

            // The offset bounces between 0 and scrollLimit by 2 per paint; with a limit of 5 it
            // runs 2, 4, 5, 3, 1, 0, 2.
            if (this.scrollDirection != 0) {
                this.scrollOffset += this.scrollDirection;
                if (this.scrollOffset <= 0) {
                    this.scrollOffset = 0;
                    this.scrollDirection = 2;
                }
                if (this.scrollOffset >= this.scrollLimit) {
                    this.scrollOffset = this.scrollLimit;
                    this.scrollDirection = -2;
                }
            }
        }
        if (this.animation != null) {
            this.buffer.clear((byte) 0);
            // Entering state 3 always finds frameTick at 0, so state 3 moves to 4 on its next
            // paint. State 4 advances the animation one entry per paint until it ends, then shows
            // cursor frame 2 and enters 5. State 5 returns to 1 on the following paint.
            if (this.state == 3) {
                this.frameTick += 1;
                if (this.frameTick >= 0) {
                    setState(4);
                } else {
                    this.cursor.setFrame(this.frameTick);
                }
            } else if (this.state == 4) {
                if (!this.animation.advance()) {
                    this.cursor.setFrame(2);
                    setState(5);
                }
            } else if (this.state == 5) {
                setState(1);
            }
            this.objectManager.paint(this.buffer, 0, 0);
            this.buffer.blitToScreen(2, 16);

            g.setColor(0);
            // blink flips on each paint, so the digit of the slot that awaits input alternates
            // between bold and plain.
            this.blink = !this.blink;
            if ((this.state == 1) && (this.blink)) {
                g.setFont(this.boldFont);
            } else {
                g.setFont(this.plainFont);
            }
            char digit;
            // Maps move id to keypad digit: 0 to 2, 1 to 6, 2 to 8 and 3 to 4, the same keys
            // keyPressed maps back to these ids.
            switch (this.animation.ids[0]) {
                case 0:
                    digit = '2';
                    break;
                case 1:
                    digit = '6';
                    break;
                case 2:
                    digit = '8';
                    break;
                case 3:
                    digit = '4';
                    break;
                default:
                    digit = ' ';
            }
            g.drawChar(digit, 12, 46, Graphics.TOP | Graphics.HCENTER);

            if (this.animation.ids.length > 1) {
                if ((this.state == 2) && (this.blink)) {
                    g.setFont(this.boldFont);
                } else {
                    g.setFont(this.plainFont);
                }
                switch (this.animation.ids[1]) {
                    case 0:
                        digit = '2';
                        break;
                    case 1:
                        digit = '6';
                        break;
                    case 2:
                        digit = '8';
                        break;
                    case 3:
                        digit = '4';
                        break;
                    default:
                        digit = ' ';
                }
                g.drawChar(digit, 36, 46, Graphics.TOP | Graphics.HCENTER);
            }
        }
        if (this.leftLabel != null) {
            drawLabel(g, this.leftLabel, true);
        }
        if (this.rightLabel != null) {
            drawLabel(g, this.rightLabel, false);
        }
    }

    /**
     * Applies each state's visibility: 3 and 5 show the cursor over the hidden animation, 4
     * rewinds and shows the animation, and any other state resets frameTick and shows cursor frame
     * 0.
     */
    private void setState(int state) {
        this.state = state;
        if ((state == 3) || (state == 5)) {
            this.animation.sprite.setVisible(false);
            this.cursor.setVisible(true);
        } else if (state == 4) {
            this.animation.reset();
            this.animation.sprite.setVisible(true);
            this.cursor.setVisible(false);
        } else {
            this.frameTick = 0;
            this.cursor.setFrame(this.frameTick);
        }
    }

    /**
     * Repaint loop that ends once running is cleared, as keyPressed does for the left soft key and
     * the exit key.
     */
    public void run() {
        int delay = 250;
        while (this.running) {
            repaint();
            try {
                Thread.sleep(delay);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Soft keys and the exit key are handled first; once running is false, the move matching below
     * is skipped.
     */
    protected void keyPressed(int key) {
        switch (key) {
            case -62:
            case -4:
                // -62 counts as the right soft key here and as move id 1 below; -61 likewise
                // counts as move id 3 unless the left soft-key action has cleared running.
                if ((this.rightLabel != null) && (this.rightLabel != emptyImage)) {
                    this.game.onKey(KEY_NUM7);
                }
                break;
            case -61:
            case -1:
                if ((this.leftLabel != null) && (this.leftLabel != emptyImage)) {
                    this.running = false;
                    this.game.onKey(KEY_NUM9);
                }
                break;
            case -12:
                this.running = false;
                // The exit key releases the animation before telling the game with KEY_NUM8.
                dispose();
                this.game.onKey(KEY_NUM8);
        }

        if (this.running == false) {
            return;
        }
        // -1 matches no id, since ids index slotPositions and so lie in 0 to 3.
        int input = -1;
        switch (key) {
            case -62:
            case KEY_NUM6:
                input = 1;
                break;
            case -61:
            case KEY_NUM4:
                input = 3;
                break;
            case -60:
            case KEY_NUM8:
                input = 2;
                break;
            case -59:
            case KEY_NUM2:
                input = 0;
        }

        // A correct first key moves to state 2 in a two-move round or straight to 3 in a one-move
        // round; a wrong key changes nothing.
        if ((this.state == 1) && (input == this.animation.ids[0])) {
            if (this.animation.ids.length > 1) {
                setState(2);
            } else {
                setState(3);
            }
        } else if ((this.state == 2) && (input == this.animation.ids[1])) {
            setState(3);
        }
    }
}
