/*
 * Stand-in for Branch's link service (not to be had), which the Branch SDK calls when the app
 * starts a session and when EditContactActivity makes an invitation link: a JDK HTTPS server on
 * 127.0.0.1 that keeps links in memory. The SDK takes only an https address for its API, so the
 * server makes itself a certificate for 127.0.0.1 with the JDK's keytool when it starts.
 *
 * How the app reaches it (settings only): Branch.setAPIUrl(url), and Branch.setCDNBaseUrl(url) for
 * the SDK's list of links to skip, with the address start() gives,
 * and a client trusts the certificate through sslContext() (for HttpsURLConnection, its
 * setDefaultSSLSocketFactory).
 *
 *   POST /v1/url              JSON with "data" (the link's metadata) -> {"url": <address>l/<code>};
 *                             the data is kept under the code
 *   POST /v1/install, /v1/open -> session_id, randomized_bundle_token, randomized_device_token,
 *                             link, data. When a value of the request names one of this server's
 *                             links (the app was opened from it), data is that link's data with
 *                             "+clicked_branch_link": true; else {"+clicked_branch_link": false}
 *   any other request (v1/close, the events, GET sdk/uriskiplist_v<n>.json) -> {}
 */
package com.dorsavik.android.orbit.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class BranchServer {

    private static HttpsServer server;
    private static SSLContext sslContext;
    private static String address;
    // code -> the link's data
    private static final Map<String, Map<String, Object>> links = new HashMap<>();
    private static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws Exception {
        System.out.println("BranchServer on " + start());
    }

    /** Starts on a free loopback port with no links and returns its address, ending in "/". */
    public static String start() throws Exception {
        stop();
        synchronized (BranchServer.class) {
            links.clear();
            if (sslContext == null) {
                sslContext = makeSslContext();
            }
            server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
            server.createContext("/", BranchServer::handle);
            server.start();
            address = "https://127.0.0.1:" + server.getAddress().getPort() + "/";
            return address;
        }
    }

    /** Trusts this server's certificate, and no other. */
    public static SSLContext sslContext() {
        return sslContext;
    }

    // The lock is let go before stopping: HttpsServer.stop waits for a request in flight, whose
    // handler takes the same lock.
    public static void stop() {
        HttpsServer running;
        synchronized (BranchServer.class) {
            running = server;
            server = null;
        }
        if (running != null) {
            running.stop(0);
        }
    }

    // A key pair for 127.0.0.1 in a keystore that serves both sides: the server's key, the
    // client's one trusted certificate.
    private static SSLContext makeSslContext() throws Exception {
        File file = File.createTempFile("branch-server", ".p12");
        file.delete();
        file.deleteOnExit();
        char[] password = Long.toHexString(random.nextLong()).toCharArray();
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", new String(password))
                .redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IOException("keytool: " + output);
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(store, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        trust.init(store);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), random);
        return context;
    }

    private static void handle(HttpExchange ex) throws IOException {
        int code = 200;
        Object reply;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            Map<String, Object> p = body.startsWith("{")
                    ? (Map<String, Object>) ApiServer.parse(body, new int[]{0}) : new HashMap<>();
            synchronized (BranchServer.class) {
                reply = route(ex.getRequestURI().getPath(), p);
            }
        } catch (RuntimeException e) {
            code = 400;
            reply = Map.of("error", Map.of("message", "Bad request: " + e));
        }
        byte[] out = ApiServer.json(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static Object route(String path, Map<String, Object> p) {
        if (path.equals("/v1/url")) {
            Object data = p.get("data");
            if (data instanceof String) {
                data = ApiServer.parse((String) data, new int[]{0});
            }
            String code = Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
            links.put(code, data instanceof Map ? (Map<String, Object>) data : new LinkedHashMap<>());
            return Map.of("url", address + "l/" + code);
        }
        if (path.equals("/v1/install") || path.equals("/v1/open")) {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("+clicked_branch_link", false);
            for (Object value : p.values()) {
                String s = String.valueOf(value);
                Map<String, Object> link = s.startsWith(address + "l/") ? links.get(s.substring(address.length() + 2)) : null;
                if (link != null) {
                    data.putAll(link);
                    data.put("+clicked_branch_link", true);
                    data.put("~referring_link", s);
                }
            }
            Map<String, Object> session = new LinkedHashMap<>();
            session.put("session_id", token());
            session.put("randomized_bundle_token", token());
            session.put("randomized_device_token", token());
            session.put("link", address + "l/?id=" + session.get("randomized_bundle_token"));
            session.put("data", ApiServer.json(data));
            return session;
        }
        return new HashMap<>();
    }

    private static String token() {
        return Long.toString(random.nextLong() & Long.MAX_VALUE);
    }
}
