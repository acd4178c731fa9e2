/*
 * Checks WaveGame's text helpers: the score and alias byte formats, placeholder replacement,
 * getText over hand-built language tables in three encodings, and loadLanguage on several resource
 * names. It also checks how TextItem splits text into lines, recorded through a Graphics subclass.
 * One started game serves the whole class. Tests that change the static language or screenState
 * put them back in finally blocks, so later tests still read the English table.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextRulesTest {

    private static WaveGame game;

    @BeforeClass
    public static void startGame() throws Exception {
        game = GameHarness.startToMenu();
    }

    @Test
    public void scoresAndAliasesEncodeAndDecode() {
        // Scores are four bytes, high byte first: 258 is 0x0102, giving {0, 0, 1, 2}.
        assertArrayEquals(new byte[] {0, 0, 1, 2}, game.encodeScore(258));
        assertEquals(258, game.decodeScore(new byte[] {0, 0, 1, 2}));
        assertEquals(20000, game.decodeScore(game.encodeScore(20000)));
        // A byte of -1 reads back as 255, so score bytes count as unsigned.
        assertEquals(255, game.decodeScore(new byte[] {0, 0, 0, -1}));
        assertEquals(0, game.decodeScore(null));

        // Each alias character becomes two bytes, high byte first: 'A' gives 0x00 0x41 and U+0410
        // gives 0x04 0x10.
        assertArrayEquals(new byte[] {0, 0x41, 0x04, 0x10}, game.encodeAlias("A\u0410"));
        assertEquals("A\u0410", game.decodeAlias(game.encodeAlias("A\u0410")));
        // An odd last byte is dropped, so three bytes decode to one character.
        assertEquals("A", game.decodeAlias(new byte[] {0, 0x41, 0x42}));
        assertNull(game.decodeAlias(new byte[0]));
        assertNull(game.decodeAlias(null));
        assertEquals(0, game.encodeAlias(null).length);
    }

    @Test
    public void replacePlaceholderReplacesTheFirstSingleDigitPlaceholder() {
        // Only the first "[1]" is replaced; the second stays as it is.
        assertEquals("Score 5 of [1]", WaveGame.replacePlaceholder("Score [1] of [1]", "5", 1));
        assertEquals("no place", WaveGame.replacePlaceholder("no place", "5", 1));
        // "[10]" is left alone even when 10 is asked for, since only one-digit placeholders match.
        assertEquals("[10] x", WaveGame.replacePlaceholder("[10] x", "5", 10));
        assertEquals("end 7", WaveGame.replacePlaceholder("end [2]", "7", 2));
    }

    /** A language table: encoding byte, count, count + 1 offsets, then the texts. */
    private static byte[] table(int encoding, byte[][] texts) {
        // The header has the encoding byte, the count byte, byte 2 (left 0), then count + 1
        // offsets of two bytes, low byte first, from byte 3. For "Back" and "OK", head is 3 + 2 *
        // 3 = 9 and the offsets are 9, 13 and 15; text i runs from offset i to offset i + 1.
        int head = 3 + 2 * (texts.length + 1);
        int size = head;
        for (int i = 0; i < texts.length; i++) {
            size += texts[i].length;
        }
        byte[] data = new byte[size];
        data[0] = (byte) encoding;
        data[1] = (byte) texts.length;
        int offset = head;
        for (int i = 0; i <= texts.length; i++) {
            data[3 + 2 * i] = (byte) offset;
            data[4 + 2 * i] = (byte) (offset >> 8);
            if (i < texts.length) {
                System.arraycopy(texts[i], 0, data, offset, texts[i].length);
                offset += texts[i].length;
            }
        }
        return data;
    }

    @Test
    public void getTextReadsAsciiUcs2AndUtf8AndAWrongIdLeadsToTheErrorScreen() throws Exception {
        byte[] english = WaveGame.language;
        try {
            WaveGame.language = table(0, new byte[][] {"Back".getBytes("US-ASCII"), "OK".getBytes("US-ASCII")});
            assertEquals("OK", WaveGame.getText(1));
            // Encoding 1 reads two bytes a character, low byte first, unlike aliases: {0x41, 0} is
            // 'A' and {0x10, 0x04} is U+0410.
            WaveGame.language = table(1, new byte[][] {{0x41, 0, 0x10, 0x04}});
            assertEquals("A\u0410", WaveGame.getText(0));
            WaveGame.language = table(2, new byte[][] {"z\u00fcrich".getBytes("UTF-8")});
            assertEquals("z\u00fcrich", WaveGame.getText(0));

            assertEquals(0, WaveGame.screenState);
            // Id 2 in a two-text table gives the string "null" and sets screenState to 99. After
            // that, showScreen(0) shows the Error form instead of the menu.
            assertEquals("null", WaveGame.getText(2));
            assertEquals(99, WaveGame.screenState);
            game.showScreen(0);
            assertEquals("Error", ((Form) GameHarness.waitForCurrent(Form.class)).getTitle());
        } finally {
            WaveGame.language = english;
            // Both statics are restored and the menu is shown again, so a failed assertion cannot
            // leave later tests on the error screen.
            WaveGame.screenState = 0;
            game.showScreen(0);
        }
    }

    @Test
    public void loadLanguageRejectsWrongLengths() {
        byte[] english = WaveGame.language;
        try {
            // "big", "tiny" and "none" leave language null, while "short" keeps the table already
            // loaded.
            WaveGame.loadLanguage("big");
            assertNull(WaveGame.language);
            WaveGame.loadLanguage("tiny");
            assertNull(WaveGame.language);
            WaveGame.language = english;
            WaveGame.loadLanguage("short");
            assertSame(english, WaveGame.language);
            WaveGame.loadLanguage("none");
            assertNull(WaveGame.language);
            WaveGame.loadLanguage("en");
            assertEquals("Back", WaveGame.getText(8));
        } finally {
            WaveGame.language = english;
        }
    }

    /**
     * Ignores fonts and records each string with its y, so the split into lines and their spacing
     * can be compared as one string.
     */
    static class Recorder extends Graphics {
        Vector lines = new Vector();

        public void setFont(Font font) {
        }

        public void drawString(String s, int x, int y, int anchor) {
            lines.addElement(s + "@" + y);
        }
    }

    private static String lines(String text, int anchor) {
        Recorder recorder = new Recorder();
        new TextItem((byte) 10, (byte) 40, anchor, text).draw(recorder);
        return recorder.lines.toString();
    }

    @Test
    public void textItemsWrapAtSpacesUnder70PixelsAndAtCarriageReturns() {
        // Anchor 3 is HCENTER | VCENTER: n lines of 12 pixels start at 40 - 6n. For example, 4
        // lines start at 16, 2 at 28 and 1 at 34.
        assertEquals("[one two three@16, four five six@28, seven eight@40, nine ten@52]",
                lines("one two three four five six seven eight nine ten", 3));
        // Anchor 20 is TOP | LEFT, so the first line sits at y 40 itself.
        assertEquals("[one two three@40, four five six@52]", lines("one two three four five six", 20));
        assertEquals("[first@28, second line@40]", lines("first\rsecond line", 3));
        assertEquals("[short@34]", lines("short", 3));
        // Text with no space is still split, here into "abcd", "efgh" and the rest.
        assertEquals("[abcd@22, efgh@34, ijklmnopqrstu@46]", lines("abcdefghijklmnopqrstu", 3));

        Recorder twice = new Recorder();
        TextItem centred = new TextItem((byte) 10, (byte) 40, 3, "first\rsecond line");
        centred.draw(twice);
        centred.draw(twice);
        // A second draw gives the same lines and positions, so drawing does not shift the item's
        // layout.
        assertEquals("[first@28, second line@40, first@28, second line@40]", twice.lines.toString());
    }
}
