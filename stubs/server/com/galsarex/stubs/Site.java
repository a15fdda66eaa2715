/*
 * The stand-in site's state, shared by every area: accounts keyed by handle, sessions keyed by
 * their opaque token, refresh tokens and failed sign-in counts. reset() reloads the seed accounts
 * from stubs/server/accounts.json and forgets everything else. Every account starts with no coins;
 * only test code changes balanceQuanta, by writing the field.
 */
package com.galsarex.stubs;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Site {
    public static final class Account {
        public String handle, email, password, nickname;
        /** When the email was confirmed, or null while it is not. */
        public String emailConfirmedAt;
        /** 36,000,000,000,000 quanta make one coin. */
        public BigInteger balanceQuanta = BigInteger.ZERO;
        public byte[] avatar;
    }

    public static final class Session {
        public String handle;
        /** Expiry in epoch milliseconds. */
        public long until;
        /** The refresh token issued with this token, or "" for a cookie-only session. */
        public String refresh;
    }

    /** The names under which the app sends its session token, per host. */
    static final String[] COOKIES = {"__Host-bowen-cloud", "__Host-app-cloud", "__Host-toolkit-cloud"};

    public static final Map<String, Account> accounts = new LinkedHashMap<>();
    /** Access token -> session. */
    public static final Map<String, Session> sessions = new HashMap<>();
    /** Refresh token -> handle; each one works once. */
    public static final Map<String, String> refreshes = new HashMap<>();
    /** Sign-in key -> {failures, blocked until}. */
    static final Map<String, long[]> tries = new HashMap<>();
    /** One entry of a user's notices inbox (view=inbox): a message, a follow, a like or a mention. */
    public static final class Event {
        public String id, owner, type, actor, createdAt;
        public boolean unread = true;
    }

    /** Every area's inbox events, oldest first. */
    public static final List<Event> events = new ArrayList<>();
    /** The inbox's unread counts ("chat", "contacts", "moments"), each computed by its area from a handle. */
    static final Map<String, Function<String, Integer>> counts = new LinkedHashMap<>();
    /** Each area's own reset of its state, registered by its install(). */
    static final List<Runnable> resets = new ArrayList<>();
    /** Lifetime of new tokens; a test may shorten it. */
    public static int tokenSeconds = 3600;
    private static final SecureRandom random = new SecureRandom();

    static synchronized void reset() throws Exception {
        accounts.clear();
        sessions.clear();
        refreshes.clear();
        tries.clear();
        tokenSeconds = 3600;
        events.clear();
        for (Runnable r : resets) r.run();
        JSONArray seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/accounts.json")),
            StandardCharsets.UTF_8)).getJSONArray("accounts");
        for (int i = 0; i < seed.length(); i++) {
            JSONObject o = seed.getJSONObject(i);
            Account a = new Account();
            a.handle = o.getString("handle");
            a.email = o.isNull("email") ? null : o.getString("email");
            a.password = o.getString("password");
            a.nickname = o.getString("nickname");
            a.emailConfirmedAt = o.isNull("email_confirmed_at") ? null : o.getString("email_confirmed_at");
            accounts.put(a.handle, a);
        }
    }

    /** Adds an unread event to the owner's inbox; type is dm, follow, moment_like or mention. */
    static Event event(String owner, String type, String actor) {
        Event e = new Event();
        e.id = uuid(); e.owner = owner; e.type = type; e.actor = actor; e.createdAt = now();
        events.add(e);
        return e;
    }

    private static long lastMillis;
    private static final java.time.format.DateTimeFormatter STAMP = java.time.format.DateTimeFormatter
        .ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(java.time.ZoneOffset.UTC);

    /** The time now as ISO-8601 UTC with milliseconds, strictly later than the last one given. */
    static synchronized String now() {
        lastMillis = Math.max(lastMillis + 1, System.currentTimeMillis());
        return STAMP.format(java.time.Instant.ofEpochMilli(lastMillis));
    }

    static String uuid() { return java.util.UUID.randomUUID().toString(); }

    /** A random URL-safe token of 32 bytes. */
    static String token() {
        byte[] b = new byte[32];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    /** Starts a session for the handle, with a refresh token when asked; returns the access token. */
    static String open(String handle, boolean refreshable) {
        Session s = new Session();
        s.handle = handle;
        s.until = System.currentTimeMillis() + tokenSeconds * 1000L;
        s.refresh = refreshable ? token() : "";
        if (refreshable) refreshes.put(s.refresh, handle);
        String t = token();
        sessions.put(t, s);
        return t;
    }

    /** Ends the session of this access token and its refresh token. */
    static void close(String token) {
        Session s = token == null ? null : sessions.remove(token);
        if (s != null) refreshes.remove(s.refresh);
    }

    /** The token a request carries: its Bearer token, else one of the app's session cookies. */
    static String token(Req r) {
        String t = r.bearer();
        for (String name : COOKIES) if (t == null) t = r.cookie(name);
        return t;
    }

    /** The signed-in account of a request, or null when its token is unknown or expired. */
    public static Account user(Req r) {
        Session s = sessions.get(token(r));
        return s == null || s.until <= System.currentTimeMillis() ? null : accounts.get(s.handle);
    }
}
