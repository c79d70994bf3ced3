// STAND-IN, NOT THE REAL SERVER: a small working replacement of the game's online archive server
// (login /ri/grl.php, part upload /ri/pr_part.php, download /ri/gr.php), written from the client code
// (BattleCanvas doLogin/uploadArchive/fetchArchive, HttpLoader) for local runs and tests.
// It listens on 127.0.0.1 only and is reached through the JVM's http.proxyHost/http.proxyPort, so it
// sees absolute-form targets: http://www.gamehost.example/ri/... directly, or http://10.0.0.172:80/ri/...
// with the header X-Online-Host: www.gamehost.example (the gateway form). It never connects anywhere.
// Archives are kept in memory for the server's lifetime.
//
// Run:  java stubs/server/ArchiveServer.java PORT [ACCOUNTS_FILE]   (default stubs/server/accounts.txt)
// Use:  ArchiveServer s = ArchiveServer.start(0); s.getPort(); ... s.stop();
package server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class ArchiveServer implements HttpHandler {

    public static final String HOST = "www.gamehost.example";
    public static final String DEFAULT_ACCOUNTS = "stubs/server/accounts.txt";

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final int CHUNK = 1024;
    // describeArchive reads three '_'-terminated numbers: leaderId_year_month_
    private static final String TITLE = "[0-9]{1,4}_[0-9]{1,4}_[0-9]{1,4}_";

    /** A part upload in progress: the req number and title of its part 0 and the bytes so far. */
    private static final class Upload {
        String req, title;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
    }

    private final HttpServer http;
    private final Hashtable<String, String> accounts = new Hashtable<String, String>();
    // keyed by user + "\n" + archive index
    private final Hashtable<String, byte[]> archives = new Hashtable<String, byte[]>();
    private final Hashtable<String, String> titles = new Hashtable<String, String>();
    private final Hashtable<String, Upload> uploads = new Hashtable<String, Upload>();

    /** Reads the accounts (`user,password` per line, # comments) and starts serving on 127.0.0.1:port (0 = any free port). */
    public ArchiveServer(int port, String accountsFile) throws IOException {
        List<String> lines = Files.readAllLines(new File(accountsFile).toPath(), UTF8);
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            int comma = line.indexOf(',');
            if (line.startsWith("#") || comma < 0) {
                continue;
            }
            accounts.put(line.substring(0, comma), line.substring(comma + 1));
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this);
        http.start();
    }

    public static ArchiveServer start(int port) throws IOException {
        return new ArchiveServer(port, DEFAULT_ACCOUNTS);
    }

    public static ArchiveServer start(int port, String accountsFile) throws IOException {
        return new ArchiveServer(port, accountsFile);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java stubs/server/ArchiveServer.java PORT [ACCOUNTS_FILE]");
            System.exit(2);
        }
        ArchiveServer server = new ArchiveServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : DEFAULT_ACCOUNTS);
        System.out.println("archive server stand-in on 127.0.0.1:" + server.getPort() + " (" + server.accounts.size() + " accounts)");
    }

    public synchronized void handle(HttpExchange ex) throws IOException {
        byte[] body = readAll(ex.getRequestBody());
        boolean post = "POST".equals(ex.getRequestMethod());
        URI uri = ex.getRequestURI();
        String path = uri.getPath();
        byte[] reply = null;
        if (HOST.equals(targetHost(ex))) {
            if ("/ri/grl.php".equals(path)) {
                reply = login(post, new String(body, UTF8)).getBytes(UTF8);
            } else if ("/ri/pr_part.php".equals(path)) {
                reply = upload(post, uri.getRawQuery(), body).getBytes(UTF8);
            } else if ("/ri/gr.php".equals(path)) {
                reply = fetch(post, new String(body, UTF8));
            }
        }
        if (reply == null) {
            ex.sendResponseHeaders(404, -1);
        } else {
            ex.getResponseHeaders().set("Content-Type", reply.length >= CHUNK ? "application/octet-stream" : "text/plain; charset=utf-8");
            ex.sendResponseHeaders(200, reply.length);
            OutputStream out = ex.getResponseBody();
            out.write(reply);
            out.close();
        }
        ex.close();
    }

    /** The host the request is for: X-Online-Host (gateway form), else the absolute target's host, else Host. */
    private static String targetHost(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("X-Online-Host");
        if (host == null) {
            host = ex.getRequestURI().getHost();
        }
        if (host == null) {
            host = ex.getRequestHeaders().getFirst("Host");
        }
        if (host != null && host.indexOf(':') >= 0) {
            host = host.substring(0, host.indexOf(':'));
        }
        return host;
    }

    // body user,password,platform -> 0 wrong user/password, 1 not a POST, 2 malformed body,
    // 3,<slot0>,<slot1>,<slot2> with each slot 0 (none) or the stored title. parseArchiveInfo
    // needs the comma after slot 0.
    private String login(boolean post, String body) {
        String[] f = body.split(",", 3);
        if (!post) {
            return "1";
        }
        if (f.length < 3) {
            return "2";
        }
        if (!known(f[0], f[1])) {
            return "0";
        }
        StringBuffer sb = new StringBuffer("3");
        for (int i = 0; i < 3; i++) {
            String title = titles.get(f[0] + "\n" + i);
            sb.append(',').append(title == null ? "0" : title);
        }
        return sb.toString();
    }

    // query req,part,un,pd,index,ua,title (values percent-encoded); body one chunk -> succ, 0 wrong user/password, 1 illegal.
    // Part 0 starts an upload with exactly 1024 bytes and, as a one-part upload sends nothing more, is
    // stored at once; part 1 (1024 bytes) and part 2 (1..1024 bytes) must follow a part 0 of the same
    // req and title; part 2 stores the whole archive.
    private String upload(boolean post, String rawQuery, byte[] body) throws IOException {
        Hashtable<String, String> q = new Hashtable<String, String>();
        String[] pairs = rawQuery == null ? new String[0] : rawQuery.split("&");
        for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            if (eq > 0) {
                q.put(pairs[i].substring(0, eq), URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8"));
            }
        }
        String user = q.get("un"), req = q.get("req"), part = q.get("part"), title = q.get("title");
        if (!post || user == null || q.get("pd") == null) {
            return "1";
        }
        if (!known(user, q.get("pd"))) {
            return "0";
        }
        int index = index(q.get("index"));
        if (req == null || index < 0 || title == null || !title.matches(TITLE)) {
            return "1";
        }
        String key = user + "\n" + index;
        Upload up = uploads.get(key);
        if ("0".equals(part)) {
            if (body.length != CHUNK) {
                return "1";
            }
            up = new Upload();
            up.req = req;
            up.title = title;
            up.data.write(body);
            uploads.put(key, up);
            archives.put(key, body);
            titles.put(key, title);
        } else if ("1".equals(part) || "2".equals(part)) {
            if (up == null || !up.req.equals(req) || !up.title.equals(title)
                    || body.length == 0 || body.length > CHUNK || ("1".equals(part) && body.length != CHUNK)) {
                return "1";
            }
            up.data.write(body);
            if ("2".equals(part)) {
                uploads.remove(key);
                archives.put(key, up.data.toByteArray());
                titles.put(key, title);
            }
        } else {
            return "1";
        }
        return "succ";
    }

    // body user,password,archiveIndex,platform -> the archive bytes, 0 wrong user/password,
    // 1 not a POST, 2 malformed body or index not 0..2, 3 no archive stored at that index.
    private byte[] fetch(boolean post, String body) {
        String[] f = body.split(",", 4);
        String code;
        if (!post) {
            code = "1";
        } else if (f.length < 4) {
            code = "2";
        } else if (!known(f[0], f[1])) {
            code = "0";
        } else if (index(f[2]) < 0) {
            code = "2";
        } else {
            byte[] archive = archives.get(f[0] + "\n" + index(f[2]));
            if (archive != null) {
                return archive;
            }
            code = "3";
        }
        return code.getBytes(UTF8);
    }

    private boolean known(String user, String password) {
        return password.equals(accounts.get(user));
    }

    /** The archive index 0..2 (the client's three archive names), or -1. */
    private static int index(String s) {
        return s != null && s.length() == 1 ? "012".indexOf(s) : -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
