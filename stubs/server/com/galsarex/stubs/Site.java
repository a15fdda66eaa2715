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
import java.util.LinkedHashMap;
import java.util.Map;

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
    /** Lifetime of new tokens; a test may shorten it. */
    public static int tokenSeconds = 3600;
    private static final SecureRandom random = new SecureRandom();

    static synchronized void reset() throws Exception {
        accounts.clear();
        sessions.clear();
        refreshes.clear();
        tries.clear();
        tokenSeconds = 3600;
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
