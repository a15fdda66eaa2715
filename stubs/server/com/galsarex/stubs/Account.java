/*
 * Stand-in for sign-in on app.example and auth.example, the way Api uses them: account-config
 * publishes the auth host and its public key; auth's token endpoint runs the password grant (email)
 * and the refresh grant, each rotating the refresh token; account-login signs in by handle and sets
 * the session cookie; cloud-session exchanges a Bearer token (POST), reads the signed-in account
 * (PUT bowen_account) and ends the session (DELETE). Auth tokens and site sessions are one store,
 * so either kind works as the site cookie and either refresh token works at auth.
 */
package com.galsarex.stubs;

import java.math.BigInteger;
import java.util.Locale;

import org.json.JSONObject;

final class Account {
    static final String AUTH = "https://auth.example";
    /** The public key account-config hands out; auth calls must send it as "apikey". */
    static final String KEY = "stub-public-key";
    /** Five failed sign-ins for one name block it for five minutes. */
    static final int TRIES = 5;

    static void install() {
        Stubs.route("GET", "app.example", "/api/account-config", r -> r.reply(200, new JSONObject().put("host", AUTH).put("key", KEY)));
        Stubs.route("POST", "auth.example", "/auth/v1/token", Account::token);
        Stubs.route("POST", "app.example", "/api/account-login", Account::login);
        Stubs.route("POST", "app.example", "/api/cloud-session", r -> {
            if (r.bearer() == null || Site.user(r) == null) r.error(401, "登录已失效，请重新登录。");
            else r.reply(200, new JSONObject());
        });
        Stubs.action("PUT", "app.example", "/api/cloud-session", "bowen_account", r -> {
            Site.Account a = Site.user(r);
            if (a == null) { r.error(401, "登录已失效，请重新登录。"); return; }
            r.reply(200, new JSONObject().put("username", a.handle).put("nickname", a.nickname)
                .put("balance_cents", a.balanceQuanta.divide(new BigInteger("360000000000")).longValue())
                .put("balance_quanta", a.balanceQuanta.toString()));
        });
        Stubs.route("DELETE", "app.example", "/api/cloud-session", r -> {
            Site.close(Site.token(r));
            r.reply(204, null);
        });
    }

    private static void token(Req r) throws Exception {
        if (!KEY.equals(r.header("apikey"))) { r.reply(401, new JSONObject().put("message", "Invalid API key")); return; }
        String grant = r.query.get("grant_type");
        JSONObject in = r.json();
        if ("password".equals(grant)) {
            String email = in.optString("email").trim().toLowerCase(Locale.ROOT), name = "email:" + email;
            if (blocked(name)) { r.reply(429, new JSONObject().put("error", "over_request_rate_limit")); return; }
            Site.Account a = null;
            for (Site.Account x : Site.accounts.values()) if (email.equalsIgnoreCase(x.email)) a = x;
            if (a == null || !a.password.equals(in.optString("password"))) {
                failed(name);
                r.reply(400, new JSONObject().put("error", "invalid_grant").put("error_description", "Invalid login credentials"));
                return;
            }
            Site.tries.remove(name);
            grant(r, a);
        } else if ("refresh_token".equals(grant)) {
            String handle = Site.refreshes.remove(in.optString("refresh_token"));
            if (handle == null || !Site.accounts.containsKey(handle)) {
                r.reply(400, new JSONObject().put("error", "invalid_grant").put("error_description", "Invalid Refresh Token"));
                return;
            }
            grant(r, Site.accounts.get(handle));
        } else {
            r.reply(400, new JSONObject().put("error", "unsupported_grant_type"));
        }
    }

    private static void grant(Req r, Site.Account a) throws Exception {
        String t = Site.open(a.handle, true);
        r.reply(200, new JSONObject().put("access_token", t).put("expires_in", Site.tokenSeconds)
            .put("refresh_token", Site.sessions.get(t).refresh)
            .put("user", new JSONObject().put("email_confirmed_at", a.emailConfirmedAt == null ? JSONObject.NULL : a.emailConfirmedAt)));
    }

    /**
     * Handle sign-in: the native app (X-Bowen-Native-Session: 1) also gets a refresh token in a 200
     * body. Bad credentials answer 400, as auth does: the JDK client drops the body of a 401 to a POST.
     */
    private static void login(Req r) throws Exception {
        JSONObject in = r.json();
        String handle = in.optString("username"), password = in.optString("password"), name = "handle:" + handle;
        if (handle.isEmpty() || password.isEmpty()) { r.error(400, "请填写账号和密码。"); return; }
        if (blocked(name)) { r.error(429, "尝试次数过多，请稍后再试。"); return; }
        Site.Account a = Site.accounts.get(handle);
        if (a == null || !a.password.equals(password)) { failed(name); r.error(400, "账号或密码不正确。"); return; }
        Site.tries.remove(name);
        boolean app = "1".equals(r.header("X-Bowen-Native-Session"));
        String t = Site.open(a.handle, app);
        r.addHeader("Set-Cookie", Site.COOKIES[0] + "=" + t + "; Path=/; Max-Age=" + Site.tokenSeconds + "; Secure; HttpOnly; SameSite=Lax");
        if (app) r.reply(200, new JSONObject().put("refresh_token", Site.sessions.get(t).refresh));
        else r.reply(204, null);
    }

    private static boolean blocked(String name) {
        long[] t = Site.tries.get(name);
        return t != null && t[1] > System.currentTimeMillis();
    }

    private static void failed(String name) {
        long[] t = Site.tries.computeIfAbsent(name, k -> new long[2]);
        if (++t[0] >= TRIES) { t[0] = 0; t[1] = System.currentTimeMillis() + 300_000; }
    }
}
