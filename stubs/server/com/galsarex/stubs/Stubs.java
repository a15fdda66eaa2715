/*
 * Stand-in for the app's web services (app.example, auth.example, toolkit.example, photo-relay.example,
 * toolkit-cloud.example, release-a.example, release-b.example) for tests on this machine. One HttpsServer
 * on 127.0.0.1:443 (key stubs/tls/stubs.p12; the JVM resolves the names through stubs/hosts) serves every
 * host, routing each request by method, Host header, path and, for JSON bodies, the body's "action".
 * Each area of the site is its own class whose install() registers its routes; start() installs them.
 * Handlers run one at a time under the Site.class lock, so they read and change Site's state freely;
 * their answers are written after the lock is left, so a client that stops reading holds up no one.
 * Paths are relative to the project root, where Maven runs the tests.
 */
package com.galsarex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Stubs {
    /** One handler answers one route; it must call one of Req's reply methods. */
    public interface Handler { void serve(Req r) throws Exception; }

    /**
     * "METHOD host path" or "METHOD host path action" -> handlers, tried in the order they were
     * registered: a handler that does not reply leaves the request to the next one.
     */
    private static final Map<String, List<Handler>> routes = new HashMap<>();
    private static boolean started;

    /** Registers a handler for a method, host and path (no query); a path ending in /* serves every file of that folder. */
    public static void route(String method, String host, String path, Handler h) {
        routes.computeIfAbsent(method + " " + host + " " + path, k -> new ArrayList<>()).add(h);
    }

    /** Registers a handler for a JSON body whose "action" is the given name; it wins over a plain route. */
    public static void action(String method, String host, String path, String action, Handler h) {
        routes.computeIfAbsent(method + " " + host + " " + path + " " + action, k -> new ArrayList<>()).add(h);
    }

    /** Binds 127.0.0.1:443 once per JVM, loads the seed state and installs every area. */
    public static synchronized void start() throws Exception {
        if (started) return;
        Site.reset();
        // Each area registers its routes here, one line per area.
        Account.install();
        Inbox.install();
        Release.install();
        Friends.install();
        FriendMedia.install();
        Avatar.install();
        Wallet.install();
        Chat.install();
        Social.install();
        PhotoRelay.install();
        SealedRelay.install();
        GameRank.install();
        Cloud.install();
        char[] pass = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/tls/stubs.p12")) { keys.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(kmf.getKeyManagers(), null, null);
        // The JDK's TLS tables load on first use and fail under Conscrypt, which Robolectric puts
        // first among the JVM's providers: load them now with Conscrypt set aside.
        List<Provider> moved = new ArrayList<>();
        for (Provider p : Security.getProviders()) {
            if (p.getClass().getName().startsWith("org.conscrypt.")) { moved.add(p); Security.removeProvider(p.getName()); }
        }
        tls.createSSLEngine();
        for (int i = 0; i < moved.size(); i++) Security.insertProviderAt(moved.get(i), i + 1);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread t = new Thread(task, "stubs");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", Stubs::serve);
        server.start();
        started = true;
    }

    /** Puts the site back to its seed state (tests call it before they sign in). */
    public static synchronized void reset() throws Exception { Site.reset(); }

    /** Runs the stand-in as its own process until it is killed. */
    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stubs: listening on 127.0.0.1:443");
        Thread.currentThread().join();
    }

    private static void serve(HttpExchange x) {
        try {
            Req r = new Req(x);
            String key = r.method + " " + r.host + " " + r.path;
            List<Handler> handlers = new ArrayList<>(routes.getOrDefault(key + " " + r.action(), List.of()));
            handlers.addAll(routes.getOrDefault(key, List.of()));
            handlers.addAll(routes.getOrDefault(r.method + " " + r.host + " " + r.path.substring(0, r.path.lastIndexOf('/') + 1) + "*", List.of()));
            synchronized (Site.class) {
                for (Handler h : handlers) if (!r.replied) h.serve(r);
                if (!r.replied) r.reply(404, null);
            }
            r.send();
        } catch (Exception e) {
            e.printStackTrace();
            try { x.sendResponseHeaders(500, -1); } catch (Exception ignored) { }
        } finally {
            x.close();
        }
    }
}
