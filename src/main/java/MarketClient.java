/*
 * Talks to a high-score service over HTTP and exchanges score packets over device connections.
 * register and sendRequest build GET URLs that carry the IMEI and the nick as hex-encoded UTF-16,
 * and fetch stores the body in the shared response field, which register then parses. Incoming
 * data from either listening connection enters the packets queue through receiveData, and
 * nextDisplayable turns the oldest entry into a Form. sendMessage writes the same 0x55 score
 * layout that nextDisplayable reads, and buildMessage formats high-score tables given either as
 * binary packets or as hex text. Most network steps return early once game.cancelled is set.
 */
import com.siemens.mp.io.Connection;
import com.siemens.mp.io.ConnectionListener;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class MarketClient implements ConnectionListener {

    /**
     * Used by sendMessage when no phone number is given, and also delivers incoming data to
     * receiveData.
     */
    private Connection internalConnection;

    /**
     * Only registered as a listener here; sending to a phone number opens a separate connection.
     */
    private Connection smsConnection;

    private WaveGame game;

    /**
     * Result of the last register call: -1 when it failed or the reply was not recognised, 0 when
     * registered, 1 when an alternative nick was assigned.
     */
    public int status;

    /**
     * Set by register, either to the caller's nick or to the alternative nick the server offers.
     */
    public String nick;

    /**
     * FIFO of raw byte arrays added by receiveData and consumed at index 0 by nextDisplayable.
     */
    public Vector packets;

    private Command command;

    /**
     * Body of the last fetch. register sets it to null first, so it stays null if fetch returns
     * early.
     */
    StringBuffer response;


    public MarketClient(WaveGame game) {
        this.game = game;
        packets = new Vector();
        internalConnection = new Connection("INTERNAL:");
        smsConnection = new Connection("SMS:0815:" + "YOUR_APP_NUMBER");
        command = new Command(WaveGame.getText(38), Command.ITEM, 0);
        internalConnection.setListener(this);
        smsConnection.setListener(this);
    }

    /**
     * Everything after the first ':' in an alternative-nick reply is decoded by fromHex; for
     * example, a reply ending ':0041' yields nick "A". Any exception, including one from a null
     * response, leaves status at -1.
     */
    public int register(String nick) {
        status = -1;
        response = null;
        try {
            fetch(buildUserUrl(nick));
            String s = response.toString();
            if (s != null) {
                if (s.indexOf("alternative nick") != -1) {
                    int index = s.indexOf(':');
                    if (index != -1) {
                        nick = fromHex(s.substring(index + 1));
                    }
                    status = 1;
                } else if (s.indexOf("registration successful") != -1) {
                    status = 0;
                }
            }
        } catch (Exception ex) {}
        // Stored on every path, so on failure nick keeps the caller's value.
        this.nick = nick;
        return status;
    }

    /**
     * Callback for both connections; packets accumulate until nextDisplayable reads them.
     */
    public void receiveData(byte[] data) {
        packets.addElement(data);
    }

    /**
     * Expects at least one queued packet. The head packet is removed on every return path, so a
     * malformed packet is dropped rather than retried.
     */
    public Displayable nextDisplayable() {
        byte[] data = (byte[]) packets.elementAt(0);
        if (data == null || data.length == 0) {
            packets.removeElementAt(0);
            return null;
        }
        byte type = data[0];
        Form form = new Form(WaveGame.getText(30));
        // Score packet layout as written by sendMessage: 0x55, four score bytes, one alias-length
        // byte, then the alias bytes. The smallest valid packet is 6 bytes.
        if (type == (byte) 0x55) {
            byte[] score = new byte[4];
            int index = 1;
            if (data.length < index + score.length + 1) {
                packets.removeElementAt(0);
                return null;
            }
            for (int i = 0; i < score.length; i++) {
                score[i] = data[i + index];
            }
            index += score.length;
            // The length is read unsigned (0 to 255) and must fit in the bytes that remain.
            int aliasLength = data[index++] & 0xFF;
            if (aliasLength > data.length - index) {
                packets.removeElementAt(0);
                return null;
            }
            byte[] alias = new byte[aliasLength];
            for (int i = 0; i < alias.length; i++) {
                alias[i] = data[i + index];
            }
            int iScore = game.decodeScore(score);
            String sAlias = game.decodeAlias(alias);
            String message = WaveGame.getText(43) + " " + iScore;
            message += "\n" + sAlias;
            form.append(message);
        } else if (type == (byte) 0x00) {
            String message = buildMessage(null, data);
            if (message == "") {
                packets.removeElementAt(0);
                return null;
            }
            form.append(message);
        } else {
            packets.removeElementAt(0);
            return null;
        }
        form.addCommand(command);
        form.setCommandListener(game);
        packets.removeElementAt(0);
        return form;
    }

    /**
     * Returns an empty string unless the input has the expected size: an 89-byte buffer when text
     * is null, or hex text of 234 characters after padding when buffer is null.
     */
    public String buildMessage(String text, byte[] buffer) {
        String message = "";
        boolean error = true;
        String my_id = "";
        String[] nick = new String[4];
        String[] score = new String[4];
        if (text == null) {
            // binary packet: type byte, 4-byte id, then three entries of a 24-byte nick and a 4-byte score
            if (buffer.length == (5 + 3 * 28)) {
                byte[][] fixed_nick = new byte[3][24];
                byte[][] fixed_score = new byte[3][4];

                // Bytes 1 to 4 form a big-endian int; for example, 00 00 01 02 gives id 258.
                int id = ((((0x000000FF & buffer[1]) << 8) | (0x000000FF & buffer[2])) << 16)
                            | (((0x000000FF & buffer[3]) << 8) | (0x000000FF & buffer[4]));
                my_id = Integer.toString(id);

                for (int i = 0; i < 3; i++) {
                    // Entry i starts at byte 5 + 28*i, so entries begin at bytes 5, 33 and 61, and
                    // the last score ends at byte 88.
                    System.arraycopy(buffer, 5 + i * (24 + 4), fixed_nick[i], 0, fixed_nick[i].length);
                    System.arraycopy(buffer, 5 + i * (24 + 4) + fixed_nick[i].length, fixed_score[i], 0, fixed_score[i].length);
                    // The hex round trip makes fromHex read the 24 bytes as 12 big-endian UTF-16
                    // chars and trim the zero padding.
                    nick[i] = fromHex(toHex(fixed_nick[i]));
                    int iScore = ((((0x000000FF & fixed_score[i][0]) << 8) | (0x000000FF & fixed_score[i][1])) << 16)
                            | (((0x000000FF & fixed_score[i][2]) << 8) | (0x000000FF & fixed_score[i][3]));
                    score[i] = Integer.toString(iScore);
                }
                error = false;
            }
        } else if (buffer == null) {
            // shorter hex messages are padded with zeros after the id
            if (text.length() == 66 || text.length() == 122 || text.length() == 178) {
                StringBuffer fixed_text = new StringBuffer();
                fixed_text.append(text.substring(0, 10));
                // The loop adds 234 - length zeros; for example, 66 + 168 = 234. The given entries
                // become the last ones, and each padded leading entry decodes to an empty nick and
                // score 0.
                for (int i = 10; i < 244 - text.length(); i++) {
                    fixed_text.append("0");
                }
                fixed_text.append(text.substring(10, text.length()));
                text = new String(fixed_text);
            }
            // hex text: id in chars 2-10, then four 56-char entries of a 48-char nick and an 8-char score
            if (text.length() == 234) {
                // The first two characters are not read.
                my_id = String.valueOf(Integer.parseInt(text.substring(2, 10), 16));
                for (int i = 0; i < 4; i++) {
                    nick[i] = fromHex(text.substring(10 + i * 56, 10 + i * 56 + 3 * 16));
                    // For entry 3, the nick spans characters 178 to 226 and the score 226 to 234,
                    // the end of the text.
                    score[i] = String.valueOf(Integer.parseInt(text.substring(58 + i * 56, 58 + i * 56 + 2 * 4), 16));
                }
                error = false;
            }
        }
        if (!error) {
            message += game.getText(70) + " " + my_id + "\n\n";
            message += game.getText(63) + "\n\n";
            // Hex text shows four entries and a binary packet shows three.
            for (int i = 0; i < ((buffer == null) ? 4 : 3); i++) {
                message += game.getText(35) + " ";
                message += nick[i];
                message += "\n" + game.getText(43) + " ";
                message += score[i];
                message += "\n\n";
            }
        }
        return message;
    }

    /**
     * Each cancelled check returns without sending. When phone is given, a new connection to that
     * number is created on every call.
     */
    public void sendMessage(String nick, int score, String phone) throws Exception {
        if (game.cancelled) {
            return;
        }
        Connection connection;
        if (phone == null) {
            connection = internalConnection;
        } else {
            connection = new Connection("SMS:" + phone + ":" + "YOUR_APP_NUMBER");
        }
        byte[] aByteAlias = game.encodeAlias(nick);
        byte[] aByteScore = game.encodeScore(score);
        // The size is alias length + 6, which assumes encodeScore returns 4 bytes, as the copy
        // loop below expects.
        byte[] aByteData = new byte[aByteAlias.length + aByteScore.length + 2];
        int index = 0;
        aByteData[index++] = (byte) 0x55;
        for (int i = 0; i < 4; i++) {
            aByteData[i + index] = aByteScore[i];
        }
        index += 4;
        // The length is stored in a single byte, so only aliases of up to 255 bytes read back with
        // their true length in nextDisplayable.
        aByteData[index++] = (byte) aByteAlias.length;
        if (game.cancelled) {
            return;
        }
        for (int i = index; i < aByteData.length; i++) {
            // index is 6 here, so i - 6 places the first alias byte at position 6.
            aByteData[i] = aByteAlias[i - 4 - 2];
        }
        if (game.cancelled) {
            return;
        }
        connection.send(aByteData);
    }

    /**
     * A null nick sends nothing. Each of the four encoded score bytes is XORed with a fixed byte
     * before hex encoding. The reply goes into response but is not read here.
     */
    public void sendRequest(String nick, int score) throws Exception {
        if (nick == null) {
            return;
        }
        byte[] aByteScore = game.encodeScore(score);
        // the score is masked before it is submitted
        aByteScore[0] = (byte) (0xB9 ^ aByteScore[0]);
        aByteScore[1] = (byte) (0x02 ^ aByteScore[1]);
        aByteScore[2] = (byte) (0x51 ^ aByteScore[2]);
        aByteScore[3] = (byte) (0x39 ^ aByteScore[3]);
        fetch(buildSubmitUrl(nick, aByteScore));
    }

    /**
     * Each group of four hex digits becomes one char; for example, "00410042" gives "AB". The
     * length must be a multiple of 4, or substring throws. trim also drops NUL padding and spaces
     * at both ends.
     */
    public String fromHex(String hex) {
        StringBuffer response = new StringBuffer();
        for (int pos = 0; pos < hex.length(); pos += 4) {
            response.append((char) Integer.parseInt(hex.substring(pos + 0, pos + 4), 16));
        }
        return response.toString().trim();
    }

    /**
     * Big-endian UTF-16 with two bytes per char; toHex of the result is what fromHex reads back.
     */
    public byte[] toBytes(String unicode) {
        char[] cArray = unicode.toCharArray();
        byte[] response = new byte[cArray.length * 2];
        for (int i = 0; i < cArray.length; i++) {
            response[i * 2 + 0] = (byte) ((cArray[i] >> 8) & 0xff);
            response[i * 2 + 1] = (byte) (cArray[i] & 0xff);
        }
        return response;
    }

    /**
     * Two lowercase hex digits per byte, high nibble first. The masks avoid sign extension, so
     * byte -1 gives "ff".
     */
    private String toHex(byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        for (int x = 0; x < bytes.length; x++) {
            sb.append(Integer.toHexString((bytes[x] & 0xf0) >> 4));
            sb.append(Integer.toHexString(bytes[x] & 0x0f));
        }
        return sb.toString();
    }

    /**
     * The IMEI system property must be present, because trim is called on it.
     */
    private String buildSubmitUrl(String nick, byte[] score) {
        return "http://market.example/hs/hs.asp?imei=" + System.getProperty("com.siemens.IMEI").trim() + "&"
                + "nick=" + toHex(toBytes(nick)) + "&"
                + "appid=" + "YOUR_APP_ID" + "&"
                + "hs=" + toHex(score);
    }

    private String buildUserUrl(String nick) {
        return "http://market.example/hs/user.asp?imei=" + System.getProperty("com.siemens.IMEI").trim() + "&"
                + "nick=" + toHex(toBytes(nick)) + "&"
                + "appid=" + "YOUR_APP_ID" + "&"
                + "mcc=" + System.getProperty("com.siemens.MCC") + "&"
                + "mnc=" + System.getProperty("com.siemens.MNC");
    }

    /**
     * Delivers its result through the response field rather than a return value.
     */
    private void fetch(String url) throws Exception {
        int chr;
        HttpConnection c = null;
        InputStream is = null;
        int length;
        try {
            if (game.cancelled) {
                return;
            }
            c = (HttpConnection) Connector.open(url);
            if (game.cancelled) {
                return;
            }
            is = c.openInputStream();
            c.getType();
            // With a known length the buffer is read until full, as the body may come in pieces.
            // Otherwise the stream is read to the end but only 100 chars are kept.
            length = (int) c.getLength();
            if (length > 0) {
                byte[] data = new byte[length];
                int got = 0, read;
                while (got < length && (read = is.read(data, got, length - got)) != -1) {
                    got += read;
                }
                // The bytes are decoded with the platform default charset.
                response = new StringBuffer(new String(data));
            } else {
                response = new StringBuffer();
                if (game.cancelled) {
                    return;
                }
                // only the first 100 characters are kept
                while ((chr = is.read()) != -1) {
                    if (response.length() < 100) {
                        response.append((char) chr);
                    }
                }
            }
        } finally {
            // Runs on every exit, including the early cancel returns after the connection has been
            // opened.
            if (is != null) {
                is.close();
            }
            if (c != null) {
                c.close();
            }
        }
    }

}
