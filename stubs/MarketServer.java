/*
 * Stand-in for the game's market server (user.asp and hs.asp), on this machine's loopback. The game
 * reaches it through Java's HTTP proxy settings (http.proxyHost and http.proxyPort), so the URLs
 * in MarketClient stay as they are. Nicks and best scores are kept in memory while it runs.
 *
 * java MarketServer                 runs the server alone, on the port of -Dmarket.port (8631)
 * java MarketServer ARGS...         runs it (or uses the one already on that port), then
 *                                   MicroEmulator's org.microemu.app.Main with ARGS
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class MarketServer implements HttpHandler {

    /** nick to the IMEI that registered it */
    private Hashtable owners = new Hashtable();
    /** IMEI to the player's id */
    private Hashtable ids = new Hashtable();
    /** nick to its best score */
    private Hashtable scores = new Hashtable();

    private HttpServer server;

    public static MarketServer start(int port) throws IOException {
        MarketServer market = new MarketServer();
        market.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        market.server.createContext("/", market);
        market.server.start();
        return market;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(System.getProperty("market.port", "8631"));
        try {
            start(port);
            System.out.println("Market server stand-in on 127.0.0.1:" + port);
        } catch (BindException e) {
            if (args.length == 0) {
                throw e;
            }
            System.out.println("Market server stand-in: using the one already on port " + port);
        }
        if (args.length > 0) {
            org.microemu.app.Main.main(args);
        }
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Hashtable query = parseQuery(exchange.getRequestURI().getRawQuery());
        String answer;
        int code = 200;
        try {
            if (path.endsWith("/user.asp")) {
                answer = register((String) query.get("imei"), fromHex((String) query.get("nick")));
            } else if (path.endsWith("/hs.asp")) {
                answer = submit((String) query.get("imei"), fromHex((String) query.get("nick")), (String) query.get("hs"));
            } else {
                code = 404;
                answer = "not found";
            }
        } catch (RuntimeException e) {
            code = 400;
            answer = "bad request";
        }
        System.out.println("Market server: " + path + " -> " + answer);
        byte[] body = answer.getBytes("ISO-8859-1");
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    synchronized String register(String imei, String nick) {
        String owner = (String) owners.get(nick);
        if (owner == null || owner.equals(imei)) {
            owners.put(nick, imei);
            playerId(imei);
            return "registration successful";
        }
        String base = nick.length() > 10 ? nick.substring(0, 10) : nick;
        String free = base;
        for (int i = 1; owners.get(free) != null; i++) {
            free = base + i;
        }
        return "alternative nick:" + toHex(free, free.length());
    }

    synchronized String submit(String imei, String nick, String hs) {
        int masked = (int) Long.parseLong(hs, 16);
        int score = masked ^ 0xB9025139;
        Integer best = (Integer) scores.get(nick);
        if (best == null || best.intValue() < score) {
            scores.put(nick, new Integer(score));
        }
        // the ranking: 2 characters, the player's id, then up to four nicks with their scores
        Vector ranking = new Vector();
        for (Enumeration e = scores.keys(); e.hasMoreElements();) {
            String n = (String) e.nextElement();
            int s = ((Integer) scores.get(n)).intValue();
            int at = 0;
            while (at < ranking.size() && ((Integer) scores.get(ranking.elementAt(at))).intValue() >= s) {
                at++;
            }
            ranking.insertElementAt(n, at);
        }
        StringBuffer answer = new StringBuffer("00").append(hex8(playerId(imei)));
        for (int i = 0; i < ranking.size() && i < 4; i++) {
            String n = (String) ranking.elementAt(i);
            answer.append(toHex(n, 12)).append(hex8(((Integer) scores.get(n)).intValue()));
        }
        return answer.toString();
    }

    private int playerId(String imei) {
        Integer id = (Integer) ids.get(imei);
        if (id == null) {
            id = new Integer(ids.size() + 1);
            ids.put(imei, id);
        }
        return id.intValue();
    }

    private static Hashtable parseQuery(String query) {
        Hashtable table = new Hashtable();
        if (query != null) {
            String[] pairs = query.split("&");
            for (int i = 0; i < pairs.length; i++) {
                int eq = pairs[i].indexOf('=');
                if (eq > 0) {
                    table.put(pairs[i].substring(0, eq), pairs[i].substring(eq + 1));
                }
            }
        }
        return table;
    }

    /** Four hex digits a character, as MarketClient sends and reads nicks. */
    static String fromHex(String hex) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i + 4 <= hex.length(); i += 4) {
            text.append((char) Integer.parseInt(hex.substring(i, i + 4), 16));
        }
        return text.toString();
    }

    /** The text in four hex digits a character, padded with spaces to length characters. */
    static String toHex(String text, int length) {
        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < length; i++) {
            char c = i < text.length() ? text.charAt(i) : ' ';
            hex.append(Integer.toHexString(c | 0x10000).substring(1));
        }
        return hex.toString();
    }

    private static String hex8(int value) {
        return Long.toHexString((value & 0xFFFFFFFFL) | 0x100000000L).substring(1);
    }
}
