/*
 * Connects the app to the web site and the auth service: it signs in with a handle or an email,
 * keeps the session in ApiVault, sends JSON requests, and loads avatars and photos into
 * ImageViews. The Reply-style methods queue a Task on the single net thread. That task calls the
 * blocking get, post, put, me or login overload, and the result or a user-facing message is posted
 * back to the main looper. Every API call goes through request. Request gets a session from
 * current, which refreshes a token that is close to expiry, sends the token as a cookie through
 * site and fetch, and retries once after a 401. A generation counter goes up on every committed
 * login and every sign-out, so results that started under an older account are dropped. Image
 * loads run on a two-thread pool and check that counter again before they touch caches or views.
 */
package com.galsarex.toolkit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/** 本机的网络桥：登录、接口请求、头像与照片都在这里处理。 */
final class Api {
    /**
     * Base for all site calls. Fetch accepts a URI only when it is https, has no explicit port,
     * and its host rebuilds exactly this string.
     */
    static final String SITE = "https://app.example";
    /**
     * Base for token calls made through auth. key() accepts the published key only when
     * account-config reports exactly this host.
     */
    private static final String AUTH = "https://auth.example";
    /**
     * Session cookie name. Site sends the token as name=token, and cookieSession accepts only a
     * Set-Cookie whose first part starts with the same name=.
     */
    private static final String COOKIE = "__Host-bowen-cloud";
    /**
     * Sent only with the handle login. When that login answers 200, cookieSession requires a
     * non-empty refresh_token in the body.
     */
    private static final String NATIVE_SESSION_HEADER = "X-Bowen-Native-Session";
    /**
     * Caps both the UTF-8 size of request bodies and the size of JSON responses read by fetch.
     */
    private static final int MAX_JSON = 1_500_000;
    /**
     * Caps both the avatar download and the size of the cached avatar file that will be decoded.
     */
    private static final int MAX_AVATAR = 75_000;
    /**
     * 24 × 3,600,000 = 86,400,000 ms. A cached avatar file modified more recently than this is not
     * fetched again.
     */
    private static final long AVATAR_TTL = 24 * 3_600_000L;
    /**
     * 32 × 1024 × 1024 = 33,554,432 bytes, summed over the .jpg files in all account folders under
     * thumbRoot.
     */
    private static final long THUMB_CAP = 32L * 1024L * 1024L;
    /**
     * Caps a single thumbnail download and the size of a cached thumbnail file that will be
     * decoded.
     */
    private static final int MAX_THUMB = 400_000;

    /**
     * Called on the main thread by submit with either a value and a null error, or a null value
     * and a display message.
     */
    interface Reply { void done(JSONObject value, String error); }
    /**
     * Runs on the net thread. Any exception it throws is turned into the error string by submit.
     */
    private interface Task { JSONObject run() throws Exception; }

    // 有账号名，且令牌未过期或还能刷新时，会话才算可用。
    private static boolean sessionUsable(
        String handle, long until, String refresh, long nowMillis
    ) {
        // For example, a token with until in the past but a non-empty refresh still counts, so
        // current can refresh it. An empty handle, meaning no account has been read yet, makes the
        // session unusable.
        return !handle.isEmpty() && (until > nowMillis || !refresh.isEmpty());
    }

    /**
     * Immutable snapshot of one signed-in state. Save replaces it whole, so readers copy the
     * volatile session field once and work from that copy.
     */
    private static final class Session {
        final String token;
        final String refresh;
        final long until;
        /**
         * Time the account was last confirmed by the server. It is 0 on the intermediate sessions
         * that login builds before readAccount.
         */
        final long lastVerified;
        final JSONObject account;
        final String handle;

        Session(
            String token,
            String refresh,
            long until,
            long lastVerified,
            JSONObject account
        ) {
            this.token = token;
            this.refresh = refresh;
            this.until = until;
            this.lastVerified = lastVerified;
            this.account = account;
            // A null account yields an empty handle. The intermediate sessions built in login and
            // cookieSession are therefore never available.
            handle = account == null ? "" : account.optString("username", "");
        }

        /**
         * Checked against the clock on every call, so a stored session can become unusable without
         * any write.
         */
        boolean available() {
            return sessionUsable(
                handle, until, refresh, System.currentTimeMillis()
            );
        }
    }

    /**
     * The message is meant for display: submit passes it through as-is, while other exceptions get
     * the generic network text.
     */
    static final class Failure extends IOException {
        private static final long serialVersionUID = 1L;
        /**
         * HTTP status, or a local code such as 400, 409 or 503. Restore uses it to choose the
         * offline fallback.
         */
        final int status;
        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static final class Response {
        final int status;
        final byte[] bytes;
        /**
         * Copied from the connection in fetch, so cookieSession can still read Set-Cookie after
         * disconnect.
         */
        final Map<String, List<String>> headers;

        Response(int status, byte[] bytes, Map<String, List<String>> headers) {
            this.status = status;
            this.bytes = bytes;
            this.headers = headers;
        }

        JSONObject json() throws Exception {
            // An empty body, such as a 204, parses as an empty object instead of throwing.
            if (bytes.length == 0) return new JSONObject();
            return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One thread runs every queued account and API task, so login, restore, logout revocation and
     * requests run in submission order.
     */
    private final ExecutorService net = Executors.newSingleThreadExecutor();
    /**
     * Separate pool so image decoding and downloads do not wait behind the net queue.
     */
    private final ExecutorService pictures = Executors.newFixedThreadPool(2);
    private final ApiVault vault;
    private final File avatarRoot;
    private final File thumbRoot;
    /**
     * Guards photoVersions, thumbnail file reads and writes, and the final check in applyPhoto.
     */
    private final Object thumbLock = new Object();
    /**
     * Counter per handle/id, bumped by removePhotoThumbnail. A load that started under an older
     * value neither writes the cache nor sets its image.
     */
    private final Map<String, Long> photoVersions = new LinkedHashMap<>();
    /**
     * Latest avatar key or photo path requested for each view. Apply methods set a bitmap only if
     * the view's entry still matches, so a reused view is not given an earlier image. Weak keys
     * let discarded views drop out.
     */
    private final Map<ImageView, String> bindings = new WeakHashMap<>();
    /**
     * Time of the last network attempt per avatar key, used to limit retries to one per five
     * minutes.
     */
    private final Map<String, Long> tried = new HashMap<>();
    /**
     * Holds at most 48 bitmaps, because the default LruCache sizeOf counts entries. Keys include
     * the signed-in handle.
     */
    private final LruCache<String, Bitmap> portraits = new LruCache<>(48);
    /**
     * Serialises current's check-and-refresh, so two requests cannot both spend the same refresh
     * token.
     */
    private final Object refreshLock = new Object();
    /**
     * Read without locking, and written only inside synchronized save and clearSession.
     */
    private volatile Session session;
    /**
     * Cached for the life of this object after the first validated account-config response.
     */
    private volatile String publicKey;
    /**
     * Work that captured an older value gives up. Writes happen under the object lock in login and
     * clearSession.
     */
    private volatile long generation;

    /** 启动时同步读取本机保存的会话，无效时清除。 */
    Api(Context app) {
        // Wrapped with the application context, so the vault does not keep a reference to an
        // activity.
        vault = new ApiVault(app.getApplicationContext());
        // Both cache roots live in the no-backup directory, with one subfolder per signed-in
        // handle.
        avatarRoot = new File(app.getNoBackupFilesDir(), "bowen_v2_avatars");
        thumbRoot = new File(app.getNoBackupFilesDir(), "bowen_v2_moments_thumbs");
        // A null result means nothing is stored, and the object starts signed out.
        JSONObject stored = vault.read();
        if (stored != null) {
            try {
                JSONObject account = stored.getJSONObject("account");
                // The stored token, refresh and account are validated again. A missing key or a
                // bad format throws and the stored record is wiped.
                Session restored = new Session(
                    checkToken(stored.getString("token")),
                    checkRefresh(stored.optString("refresh", "")),
                    stored.getLong("until"),
                    stored.getLong("verified"),
                    cleanAccount(account)
                );
                // A stored session whose token has expired and that has no refresh is wiped at
                // startup instead of kept.
                if (restored.available()) session = restored;
                else vault.clear();
            } catch (Exception ignored) { vault.clear(); }
        }
    }

    /** 所有网络请求都排到后台线程，界面回调永远切回主线程。 */
    private void submit(Task task, Reply reply) {
        net.execute(() -> {
            JSONObject value = null;
            String error = null;
            // A Failure keeps its own message. Any other exception, including JSON parse errors
            // and timeouts, becomes the generic network text.
            try { value = task.run(); }
            catch (Exception e) {
                error = e instanceof Failure
                    ? e.getMessage()
                    : "暂时无法连接，请检查网络后重试。";
            }
            // A null reply makes the task fire-and-forget, as in logout's revocation.
            if (reply != null) {
                // Copied into effectively final locals so the posted lambda can capture them.
                JSONObject done = value;
                String fail = error;
                main.post(() -> reply.done(done, fail));
            }
        });
    }

    void login(String user, String password, Reply reply) {
        // Runs the blocking overload on the net thread.
        submit(() -> login(user, password), reply);
    }

    /** 恢复本机账号并向官网校验；服务器暂时故障或断网时退回本机保存的账号。 */
    void restore(Reply reply) {
        submit(() -> {
            // When not signed in, returns an empty object without touching the network.
            if (!signedIn()) return new JSONObject();
            try {
                return me();
            } catch (Failure e) {
                // For example, a 503 or 429 from me while the stored session is still available
                // returns the stored account. A 401 or 403 is rethrown, so the caller sees the
                // server's message.
                if (e.status >= 500 || e.status == 429) {
                    JSONObject cached = cachedAccount();
                    if (cached != null) return cached;
                }
                throw e;
            } catch (IOException e) {
                JSONObject cached = cachedAccount();
                if (cached != null) return cached;
                throw e;
            }
        }, reply);
    }

    void logout(Reply reply) {
        Session old;
        // Clearing under the lock bumps generation before the reply is posted, so requests already
        // in flight see the mismatch and stop.
        synchronized (this) {
            old = session;
            clearSession();
        }
        // The caller is told at once; remote revocation follows later on the net thread.
        if (reply != null) main.post(() -> reply.done(new JSONObject(), null));
        submit(() -> {
            if (old != null) {
                revoke(old);
                // The old account's cached files are kept if that same handle is signed in again
                // by the time this task runs.
                if (!old.handle.equals(username())) {
                    prune(new File(avatarRoot, old.handle), true);
                    // Taken under thumbLock so the deletion does not interleave with a thumbnail
                    // write or read.
                    synchronized (thumbLock) {
                        prune(new File(thumbRoot, old.handle), true);
                    }
                }
            }
            return new JSONObject();
        }, null);
    }

    void me(Reply reply) { submit(this::me, reply); }
    void get(String path, Reply reply) { submit(() -> get(path), reply); }
    void post(String path, JSONObject body, Reply reply) {
        submit(() -> post(path, body), reply);
    }
    void put(String path, JSONObject body, Reply reply) {
        submit(() -> put(path, body), reply);
    }
    /**
     * Blocking variants that throw Failure. The Reply overloads run them on the net thread.
     */
    JSONObject get(String path) throws Exception {
        return request("GET", path, null);
    }
    JSONObject post(String path, JSONObject body) throws Exception {
        return request("POST", path, body);
    }
    JSONObject put(String path, JSONObject body) throws Exception {
        return request("PUT", path, body);
    }

    /** 返回本机保存的账号副本。 */
    JSONObject cachedAccount() {
        Session current = session;
        if (current == null || !current.available()) return null;
        // Returns a deep copy made through a string round trip, so callers cannot change the
        // account held in the session.
        try { return new JSONObject(current.account.toString()); }
        catch (Exception ignored) { return null; }
    }

    String username() {
        Session current = session;
        // Empty when there is no session or it is no longer usable. SignedIn and the caches rely
        // on this.
        return current != null && current.available() ? current.handle : "";
    }

    boolean signedIn() { return !username().isEmpty(); }

    /** 向官网校验账号资料；确认后才刷新登录确认时间。 */
    JSONObject me() throws Exception {
        // Snapshot taken before the network call, so a later account switch can be detected.
        Session checked = session;
        // Same action as readAccount, but sent through request, so token refresh and the 401 retry
        // apply.
        JSONObject response = request("PUT", "/api/cloud-session", new JSONObject()
            .put("action", "bowen_account").put("args", new JSONObject()));
        JSONObject account = cleanAccount(response);
        synchronized (this) {
            Session latest = session;
            // The account is saved only if the same handle is still signed in and the server
            // returned that handle. Otherwise it is returned without being persisted.
            if (checked != null && latest != null
                && latest.handle.equals(checked.handle)
                && latest.handle.equals(account.optString("username"))) {
                // Keeps the token fields and replaces only the account and the verification time.
                save(new Session(
                    latest.token,
                    latest.refresh,
                    latest.until,
                    System.currentTimeMillis(),
                    account
                ));
            }
        }
        return account;
    }

    /** 邮箱走 Supabase 原生会话，账号 ID 通过安卓同源辅助接口换取。 */
    JSONObject login(String user, String password) throws Exception {
        // A null or empty password, or one over 256 UTF-8 bytes, is rejected before any network
        // call.
        if (user == null || password == null || password.isEmpty()
            || password.getBytes(StandardCharsets.UTF_8).length > 256) {
            throw new Failure(400, "请填写账号和密码。");
        }
        String identity = user.trim();
        // If logout or another login changes generation during the network calls below, this login
        // is discarded at the end.
        long baseline = generation;
        Session created;
        // A string that contains @ but does not start with it takes the email path. For example,
        // @alice takes the handle path.
        if (identity.contains("@") && !identity.startsWith("@")) {
            // At most 254 characters, exactly one @, and no whitespace on either side of it.
            if (identity.length() > 254 || !identity.matches("[^@\\s]+@[^@\\s]+")) {
                throw new Failure(400, "请输入有效的邮箱。");
            }
            Response response = auth("POST", "/auth/v1/token?grant_type=password",
                new JSONObject().put("email", identity).put("password", password), null);
            // Both statuses produce the same message.
            if (response.status == 400 || response.status == 401) {
                throw new Failure(401, "邮箱或密码不正确，或邮箱尚未验证。");
            }
            if (response.status == 429) {
                throw new Failure(429, "尝试次数过多，请稍后再试。");
            }
            checked(response);
            JSONObject value = response.json();
            JSONObject authUser = value.optJSONObject("user");
            // The user object must have a non-null, non-empty email_confirmed_at.
            if (authUser == null || authUser.isNull("email_confirmed_at")
                || authUser.optString("email_confirmed_at").isEmpty()) {
                throw new Failure(401, "请先完成邮箱验证。");
            }
            String accessToken = checkToken(value.optString("access_token"));
            String refresh = checkRefresh(value.optString("refresh_token"));
            // Posts the access token as a Bearer header to the site; a non-2xx answer aborts the
            // login before readAccount uses the token as a cookie.
            exchange(accessToken);
            // The expiry comes from expires_in, clamped by expiry. The account stays null until
            // readAccount fills it.
            created = new Session(
                accessToken,
                refresh,
                expiry(value.optLong("expires_in", 3600)),
                0,
                null
            );
        } else {
            // Strips one leading @ and lowercases, so @Alice_1 becomes alice_1, which then must
            // pass handle.
            identity = identity.replaceFirst("^@", "").toLowerCase(Locale.ROOT);
            if (!handle(identity)) throw new Failure(400, "请填写账号 ID 或邮箱。");
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Origin", SITE);
            headers.put(NATIVE_SESSION_HEADER, "1");
            // Calls fetch directly so the extra headers go out. The session token comes back in
            // Set-Cookie.
            Response response = fetch("POST", SITE, "/api/account-login",
                new JSONObject().put("username", identity).put("password", password),
                headers, MAX_JSON);
            checked(response);
            created = cookieSession(response);
        }
        // Reads the account with the new token directly, because the token is not yet the current
        // session.
        JSONObject account = readAccount(created.token);
        long verified = System.currentTimeMillis();
        synchronized (this) {
            // Commits only if nothing changed generation in the meantime. The increment makes
            // requests that started earlier abort.
            if (baseline == generation) {
                generation += 1;
                save(new Session(created.token, created.refresh, created.until, verified, account));
                return account;
            }
        }
        // A superseded login revokes its new remote session and reports status 409.
        revoke(created);
        throw new Failure(409, "登录已取消，请重新操作。");
    }

    /** 吊销指定会话；令牌已过期时先刷新，再删除远端会话。 */
    private void revoke(Session old) {
        try {
            String cookieToken = old.token;
            // For an expired token with a refresh, a fresh access token is obtained first. A
            // non-200 answer abandons revocation silently.
            if (old.until <= System.currentTimeMillis() && !old.refresh.isEmpty()) {
                Response response = auth("POST", "/auth/v1/token?grant_type=refresh_token",
                    new JSONObject().put("refresh_token", old.refresh), null);
                if (response.status != 200) return;
                cookieToken = checkToken(response.json().optString("access_token"));
            }
            // Deletes the remote session, with the token sent as the cookie.
            site("DELETE", "/api/cloud-session", null, cookieToken, null, MAX_JSON);
        } catch (Exception ignored) {
            // 吊销失败时忽略，不影响本机状态。
        }
    }

    /**
     * Bypasses request because the token is not the stored session yet.
     */
    private JSONObject readAccount(String token) throws Exception {
        Response response = site("PUT", "/api/cloud-session",
            new JSONObject().put("action", "bowen_account").put("args", new JSONObject()),
            token, null, MAX_JSON);
        checked(response);
        return cleanAccount(response.json());
    }

    private void exchange(String token) throws Exception {
        // Sends the token only as a Bearer header, with no cookie and no body.
        checked(site("POST", "/api/cloud-session", null, null, token, MAX_JSON));
    }

    /**
     * Keeps only whitelisted fields. The username must pass handle and the nickname must be 1 to
     * 200 characters, otherwise Failure 503.
     */
    private static JSONObject cleanAccount(JSONObject raw) throws Exception {
        String name = raw.optString("username");
        String nickname = raw.optString("nickname");
        if (!handle(name) || nickname.isEmpty() || nickname.length() > 200) {
            throw new Failure(503, "账号资料暂时无法读取。");
        }
        // Balance values are copied as-is. A missing value maps to null, and Android's
        // JSONObject.put drops that key.
        return new JSONObject().put("username", name).put("nickname", nickname)
            .put("role", raw.optString("role", "user"))
            .put("member", raw.optBoolean("member"))
            .put("permanent_member", raw.optBoolean("permanent_member"))
            .put("balance_cents", raw.opt("balance_cents"))
            .put("balance_quanta", raw.opt("balance_quanta"));
    }

    /**
     * The in-memory session is set first. If the vault write fails, the vault is wiped but the
     * session stays usable until the process ends.
     */
    private synchronized void save(Session active) {
        session = active;
        try {
            vault.write(new JSONObject()
                .put("account", active.account).put("token", active.token)
                .put("refresh", active.refresh).put("until", active.until)
                .put("verified", active.lastVerified));
        } catch (Exception e) { vault.clear(); }
    }

    private synchronized void clearSession() {
        // Generation goes up before the session is dropped, so anything comparing generation after
        // this point sees the change.
        generation += 1;
        session = null;
        vault.clear();
        // Drops cached portraits together with the session.
        portraits.evictAll();
    }

    /**
     * Returns the stored session as-is when its token is still good, and otherwise refreshes it.
     * Returns null when signed out.
     */
    private Session current(boolean refreshCredential) throws Exception {
        synchronized (refreshLock) {
            Session active = session;
            if (active == null) return null;
            long now = System.currentTimeMillis();
            // For example, with a refresh present and until = now + 20,000 ms, the token is inside
            // the 30,000 ms margin and is refreshed now. Without a refresh the margin is 0.
            if (!refreshCredential
                && active.until > now + (active.refresh.isEmpty() ? 0 : 30_000)) {
                return active;
            }
            // A cookie-only session has no refresh and cannot be renewed, so it is cleared and the
            // user must sign in again.
            if (active.refresh.isEmpty() || !active.available()) {
                synchronized (this) {
                    // Clears only if the session has not been replaced meanwhile, so a newer login
                    // is not wiped.
                    if (session == active) clearSession();
                }
                throw new Failure(401, "登录已过期，请重新登录。");
            }
            Response response = auth("POST", "/auth/v1/token?grant_type=refresh_token",
                new JSONObject().put("refresh_token", active.refresh), null);
            // A 400, 401 or 403 from the token endpoint ends the session. Other errors go through
            // checked and leave the session in place.
            if (refreshDenied(response.status)) {
                synchronized (this) {
                    if (session == active) clearSession();
                }
                throw new Failure(401, "登录已过期，请重新登录。");
            }
            checked(response);
            JSONObject value = response.json();
            String accessToken = checkToken(value.optString("access_token"));
            // When the response omits refresh_token, the previous refresh token is kept.
            String refresh = checkRefresh(value.optString("refresh_token", active.refresh));
            Session refreshed = new Session(
                accessToken,
                refresh,
                expiry(value.optLong("expires_in", 3600)),
                now,
                active.account
            );
            synchronized (this) {
                // If another login or logout replaced the session during refresh, the new remote
                // session is revoked and the caller gets a 401.
                if (session == active) {
                    save(refreshed);
                    return refreshed;
                }
            }
            revoke(refreshed);
            throw new Failure(401, "账号已切换，请重试。");
        }
    }

    private JSONObject request(String method, String path, JSONObject body) throws Exception {
        requirePath(path);
        // Captured before any session is read, so a switch at any later point is detected.
        long requestGeneration = generation;
        Session active = current(false);
        Response response = site(method, path, body,
            active == null ? null : active.token, null, MAX_JSON);
        // Only paths listed in needsAuth are retried after a 401. For any other path, the 401 goes
        // straight to checked.
        if (response.status == 401 && active != null && needsAuth(path)) {
            synchronized (this) {
                if (requestGeneration != generation) {
                    throw new Failure(401, "账号已切换，请重试。");
                }
            }
            // Forces a refresh. This may itself throw a 401 and clear the session.
            active = current(true);
            if (active != null) {
                response = site(method, path, body, active.token, null, MAX_JSON);
            }
            // A second 401 signs out, but only if the account is still the one this request
            // started with.
            if (response.status == 401) {
                synchronized (this) {
                    if (requestGeneration == generation) clearSession();
                }
            }
        }
        // Discards a response that arrived after an account switch, even a 2xx one.
        if (requestGeneration != generation) {
            throw new Failure(401, "账号已切换，请重试。");
        }
        checked(response);
        return response.json();
    }

    private static boolean needsAuth(String path) {
        return path.startsWith("/api/cloud-session") || path.startsWith("/api/direct-messages")
            || path.startsWith("/api/social-profile")
            || path.startsWith("/api/user-avatar");
    }

    private static boolean handle(String value) {
        // Three to 32 characters, each a lowercase letter, digit or underscore.
        return value != null && value.matches("[a-z0-9_]{3,32}");
    }

    private static String checkToken(String value) throws Failure {
        // One to 3,800 URL-safe characters. An empty value fails because the pattern needs at
        // least one character.
        if (value == null || value.length() > 3800
            || !value.matches("[-.A-Za-z0-9_]+")) {
            throw new Failure(503, "登录响应不完整，请稍后重试。");
        }
        return value;
    }

    private static String checkRefresh(String value) throws Failure {
        // May be empty, which means no refresh is possible. Otherwise up to 2,048 URL-safe
        // characters.
        if (value == null || value.length() > 2048
            || (!value.isEmpty() && !value.matches("[-.A-Za-z0-9_]+"))) {
            throw new Failure(503, "登录响应不完整，请稍后重试。");
        }
        return value;
    }

    private static long expiry(long seconds) {
        // For example, expires_in 7200 is clamped to 3600, giving now + 3,600,000 ms. A value of 0
        // or below becomes 1 second.
        return System.currentTimeMillis()
            + Math.max(1L, Math.min(3600, seconds)) * 1000L;
    }

    private static Session cookieSession(Response response) throws Exception {
        for (Map.Entry<String, List<String>> header
            : response.headers.entrySet()) {
            // Header names are compared without case. The null key that holds the status line
            // never matches.
            if (!"set-cookie".equalsIgnoreCase(header.getKey())) continue;
            for (String raw : header.getValue()) {
                // Part 0 is name=value, and the rest are cookie attributes.
                String[] parts = raw.split(";");
                if (parts.length == 0 || !parts[0].startsWith(COOKIE + "=")) continue;
                boolean secure = false;
                boolean root = false;
                boolean domain = false;
                int maxAge = 3600;
                for (String item : parts) {
                    item = item.trim();
                    if ("secure".equalsIgnoreCase(item)) secure = true;
                    if ("path=/".equalsIgnoreCase(item)) root = true;
                    // Any Domain attribute makes the cookie unacceptable.
                    if (item.regionMatches(true, 0, "domain=", 0, 7)) domain = true;
                    if (item.regionMatches(true, 0, "max-age=", 0, 8)) {
                        maxAge = Integer.parseInt(item.substring(8));
                    }
                }
                // Requires Secure, Path=/, no Domain and a positive Max-Age. For example, a cookie
                // with Path=/, Secure and Max-Age=600 gives a 600 s expiry. A rejected cookie
                // stops the scan of that header's values.
                if (!secure || !root || domain || maxAge <= 0) break;
                String refresh = "";
                // A 200 must carry a refresh token in the body. A 204 yields a cookie-only session
                // with an empty refresh.
                if (response.status == 200) {
                    refresh = checkRefresh(response.json().optString("refresh_token"));
                    if (refresh.isEmpty()) {
                        throw new Failure(503, "没有收到安卓登录凭据，请稍后重试。");
                    }
                } else if (response.status != 204) {
                    throw new Failure(503, "没有收到登录会话，请稍后重试。");
                }
                return new Session(
                    checkToken(parts[0].substring(COOKIE.length() + 1)),
                    refresh,
                    expiry(maxAge),
                    0,
                    null
                );
            }
        }
        throw new Failure(503, "没有收到登录会话，请稍后重试。");
    }

    private String key() throws Exception {
        String known = publicKey;
        if (known != null) return known;
        Response response = site("GET", "/api/account-config", null, null, null, MAX_JSON);
        checked(response);
        JSONObject value = response.json();
        String key = value.optString("key");
        // The reported host must equal AUTH exactly, and the key must be 1 to 3,800 URL-safe
        // characters.
        if (!AUTH.equals(value.optString("host"))
            || !key.matches("[-.A-Za-z0-9_]{1,3800}")) {
            throw new Failure(503, "邮箱登录暂不可用。");
        }
        publicKey = key;
        return key;
    }

    private Response auth(String method, String path, JSONObject body, String token)
        throws Exception {
        HashMap<String, String> headers = new HashMap<>();
        // Every auth call carries the public key fetched, and then cached, by key().
        headers.put("apikey", key());
        if (token != null) headers.put("Authorization", "Bearer " + token);
        return fetch(method, AUTH, path, body, headers, MAX_JSON);
    }

    private Response site(
        String method,
        String path,
        JSONObject body,
        String cookie,
        String token,
        int max
    ) throws IOException {
        HashMap<String, String> headers = new HashMap<>();
        // The token goes as the session cookie, and a Bearer token is added only when given.
        // Non-GET requests also carry the site Origin.
        if (cookie != null) headers.put("Cookie", COOKIE + "=" + cookie);
        if (token != null) headers.put("Authorization", "Bearer " + token);
        if (!"GET".equals(method)) headers.put("Origin", SITE);
        return fetch(method, SITE, path, body, headers, max);
    }

    private static void requirePath(String path) throws Failure {
        // One segment after /api/, optionally followed by a query without spaces, control
        // characters or #, with at most 1,700 characters in all.
        if (path == null || path.length() > 1700
            || !path.matches("/api/[A-Za-z0-9_-]+(?:\\?[^#\\p{Cntrl} ]+)?")) {
            throw new Failure(400, "请求地址无效。");
        }
    }

    private static Response fetch(
        String method,
        String base,
        String path,
        JSONObject body,
        Map<String, String> headers,
        int max
    ) throws IOException {
        // Site paths are validated again here; auth paths are checked only by the URI test below.
        if (SITE.equals(base)) requirePath(path);
        try {
            URI uri = URI.create(base + path);
            // The URI is rebuilt from the concatenated string, and anything that moves the host,
            // adds user info or a port, or leaves a fragment is rejected.
            if (!"https".equals(uri.getScheme()) || uri.getUserInfo() != null
                || uri.getPort() != -1 || !base.equals("https://" + uri.getHost())
                || uri.getFragment() != null) {
                throw new Failure(400, "请求地址无效。");
            }
            HttpsURLConnection connection = (HttpsURLConnection) uri.toURL()
                .openConnection();
            // Redirects are not followed. A 3xx status becomes a 503 Failure below.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(9_500);
            connection.setReadTimeout(26_000);
            connection.setUseCaches(false);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Cache-Control", "no-store");
            for (Map.Entry<String, String> item : headers.entrySet()) {
                connection.setRequestProperty(item.getKey(), item.getValue());
            }
            try {
                if (body != null) {
                    byte[] text = body.toString().getBytes(StandardCharsets.UTF_8);
                    // An oversized body is rejected before the output stream is opened.
                    if (text.length > MAX_JSON) {
                        throw new Failure(413, "数据太大，无法发送。");
                    }
                    connection.setDoOutput(true);
                    connection.setFixedLengthStreamingMode(text.length);
                    connection.setRequestProperty(
                        "Content-Type", "application/json; charset=utf-8"
                    );
                    try (OutputStream output = connection.getOutputStream()) {
                        output.write(text);
                    }
                }
                int status = connection.getResponseCode();
                if (status >= 300 && status < 400) {
                    throw new Failure(503, "服务器地址返回了跳转，未继续请求。");
                }
                // The declared length is checked first; an unknown length of -1 passes. The loop
                // below enforces the limit on the bytes actually read.
                if (connection.getContentLength() > max) {
                    throw new Failure(503, "服务器响应超出大小限制。");
                }
                // Uses the error stream for 400 and above, so checked can read a JSON error
                // message.
                InputStream input = status >= 400
                    ? connection.getErrorStream()
                    : connection.getInputStream();
                byte[] data = new byte[0];
                if (input != null) {
                    try (InputStream closing = input;
                         ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                        byte[] temporary = new byte[4096];
                        int size;
                        while ((size = closing.read(temporary)) != -1) {
                            // Checked before each write. For example, with max 75,000, 74,000
                            // bytes buffered and a 4,096-byte read, 78,096 exceeds the limit and
                            // throws.
                            if (output.size() + size > max) {
                                throw new Failure(503, "服务器响应超出大小限制。");
                            }
                            output.write(temporary, 0, size);
                        }
                        data = output.toByteArray();
                    }
                }
                // Headers are copied before the connection is disconnected in finally.
                return new Response(status, data, new HashMap<>(connection.getHeaderFields()));
            } finally {
                connection.disconnect();
            }
        } catch (IllegalArgumentException e) {
            // Malformed strings make URI.create throw IllegalArgumentException, which is reported
            // as an invalid address.
            throw new Failure(400, "请求地址无效。");
        }
    }

    private static void checked(Response response) throws Exception {
        if (response.status >= 200 && response.status < 300) return;
        String message = "";
        try { message = response.json().optString("error", ""); }
        catch (Exception ignored) {
            // 响应不是 JSON 时使用下面的固定说明。
        }
        // Server messages longer than 240 characters are replaced with the fixed texts.
        if (message.length() > 240) message = "";
        if (message.isEmpty()) {
            message = response.status == 401 ? "请重新登录。"
                : response.status == 403 ? "当前账号不能进行这项操作。"
                : response.status == 404 ? "暂时找不到这项内容。"
                : response.status == 429 ? "操作太频繁，请稍后重试。"
                : "操作暂未完成，请稍后重试。";
        }
        throw new Failure(response.status, message);
    }

    /** 头像按当前账号分目录缓存在本机，过期后再向官网请求。 */
    void avatar(String author, ImageView target) { avatar(target, author); }
    void avatar(ImageView target, String author) {
        Session current = session;
        // Does nothing without a usable session or a valid handle, and leaves the view's binding
        // untouched in that case.
        if (target != null && handle(author) && current != null && current.available()) {
            long requestGeneration = generation;
            // The key includes the signed-in handle, so two accounts never share memory or disk
            // entries.
            String key = current.handle + "/" + author;
            bindings.put(target, key);
            Bitmap cached = portraits.get(key);
            // A memory hit is shown right away on the calling thread, before any background work.
            if (cached != null) target.setImageBitmap(cached);
            pictures.execute(() -> {
                if (requestGeneration != generation) return;
                File folder = new File(avatarRoot, current.handle);
                File file = new File(folder, author + ".jpg");
                Bitmap memory = portraits.get(key);
                // Only disk files of 4 to MAX_AVATAR bytes are decoded.
                if (memory == null && file.isFile() && file.length() >= 4
                    && file.length() <= MAX_AVATAR) {
                    memory = BitmapFactory.decodeFile(file.getPath());
                    if (memory != null) portraits.put(key, memory);
                }
                if (memory != null) applyPortrait(
                    target,
                    key,
                    memory,
                    requestGeneration
                );
                synchronized (tried) {
                    Long lastTry = tried.get(key);
                    // Stops when the disk file is under 24 h old, or when a network attempt was
                    // made within the last 300,000 ms (5 minutes). For example, a retry 2 minutes
                    // after a failed attempt does no download.
                    if ((file.isFile()
                            && file.lastModified()
                                > System.currentTimeMillis() - AVATAR_TTL)
                        || (lastTry != null
                            && lastTry > System.currentTimeMillis() - 300_000)) return;
                    // Once more than 640 keys are recorded, the whole map is emptied instead of
                    // evicting single entries.
                    if (tried.size() > 640) tried.clear();
                    tried.put(key, System.currentTimeMillis());
                }
                try {
                    Session active = session;
                    // No token refresh happens here. An expired token or an account switch simply
                    // skips the download.
                    if (requestGeneration != generation || active == null
                        || !current.handle.equals(active.handle)
                        || active.until <= System.currentTimeMillis()) return;
                    Response response = site(
                        "GET",
                        "/api/user-avatar?user=" + author,
                        null,
                        active.token,
                        null,
                        MAX_AVATAR
                    );
                    // A 404 means there is no avatar, so the disk and memory copies are removed.
                    if (response.status == 404) {
                        file.delete();
                        portraits.remove(key);
                        return;
                    }
                    if (response.status != 200 || response.bytes.length < 4
                        || requestGeneration != generation) return;
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(
                        response.bytes, 0, response.bytes.length, bounds
                    );
                    // Header-only decode first. Each side must be 8 to 512 pixels before full
                    // decoding.
                    if (bounds.outWidth < 8 || bounds.outWidth > 512
                        || bounds.outHeight < 8 || bounds.outHeight > 512) return;
                    // 缓存头像只绑定发出请求的原 ImageView；列表复用后不能把旧图写进新位置。
                    Bitmap portrait = BitmapFactory.decodeByteArray(
                        response.bytes, 0, response.bytes.length
                    );
                    if (portrait == null) return;
                    applyPortrait(target, key, portrait, requestGeneration);
                    // Runs under the object lock that save and clearSession use, so a sign-out
                    // cannot slip between the generation check and the write.
                    synchronized (this) {
                        if (requestGeneration != generation) return;
                        portraits.put(key, portrait);
                        folder.mkdirs();
                        // Written to a temporary file in the same folder, then renamed over the
                        // target file. The delete in finally removes a temporary file that was not
                        // renamed.
                        File temporary = File.createTempFile("avatar-", ".tmp", folder);
                        try {
                            try (FileOutputStream out = new FileOutputStream(temporary)) {
                                out.write(response.bytes);
                            }
                            temporary.renameTo(file);
                        } finally {
                            temporary.delete();
                        }
                        // Keeps the 320 newest files in this account's folder.
                        prune(folder, false);
                    }
                } catch (Exception ignored) {
                    // 头像加载失败时忽略。
                }
            });
        }
    }

    /** 改头像后清掉该头像的内存、重试记录和磁盘缓存。 */
    void refreshAvatar(String author) {
        invalidateAvatar(author);
    }

    void photo(ImageView target, String photoId) {
        photo(target, photoId, true);
    }

    /**
     * 缩略图先读本机缓存，没有时再向官网下载；下载的缩略图写入缓存后按总量清理。
     */
    void photo(ImageView target, String photoId, boolean thumbnail) {
        // An invalid id returns without changing the view's binding.
        if (target == null || !photoId(photoId)) return;
        long requestGeneration = generation;
        String id = photoId.toLowerCase(Locale.ROOT);
        // May be empty. The photo is then fetched without a cookie and is not cached on disk.
        String handle = username();
        String versionKey = handle + "/" + id;
        // Used as the binding key, so the thumbnail and the full-size image of the same photo are
        // told apart.
        String path = "/api/friend-media?photo=" + id + (thumbnail ? "&thumb=1" : "");
        long version;
        synchronized (thumbLock) {
            // Version snapshot. A removal after this point invalidates the load.
            version = photoVersions.getOrDefault(versionKey, 0L);
        }
        bindings.put(target, path);
        pictures.execute(() -> {
            if (requestGeneration != generation) return;
            try {
                File cacheFile = thumbnail && !handle.isEmpty()
                    ? thumbFile(handle, id)
                    : null;
                if (cacheFile != null) {
                    Bitmap cached = null;
                    synchronized (thumbLock) {
                        if (!validPhoto(
                            requestGeneration,
                            versionKey,
                            version
                        )) return;
                        if (cacheFile.isFile()
                            && cacheFile.length() >= 4
                            && cacheFile.length() <= MAX_THUMB) {
                            cached = BitmapFactory.decodeFile(cacheFile.getPath());
                            if (cached != null) {
                                // Touched on each read, so pruneThumbs, which deletes by oldest
                                // modification time, evicts thumbnails that have not been viewed
                                // recently.
                                cacheFile.setLastModified(System.currentTimeMillis());
                            }
                        }
                    }
                    if (cached != null) {
                        applyPhoto(
                            target,
                            path,
                            cached,
                            requestGeneration,
                            versionKey,
                            version
                        );
                        return;
                    }
                }
                Session active = session;
                // The token is used only while unexpired and only if it still belongs to the
                // handle captured above.
                String token = active != null
                    && active.until > System.currentTimeMillis()
                    && handle.equals(active.handle)
                    ? active.token
                    : null;
                // A signed-in request without a valid token stops here. A signed-out request
                // proceeds anonymously.
                if (!handle.isEmpty()
                    && (token == null || requestGeneration != generation)) {
                    return;
                }
                Response response = site(
                    "GET",
                    path,
                    null,
                    token,
                    null,
                    thumbnail ? MAX_THUMB : 1_800_000
                );
                if (response.status != 200 || requestGeneration != generation) return;
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(
                    response.bytes,
                    0,
                    response.bytes.length,
                    bounds
                );
                int minimum = 8;
                long maxPixels = thumbnail ? 1_000_000L : 6_000_000L;
                // For example, a 1200 × 900 thumbnail has 1,080,000 pixels, over 1,000,000, and is
                // dropped. Full images allow 6,000,000 pixels.
                if (bounds.outWidth < minimum || bounds.outHeight < minimum
                    || (long) bounds.outWidth * bounds.outHeight > maxPixels) return;
                bounds.inJustDecodeBounds = false;
                // A thumbnail whose longer side exceeds 960 is decoded at half size. For example,
                // 1000 × 700 becomes 500 × 350.
                if (thumbnail
                    && Math.max(bounds.outWidth, bounds.outHeight) > 960) {
                    bounds.inSampleSize = 2;
                }
                Bitmap decoded = BitmapFactory.decodeByteArray(
                    response.bytes,
                    0,
                    response.bytes.length,
                    bounds
                );
                if (decoded == null) return;
                // The cache stores the downloaded bytes, not the decoded bitmap, and is checked
                // against the version again under the lock.
                if (cacheFile != null) {
                    synchronized (thumbLock) {
                        if (!validPhoto(requestGeneration, versionKey, version)) return;
                        File folder = cacheFile.getParentFile();
                        if (folder.isDirectory() || folder.mkdirs()) {
                            File temporary = File.createTempFile(
                                "thumb-",
                                ".tmp",
                                folder
                            );
                            try {
                                try (FileOutputStream output = new FileOutputStream(temporary)) {
                                    output.write(response.bytes);
                                }
                                temporary.renameTo(cacheFile);
                            } finally {
                                temporary.delete();
                            }
                            // Prunes across every account folder, not just the current one.
                            pruneThumbs(thumbRoot);
                        }
                    }
                }
                applyPhoto(
                    target,
                    path,
                    decoded,
                    requestGeneration,
                    versionKey,
                    version
                );
            } catch (Exception ignored) {
                // 照片加载失败时忽略。
            }
        });
    }

    /** 清除某个账号头像的内存缓存、重试记录和磁盘文件。 */
    void invalidateAvatar(String author) {
        String handle = username();
        // Does nothing when signed out or when the handle is invalid.
        if (handle.isEmpty() || !handle(author)) return;
        String key = handle + "/" + author;
        portraits.remove(key);
        synchronized (tried) { tried.remove(key); }
        new File(new File(avatarRoot, handle), author + ".jpg").delete();
    }

    void removePhotoThumbnail(String photoId) {
        String handle = username();
        if (handle.isEmpty() || !photoId(photoId)) return;
        String id = photoId.toLowerCase(Locale.ROOT);
        String key = handle + "/" + id;
        synchronized (thumbLock) {
            // Bumping the version makes any in-flight load for this photo skip both the cache
            // write and the display.
            photoVersions.put(key, photoVersions.getOrDefault(key, 0L) + 1);
            thumbFile(handle, id).delete();
        }
    }

    private static boolean photoId(String value) {
        // Hex groups of 8-4-4-4-12, in any case. Callers lowercase the id before using it.
        return value != null && value.matches("(?i)[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}");
    }

    private File thumbFile(String handle, String id) {
        return new File(new File(thumbRoot, handle), id + ".jpg");
    }

    /**
     * Callers hold thumbLock when calling this.
     */
    private boolean validPhoto(long requestGeneration, String key, long version) {
        return requestGeneration == generation
            && photoVersions.getOrDefault(key, 0L) == version;
    }

    private void applyPhoto(
        ImageView target,
        String path,
        Bitmap bitmap,
        long requestGeneration,
        String key,
        long version
    ) {
        main.post(() -> {
            synchronized (thumbLock) {
                // Checked under thumbLock, so a removePhotoThumbnail cannot land between this
                // check and setting the image.
                if (validPhoto(requestGeneration, key, version)
                    && path.equals(bindings.get(target))) {
                    target.setImageBitmap(bitmap);
                }
            }
        });
    }

    private static void pruneThumbs(File root) {
        File[] folders = root.listFiles();
        if (folders == null) return;
        long total = 0;
        ArrayList<File> files = new ArrayList<>();
        for (File folder : folders) {
            File[] children = folder.listFiles();
            if (children == null) continue;
            for (File child : children) {
                // Sums only .jpg files. Leftover .tmp files are deleted on the way.
                if (child.isFile() && child.getName().endsWith(".jpg")) {
                    total += child.length();
                    files.add(child);
                } else if (child.isFile() && child.getName().endsWith(".tmp")) {
                    // 残留的临时文件随清理一并删除，避免无限增长。
                    child.delete();
                }
            }
        }
        // Nothing is deleted while the total is within the cap.
        if (total <= THUMB_CAP) return;
        files.sort(Comparator.comparingLong(File::lastModified));
        for (File file : files) {
            if (total <= THUMB_CAP) return;
            long length = file.length();
            // The total drops only when the delete succeeds, so a file that cannot be deleted does
            // not count as freed space.
            if (file.delete()) total -= length;
        }
    }

    private void applyPortrait(
        ImageView target,
        String key,
        Bitmap bitmap,
        long requestGeneration
    ) {
        main.post(() -> {
            // Also requires a signed-in user, besides a matching generation and binding.
            if (requestGeneration == generation && signedIn()
                && key.equals(bindings.get(target))) {
                target.setImageBitmap(bitmap);
            }
        });
    }

    private static void prune(File folder, boolean all) {
        File[] files = folder.listFiles();
        if (files == null) return;
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        // With all false and 330 files, the 10 oldest are deleted and 320 kept. With fewer than
        // 320 the bound is negative and nothing is deleted. With all true every file is deleted,
        // then the folder.
        for (int index = 0; index < files.length - (all ? 0 : 320); index++) {
            files[index].delete();
        }
        if (all) folder.delete();
    }

    /** 刷新令牌被拒绝时视为登录失效。 */
    private static boolean refreshDenied(int status) {
        return status == 400 || status == 401 || status == 403;
    }

    /** 当前账号代际，账号变化后递增。 */
    final long accountGeneration() { return generation; }
    /**
     * Checks the handle and generation before and after current(false), because that call may
     * refresh the token or lose the session. Then returns the token itself.
     */
    final String subtitleCloudCookie(String expectedHandle, long expectedGeneration) {
        try {
            if (expectedHandle == null || expectedHandle.isEmpty()
                || generation != expectedGeneration
                || !expectedHandle.equals(username())) {
                throw new Failure(401, "账号已变更，请重新登录。");
            }
            Session active = current(false);
            if (active == null || generation != expectedGeneration
                || !expectedHandle.equals(active.handle)) {
                throw new Failure(401, "账号已变更，请重新登录。");
            }
            return active.token;
        } catch (Throwable thrown) {
            // Rethrows a checked Failure without declaring it, so callers receive the original
            // exception.
            throw sneakyThrow(thrown);
        }
    }

    // 不声明受检异常地把原异常抛出。
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased at runtime, so the original throwable propagates
        // unchanged.
        throw (T) thrown;
    }
}
