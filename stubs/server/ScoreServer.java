/*
 * Each exchange reads the whole request body and checks the leading tag. It skips the header
 * fields apart from the user and command, writes the fixed response header, then lets the
 * synchronized answer method parse the command's own fields and write the reply. Any IOException,
 * including a wrong tag or a body that ends too early, discards what was written and replies 400
 * with no body. Unknown commands get status -1.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the sphere-chain game's score server (not the real service): a small HTTP server
 * from the JDK that answers the commands game2.Level and game2.RequestQueue post to
 * UNITYENTRYPOINT (getHighScore, addHighScore, REGISTERUSER, LookupUserProp "nickname", RATEGAME,
 * M7RecommendGame) in the layouts they read, keeping nicknames, scores and ratings in memory.
 * Start: java -cp target/classes server.ScoreServer [port] [recommended game names...]
 */
public class ScoreServer implements HttpHandler {

    private HttpServer http;
    private Hashtable nicknames = new Hashtable();   // user id -> nickname
    private Hashtable passwords = new Hashtable();   // nickname -> password
    private Vector scores = new Vector();            // Object[] {category, nickname, score, message}
    private Vector ratings = new Vector();           // Integer
    private String[] catalog;

    public ScoreServer(int port, String[] catalog) throws IOException {
        this.catalog = catalog;
        http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/", this);
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized int getRatingCount() {
        return ratings.size();
    }

    public void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        int code = 200;
        try {
            ByteArrayOutputStream request = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            for (int n; (n = exchange.getRequestBody().read(chunk)) > 0;) {
                request.write(chunk, 0, n);
            }
            DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(request.toByteArray()));
            // Request header written by Level.openRequest: tag, user, device, game, language, 0, type.
            if (in.readInt() != 90001) {
                throw new IOException("not a game request");
            }
            String user = in.readUTF();
            in.readInt();
            in.readInt();
            in.readUTF();
            in.readInt();
            in.readInt();
            String command = in.readUTF();
            // Response header skipped by Level.readResponse: long, int, UTF, int.
            out.writeLong(System.currentTimeMillis());
            out.writeInt(0);
            out.writeUTF("");
            out.writeInt(0);
            answer(command, user, in, out);
        } catch (IOException e) {
            code = 400;
            buffer.reset();
        }
        byte[] body = buffer.toByteArray();
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream os = exchange.getResponseBody();
        os.write(body);
        os.close();
    }

    private synchronized void answer(String command, String user, DataInputStream in, DataOutputStream out) throws IOException {
        String nickname = (String) nicknames.get(user);
        if ("LookupUserProp".equals(command)) {
            String property = in.readUTF();
            boolean known = "nickname".equals(property) && nickname != null;
            // -40: the user has no such property yet (Game.setSize sends the player to registration).
            out.writeInt(known ? 1 : -40);
            out.writeUTF(known ? nickname : "");
        } else if ("REGISTERUSER".equals(command)) {
            String name = in.readUTF();
            String password = in.available() > 0 ? in.readUTF() : null;
            String owner = null;
            for (java.util.Enumeration e = nicknames.keys(); e.hasMoreElements();) {
                Object key = e.nextElement();
                if (name.equals(nicknames.get(key))) {
                    owner = (String) key;
                }
            }
            if (name.length() == 0 || owner != null && !owner.equals(user)) {
                // The nickname belongs to someone else.
                out.writeInt(0);
                out.writeUTF("");
            } else {
                if (password == null || password.length() == 0) {
                    password = Integer.toString(1000 + (name.hashCode() & 0x7fffffff) % 9000);
                }
                nicknames.put(user, name);
                passwords.put(name, password);
                out.writeInt(1);
                out.writeUTF(password);
            }
        } else if ("addHighScore".equals(command)) {
            int score = in.readInt();
            String category = in.readUTF();
            String message = in.readUTF();
            String name = nickname != null ? nickname : user;
            scores.addElement(new Object[] { category, name, new Integer(score), message });
            out.writeInt(rankOf(category, name, score));
            out.writeUTF(name);
        } else if ("getHighScore".equals(command)) {
            in.readInt();
            int count = in.readInt();
            String category = in.readUTF();
            Vector table = table(category);
            int own = -1;
            for (int i = 0; i < table.size(); i++) {
                if (((Object[]) table.elementAt(i))[1].equals(nickname)) {
                    own = i + 1;
                    break;
                }
            }
            int shown = Math.min(count, table.size());
            // Status, then the table as LevelActor.readHeader reads it: title, total, own rank,
            // 0, entry count, and per entry rank, name, score, message.
            out.writeInt(1);
            out.writeUTF(category);
            out.writeInt(table.size());
            out.writeInt(own);
            out.writeInt(0);
            out.writeInt(shown);
            for (int i = 0; i < shown; i++) {
                Object[] entry = (Object[]) table.elementAt(i);
                out.writeInt(i + 1);
                out.writeUTF((String) entry[1]);
                out.writeInt(((Integer) entry[2]).intValue());
                out.writeUTF((String) entry[3]);
            }
        } else if ("RATEGAME".equals(command)) {
            int rating = in.readInt();
            // The rating form offers 1 to 10 (five of them in one operator mode).
            boolean valid = rating >= 1 && rating <= 10;
            if (valid) {
                ratings.addElement(new Integer(rating));
            }
            out.writeInt(valid ? ratings.size() : 0);
        } else if ("M7RecommendGame".equals(command)) {
            out.writeInt(catalog.length > 0 ? 1 : 0);
            out.writeInt(catalog.length);
            for (int i = 0; i < catalog.length; i++) {
                out.writeUTF(catalog[i]);
            }
        } else {
            out.writeInt(-1);
        }
    }

    /** The scores of a category, highest first; each name keeps its best score. */
    private Vector table(String category) {
        Vector table = new Vector();
        for (int i = 0; i < scores.size(); i++) {
            Object[] entry = (Object[]) scores.elementAt(i);
            if (!entry[0].equals(category)) {
                continue;
            }
            int at = 0;
            boolean better = true;
            for (int j = 0; j < table.size(); j++) {
                Object[] other = (Object[]) table.elementAt(j);
                if (other[1].equals(entry[1])) {
                    better = ((Integer) entry[2]).intValue() > ((Integer) other[2]).intValue();
                    if (better) {
                        table.removeElementAt(j);
                    }
                    break;
                }
            }
            if (!better) {
                continue;
            }
            while (at < table.size() && ((Integer) ((Object[]) table.elementAt(at))[2]).intValue() >= ((Integer) entry[2]).intValue()) {
                at++;
            }
            table.insertElementAt(entry, at);
        }
        return table;
    }

    private int rankOf(String category, String name, int score) {
        Vector table = table(category);
        for (int i = 0; i < table.size(); i++) {
            Object[] entry = (Object[]) table.elementAt(i);
            if (entry[1].equals(name)) {
                return i + 1;
            }
        }
        return 0;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
        String[] catalog = new String[Math.max(args.length - 1, 0)];
        System.arraycopy(args, Math.min(1, args.length), catalog, 0, catalog.length);
        ScoreServer server = new ScoreServer(port, catalog);
        System.out.println("score server on port " + server.getPort());
    }
}
