// Stand-in for the app's remote servers: ip-api.com (HTTP :80) and the four new_subscription.php notice endpoints
// (HTTPS :443), on 127.0.0.1; JDK only. Host names reach them via -Djdk.net.hosts.file=stubs/hosts.
package com.lanrotix.quickreads.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubServers {
    /** One form POST received by the notice server. */
    public static final class Notice {
        public final String host, path;
        public final Map<String, String> fields;
        Notice(String host, String path, Map<String, String> fields) {
            this.host = host; this.path = path; this.fields = Collections.unmodifiableMap(fields);
        }
        @Override public String toString() { return "notice to " + host + path + " " + fields; }
    }

    private static final List<Notice> notices = new ArrayList<>();
    private static JSONObject table;
    private static HttpServer http, https;

    private StubServers() {}

    /** Starts both servers once (later calls do nothing); reads stubs/locations.json and target/stub-tls/keystore.p12. */
    public static synchronized void start(File projectDir) {
        if (http != null) return;
        try {
            table = new JSONObject(new String(Files.readAllBytes(
                    new File(projectDir, "stubs/locations.json").toPath()), StandardCharsets.UTF_8));
            char[] pw = "changeit".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(new File(projectDir, "target/stub-tls/keystore.p12"))) { ks.load(in, pw); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(tls));
            HttpServer h;
            try { h = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0); } catch (IOException e) { s.stop(0); throw e; }
            h.createContext("/", StubServers::location);
            s.createContext("/", StubServers::notice);
            for (HttpServer x : new HttpServer[] {h, s}) {
                x.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; }));
                x.start();
            }
            http = h; https = s;
        } catch (Exception e) {
            throw new IllegalStateException("stub servers not started (ports 80/443 taken? keystore made by stubs/make-tls.sh?)", e);
        }
    }

    /** Stops both servers; a later start() starts them again. */
    public static synchronized void stop() {
        if (http == null) return;
        http.stop(0); https.stop(0); http = https = null;
    }

    /** Notices received so far, oldest first. */
    public static List<Notice> notices() { synchronized (notices) { return new ArrayList<>(notices); } }

    public static void clearNotices() { synchronized (notices) { notices.clear(); } }

    // GET /json/: the caller's address, answered ip-api style from the table
    private static void location(HttpExchange ex) throws IOException {
        // Any path or method gets this answer, always for the caller's own address; ip-api.com
        // also looks up an address named in the /json/ path.
        String q = ex.getRemoteAddress().getAddress().getHostAddress();
        JSONObject row = table.optJSONObject(q);
        try {
            JSONObject out = row != null ? new JSONObject(row.toString()).put("status", "success")
                    : new JSONObject().put("status", "fail").put("message", "no location for this address");
            reply(ex, 200, "application/json; charset=utf-8", out.put("query", q).toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    // POST .../new_subscription.php with an application/x-www-form-urlencoded body
    private static void notice(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (!path.endsWith("/new_subscription.php")) { reply(ex, 404, "text/plain", "not found"); return; }
        if (!"POST".equals(ex.getRequestMethod())) { reply(ex, 405, "text/plain", "method not allowed"); return; }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        try (InputStream in = ex.getRequestBody()) { for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n); }
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : body.toString("UTF-8").split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            fields.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        String host = ex.getRequestHeaders().getFirst("Host");
        Notice n = new Notice(host == null ? "" : host.replaceFirst(":\\d+$", ""), path, fields);
        synchronized (notices) { notices.add(n); }
        System.out.println("[stub-server] " + n);
        reply(ex, 200, "text/plain; charset=utf-8", "OK");
    }

    private static void reply(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(b); }
    }
}
