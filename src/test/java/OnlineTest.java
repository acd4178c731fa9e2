/*
 * Exercises the game's online features against a local MarketServer, which the game reaches
 * through the JVM's HTTP proxy settings. It covers registering a nick, uploading the score for a
 * ranking, sending a score to a friend, an unreachable server, a reply that arrives in pieces and
 * a cancel while waiting. The last two tests call MarketClient directly to check how ranking
 * replies and incoming score packets are parsed. One server and one WaveGame serve the whole
 * class, and each test that navigates returns to the main menu for the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class OnlineTest {

    /**
     * Started once on a free port (0) and stopped after the last test.
     */
    static MarketServer server;
    static WaveGame game;

    @BeforeClass
    public static void startServerAndGame() throws Exception {
        server = MarketServer.start(0);
        // Pointing the proxy at the local server routes the game's HTTP requests there; tests that
        // change the port restore it in a finally block.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.getPort()));
        game = GameHarness.startToMenu();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** From the main menu through the high score screen to the online menu. */
    static void onlineMenu() throws Exception {
        // When the game already shows the main menu, startToMenu returns at once. Item 2 then
        // opens the high-score screen (5), and SOFT2 opens the online menu (10).
        GameHarness.startToMenu();
        GameHarness.chooseFor(2, 5);
        GameHarness.pressFor("SOFT2", 10);
    }

    /** From the online menu through the high score screen back to the main menu. */
    static void leaveOnlineMenu() throws Exception {
        GameHarness.pressFor("SOFT1", 5);
        GameHarness.pressFor("END", 0);
    }

    static String shown(Form form) {
        // Each result form shows its message in the StringItem at index 0.
        return ((StringItem) form.get(0)).getText();
    }

    /** Waits for the result's title, its Back command and the state that the form sets last. */
    static Form waitForResult(final String title, final int state) throws Exception {
        // The emulator's getCommands is reached by reflection so the test can see whether the Back
        // command, game.commands[0], has been added yet.
        final java.lang.reflect.Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        GameHarness.waitFor(title, new GameHarness.Condition() {
            public boolean met() throws Exception {
                // Testing title, command and state in one condition keeps the test from reading
                // the message before the form has finished changing.
                return GameHarness.current() instanceof ProgressForm
                        && title.equals(((Form) GameHarness.current()).getTitle())
                        && ((java.util.Vector) commands.invoke(GameHarness.current()))
                                .contains(game.commands[0])
                        && WaveGame.screenState == state;
            }
        });
        return (Form) GameHarness.current();
    }

    static void register(String nick) throws Exception {
        onlineMenu();
        // With no alias set, item 0 shows a TextBox for the nick in state 19, and SOFT2 sends it.
        TextBox box = (TextBox) GameHarness.chooseFor(0, 19);
        box.setString(nick);
        GameHarness.press("SOFT2");
    }

    @Test
    public void registerAndUploadTheScoreToSeeTheRanking() throws Exception {
        // Clearing the alias makes item 0 ask for a nick instead of uploading straight away.
        game.alias = null;
        game.updateHighScore(-1);
        game.updateHighScore(340);
        register("Rider");
        // On success the state stays 19, but a ProgressForm titled Nickname shows Registered. The
        // alias is kept both in memory and in record 1 of the alias store.
        Form registered = waitForResult("Nickname", 19);
        assertEquals("Registered", shown(registered));
        assertEquals("Rider", game.alias);
        RecordStore store = RecordStore.openRecordStore("alias", false);
        assertEquals("Rider", game.decodeAlias(store.getRecord(1)));
        store.closeRecordStore();

        // SOFT2 on the result form uploads the score, and the ranking (state 22) must list the
        // nick with the 340 set above.
        GameHarness.press("SOFT2");
        String ranking = shown(waitForResult("Ranking", 22));
        assertTrue(ranking, ranking.indexOf("Nick Rider\nScore: 340") >= 0);
        GameHarness.pressFor("SOFT1", 10);
        leaveOnlineMenu();
    }

    @Test
    public void aNickThatAnotherPhoneHoldsIsAnsweredWithAFreeOne() throws Exception {
        game.alias = null;
        // The server is told that another phone id already holds Taken, so the game is expected to
        // offer Taken1 in the nickname box.
        server.register("350000000000999", "Taken");
        register("Taken");
        GameHarness.waitFor("the proposed nick", new GameHarness.Condition() {
            public boolean met() {
                return GameHarness.current() instanceof TextBox && WaveGame.screenState == 19
                        && "Taken1".equals(((TextBox) GameHarness.current()).getString());
            }
        });
        GameHarness.pressFor("SOFT1", 10);
        leaveOnlineMenu();
    }

    @Test
    public void registrationSaysSoWhenTheServerCannotBeReached() throws Exception {
        game.alias = null;
        String port = System.getProperty("http.proxyPort");
        // A port taken from a server that has just stopped is most likely unused, so the game's
        // connection there is refused.
        MarketServer stopped = MarketServer.start(0);
        stopped.stop();
        System.setProperty("http.proxyPort", Integer.toString(stopped.getPort()));
        try {
            register("Nobody");
            // The failure message shows first and the nickname box comes back after it, so the two
            // are awaited in that order.
            GameHarness.waitFor("the failure", new GameHarness.Condition() {
                public boolean met() {
                    return GameHarness.current() instanceof ProgressForm
                            && "Registration failed".equals(shown((Form) GameHarness.current()));
                }
            });
            GameHarness.waitFor("the nickname box again", new GameHarness.Condition() {
                public boolean met() {
                    return GameHarness.current() instanceof TextBox;
                }
            });
        } finally {
            // Restoring the port keeps later tests on the shared server even when this one fails.
            System.setProperty("http.proxyPort", port);
        }
        GameHarness.pressFor("SOFT1", 10);
        leaveOnlineMenu();
    }

    @Test
    public void aScoreSentToAFriendComesBackAsAMessageBeforeTheMenu() throws Exception {
        game.updateHighScore(-1);
        game.updateHighScore(77);
        onlineMenu();
        // Item 1 opens a form (state 21) whose field at index 1 takes the friend's name. SOFT2
        // then asks for the phone number in a TextBox (state 18).
        Form name = (Form) GameHarness.chooseFor(1, 21);
        ((TextField) name.get(1)).setString("Ann");
        TextBox phone = (TextBox) GameHarness.pressFor("SOFT2", 18);
        phone.setString("0123456");
        GameHarness.press("SOFT2");
        GameHarness.waitFor("message sent", new GameHarness.Condition() {
            public boolean met() {
                return GameHarness.current() instanceof ProgressForm
                        && "Message sent".equals(shown((Form) GameHarness.current()));
            }
        });
        // Once the message is sent, the online menu returns with state 10.
        GameHarness.waitForCurrent(OptionMenu.class);
        assertEquals(10, WaveGame.screenState);
        GameHarness.pressFor("SOFT1", 5);
        // Leaving the high-score screen with END first shows the received message (state 17)
        // rather than the menu. Its text joins the score 77 and the name Ann.
        Form message = (Form) GameHarness.pressFor("END", 17);
        assertEquals("Score: 77\nAnn", ((StringItem) message.get(0)).getText());
        // SOFT2 on the message form goes on to the main menu.
        GameHarness.pressFor("SOFT2", 0);
    }

    @Test
    public void aReplyThatComesInPiecesIsReadWhole() throws Exception {
        // A one-off loopback server answers every path with the registration reply. It writes the
        // first 5 bytes, waits 300 ms, then writes the rest. A reader that stopped at the first
        // piece would see only part of the text.
        com.sun.net.httpserver.HttpServer pieces = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
        pieces.createContext("/", new com.sun.net.httpserver.HttpHandler() {
            public void handle(com.sun.net.httpserver.HttpExchange exchange) throws java.io.IOException {
                byte[] body = "registration successful".getBytes("ISO-8859-1");
                // With the length given in advance, the body goes out with a fixed Content-Length,
                // so the two writes arrive as one body split in time.
                exchange.sendResponseHeaders(200, body.length);
                java.io.OutputStream out = exchange.getResponseBody();
                out.write(body, 0, 5);
                out.flush();
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                }
                out.write(body, 5, body.length - 5);
                out.close();
            }
        });
        pieces.start();
        String port = System.getProperty("http.proxyPort");
        // The game connects through the proxy port, so swapping the port sends this registration
        // to the split reply.
        System.setProperty("http.proxyPort", Integer.toString(pieces.getAddress().getPort()));
        try {
            game.alias = null;
            register("Piece");
            assertEquals("Registered", shown(waitForResult("Nickname", 19)));
        } finally {
            System.setProperty("http.proxyPort", port);
            // stop(0) shuts the server down without waiting for open exchanges.
            pieces.stop(0);
        }
        GameHarness.pressFor("SOFT1", 10);
        leaveOnlineMenu();
    }

    @Test
    public void backWhileTheFormWaitsCancelsAndShowsTheOnlineMenu() throws Exception {
        // A socket that accepts but never answers keeps the upload waiting. The 20 second accept
        // timeout stops the test from hanging if the game never connects.
        java.net.ServerSocket silent = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        silent.setSoTimeout(20000);
        java.net.Socket waiting = null;
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", Integer.toString(silent.getLocalPort()));
        try {
            // With an alias set, item 0 uploads at once (state 22) instead of asking for a nick.
            game.alias = "Rider";
            onlineMenu();
            GameHarness.chooseFor(0, 22);
            // Accepting here confirms that the game has connected before Back is pressed.
            waiting = silent.accept();
            // Back while waiting returns to the online menu (10) and sets game.cancelled.
            GameHarness.pressFor("SOFT1", 10);
            assertTrue(game.cancelled);
            // another upload while the first still waits stays cancelled
            GameHarness.chooseFor(0, 22);
            assertTrue(game.cancelled);
            GameHarness.pressFor("SOFT1", 10);
            leaveOnlineMenu();
        } finally {
            System.setProperty("http.proxyPort", port);
            // Closing the accepted socket ends the pending request, so the cancelled step can
            // fail.
            if (waiting != null) {
                waiting.close();
            }
            silent.close();
        }
        // the cancelled step fails once the socket closes, and leaves the main menu shown
        Thread.sleep(2500);
        // The fixed wait is the only way to let that background step finish, since it gives no
        // signal of its own.
        assertEquals(0, WaveGame.screenState);
    }

    @Test
    public void buildMessageReadsBinaryAndHexRankingsAndRejectsOtherLengths() throws Exception {
        // MarketClient is used alone here, with no network, only to parse replies.
        MarketClient market = new MarketClient(game);
        // Byte 4 set to 7 yields id 7. The 84 bytes after the 5-byte head make three 28-byte
        // records, each a 24-byte nick and a 4-byte score. Ann goes in the second record, whose
        // score bytes 0,0,1,2 give 1*256+2 = 258.
        byte[] packet = new byte[89];
        packet[4] = 7;
        byte[] nick = market.toBytes("Ann");
        System.arraycopy(nick, 0, packet, 5 + 28, nick.length);
        packet[5 + 28 + 24 + 2] = 1;
        packet[5 + 28 + 24 + 3] = 2;
        String binary = market.buildMessage(null, packet);
        assertTrue(binary, binary.startsWith("Your id 7\n\nTop players\n\n"));
        assertTrue(binary, binary.indexOf("Nick Ann\nScore: 258") >= 0);
        assertEquals(3, binary.split("Nick").length - 1);

        // The hex form is a 10-digit head with id 0x0c = 12, then one record of a hex nick and an
        // 8-digit score 0x14 = 20. Even with one record, the message is expected to list four Nick
        // entries.
        String one = "00" + "0000000c" + MarketServer.toHex("Bob", 12) + "00000014";
        String padded = market.buildMessage(one, null);
        assertTrue(padded, padded.startsWith("Your id 12"));
        assertTrue(padded, padded.endsWith("Nick Bob\nScore: 20\n\n"));
        assertEquals(4, padded.split("Nick").length - 1);

        // A full hex reply has the same head and four records, with scores 0 to 3.
        StringBuffer full = new StringBuffer("000000000c");
        for (int i = 0; i < 4; i++) {
            full.append(MarketServer.toHex("P" + i, 12)).append("0000000").append(i);
        }
        assertTrue(market.buildMessage(full.toString(), null).indexOf("Nick P3\nScore: 3") >= 0);

        // Dropping one hex digit, or sending 88 bytes instead of 89, gives a length the parser
        // rejects, and it returns the empty string.
        assertEquals("", market.buildMessage(one.substring(1), null));
        assertEquals("", market.buildMessage(null, new byte[88]));
    }

    @Test
    public void nextDisplayableShowsScorePacketsAndDropsShortAndUnknownOnes() throws Exception {
        MarketClient market = new MarketClient(game);
        // Only this packet, marked 0x55, is expected to become a form. Its bytes 0,0,1,2 give the
        // score 258, and the 0x41 and 0x42 bytes give the text AB. The other packets are short,
        // start with another marker or are empty.
        market.receiveData(new byte[] {0x55, 0, 0, 1, 2, 4, 0, 0x41, 0, 0x42});
        market.receiveData(new byte[] {0x55, 0, 0, 1});
        market.receiveData(new byte[] {0x55, 0, 0, 1, 2, 9, 0, 0x41});
        market.receiveData(new byte[] {0x33, 1, 2, 3, 4, 5, 6});
        market.receiveData(new byte[0]);
        market.receiveData(new byte[] {0, 1, 2});
        Form score = (Form) market.nextDisplayable();
        assertEquals("Score: 258\nAB", ((StringItem) score.get(0)).getText());
        // Every later call returns null, and no packet is left queued.
        for (int i = 0; i < 5; i++) {
            assertEquals(null, market.nextDisplayable());
        }
        assertEquals(0, market.packets.size());
    }
}
