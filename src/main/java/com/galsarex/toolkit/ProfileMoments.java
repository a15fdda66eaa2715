/*
 * Builds the signed-in user's profile header, the friend-circle preview card and a paged timeline
 * page. Posts come from the friend-media endpoint, and the viewer's own lists are cached in
 * private preferences. fillMe lays out the header and counters, starts two social-profile
 * requests, then calls attachPreview, whose one-post card opens a Timeline when tapped. Timeline
 * pages through posts twelve at a time using a created_at/id cursor and writes its first page back
 * to both the history and preview caches, so the two views stay in step. Every callback and click
 * re-checks a Scope captured at build time and drops its work once the activity closes, the user
 * changes or the session counter moves.
 */
package com.galsarex.toolkit;

import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

final class ProfileMoments {
    /**
     * Cached lists older than one minute are fetched again; see stale.
     */
    private static final long REFRESH_AFTER = 60_000L;
    /**
     * Upper bound, in string characters, for one serialized cache entry: 192 * 1024 = 196608.
     * Larger entries are neither written nor read back.
     */
    private static final int CACHE_LIMIT = 192 * 1024;
    /**
     * Day palette; every use goes through tone, which swaps each value for a night counterpart
     * when the system is in night mode.
     */
    private static final int BASE = -527620;
    private static final int TEXT = -14411467;
    private static final int MUTED = -10135689;
    private static final int PURPLE = -11325256;
    private static final int AMBER = -4969;
    private static final int FILL = -513;
    private static final int BORDER = -1911058;

    private ProfileMoments() {}

    // Snapshot of the signed-in session; results are dropped once it changes.
    static final class Scope {
        final MainActivity activity;
        final String viewer;
        final long generation;
        Scope(MainActivity value) {
            activity = value;
            // Both identity values are read once here, and valid compares them against the live
            // values later.
            viewer = value.api.username();
            generation = value.api.accountGeneration();
        }
        /**
         * Called in every callback and click. Returns false once the activity is finishing or
         * destroyed, the user has logged out, the username differs or the accountGeneration
         * counter has moved, so late results never reach a different session's views.
         */
        boolean valid() {
            return !activity.isFinishing()
                    && !activity.isDestroyed()
                    && activity.loggedIn()
                    && java.util.Objects.equals(viewer, activity.api.username())
                    && generation == activity.api.accountGeneration();
        }
    }

    /**
     * Entries live in a private preferences file and are keyed by viewer plus kind, so each
     * account's preview and history are kept apart.
     */
    private static android.content.SharedPreferences ownCache(Scope scope) {
        return scope.activity.getSharedPreferences("bowen.personal_moments_v1",
                android.content.Context.MODE_PRIVATE);
    }

    /**
     * A missing cache, a missing or non-positive timestamp, and a timestamp later than now all
     * count as stale. Example: saved at 1000 ms and checked at 61000 ms gives 60000 >=
     * REFRESH_AFTER, so it is stale; at 60999 ms it is still fresh.
     */
    private static boolean stale(JSONObject cache, long now) {
        long saved = cache == null ? 0L : cache.optLong("at", 0L);
        return saved <= 0L || now < saved || now - saved >= REFRESH_AFTER;
    }

    /**
     * Returns the stored wrapper object holding at, items and has_more. Returns null when the
     * handle is invalid, the scope is no longer valid, nothing is stored, the text exceeds
     * CACHE_LIMIT or it fails to parse.
     */
    private static JSONObject cached(Scope scope, String kind) {
        if (!handle(scope.viewer) || !scope.valid()) {
            return null;
        }
        try {
            String key = scope.viewer + ":" + kind;
            String raw = ownCache(scope).getString(key, "");
            if (raw.isEmpty() || raw.length() > CACHE_LIMIT) {
                return null;
            }
            return new JSONObject(raw);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Wraps the rows with the current time and the has-more flag. An entry over CACHE_LIMIT is
     * skipped without error, leaving any older entry in place. The write uses apply, so it is not
     * awaited.
     */
    private static void save(Scope scope, String kind,
                             JSONArray items, boolean more) {
        if (!handle(scope.viewer) || !scope.valid() || items == null) {
            return;
        }
        try {
            String raw = new JSONObject()
                    .put("at", System.currentTimeMillis())
                    .put("items", items)
                    .put("has_more", more)
                    .toString();
            if (raw.length() <= CACHE_LIMIT) {
                ownCache(scope).edit()
                        .putString(scope.viewer + ":" + kind, raw)
                        .apply();
            }
        } catch (Exception ignored) {
        }
    }

    private static JSONArray cachedRows(JSONObject cache) {
        return cache == null ? null : cache.optJSONArray("items");
    }

    /**
     * Null for a null or empty array, since optJSONObject returns null for an out-of-range index.
     */
    private static JSONObject first(JSONArray rows) {
        return rows == null ? null : rows.optJSONObject(0);
    }

    /**
     * Passes moments::open to showDetail together with the wrapper; nothing else is built here.
     */
    static void showReplies(MainActivity activity, View wrapper,
                            Moments moments) {
        activity.showDetail(wrapper, moments::open);
    }

    /**
     * Day colors come back unchanged unless the configuration's night bits report night mode. In
     * night mode each known palette constant maps to its own value, and any other color, BASE
     * included, falls through to one shared value.
     */
    private static int tone(MainActivity activity, int day) {
        if ((activity.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK)
                != Configuration.UI_MODE_NIGHT_YES) {
            return day;
        }
        if (day == FILL) return -14081225;
        if (day == BORDER) return -12042151;
        if (day == TEXT) return -396801;
        if (day == MUTED) return -3622443;
        if (day == PURPLE) return -3163137;
        if (day == AMBER) return -10859726;
        return -14541778;
    }

    /**
     * Null-safe trim; null becomes an empty string.
     */
    private static String trim(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Accepts 3 to 32 lowercase letters, digits and underscores; null fails. Guards fillMe,
     * attachPreview and both cache helpers.
     */
    private static boolean handle(String value) {
        return value != null && value.matches("[a-z0-9_]{3,32}");
    }

    /**
     * Matches the hyphenated 8-4-4-4-12 hexadecimal shape in either case. It vets post and photo
     * ids before they are requested or used as a paging cursor. A null argument would throw, so
     * callers pass optString results.
     */
    private static boolean photoId(String value) {
        return value.matches(
                "(?i)^[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}$");
    }

    /**
     * The cursor pair is appended only when before is non-empty, and prior always travels with it.
     * Example: url("amy", 1, "", "") gives /api/friend-media?mode=person&user=amy&limit=1.
     */
    private static String url(String who, int limit,
                              String before, String prior) {
        return "/api/friend-media?mode=person&user=" + Uri.encode(who)
                + "&limit=" + limit
                + (before.isEmpty()
                ? ""
                : "&before=" + Uri.encode(before)
                + "&prior=" + Uri.encode(prior));
    }

    /**
     * The color always passes through tone first, so callers hand in day constants.
     */
    private static TextView text(MainActivity activity, String value,
                                 int sp, int color, boolean bold) {
        return activity.label(value, sp, tone(activity, color), bold);
    }

    /**
     * Shared card background: themed fill, radius 15 and themed border.
     */
    private static GradientDrawable surface(MainActivity activity) {
        return activity.card(tone(activity, FILL), 15,
                tone(activity, BORDER));
    }

    private static void pad(MainActivity activity, View view, int dp) {
        int value = activity.dp(dp);
        view.setPadding(value, value, value, value);
    }

    /**
     * -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, content height.
     */
    private static LinearLayout.LayoutParams fill() {
        return new LinearLayout.LayoutParams(-1, -2);
    }

    /**
     * Rounded, clipped image view on the themed accent background. dp sets only the minimum
     * height, so callers fix the real size through layout params.
     */
    private static ImageView image(MainActivity activity, int dp) {
        ImageView view = new ImageView(activity);
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        view.setBackground(activity.card(tone(activity, AMBER), 10, 0));
        view.setClipToOutline(true);
        view.setMinimumHeight(activity.dp(dp));
        return view;
    }

    /**
     * Appends the header row, the counters row, the preview block and the settings row to
     * container, in that order. Adds nothing when the signed-in username fails handle.
     */
    static void fillMe(MainActivity activity, LinearLayout container) {
        Scope scope = new Scope(activity);
        String user = scope.viewer;
        if (!handle(user)) {
            return;
        }
        // The cached profile supplies the first nickname; display falls back to the username when
        // it is absent or blank.
        JSONObject cached = activity.cachedProfile();
        String nick = display(cached, user);

        LinearLayout profile = activity.row();
        pad(activity, profile, 12);
        // Night detection reuses tone, because FILL maps to a different value only in night mode.
        boolean night = tone(activity, FILL) != FILL;
        GradientDrawable background = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                night
                        ? new int[]{-12306100, -13555644}
                        : new int[]{-2609, -1055745});
        background.setCornerRadius(activity.dp(15));
        profile.setBackground(background);

        ImageView avatar = image(activity, 60);
        avatar.setContentDescription(nick + "的头像");
        profile.addView(avatar, new LinearLayout.LayoutParams(
                activity.dp(60), activity.dp(60)));
        activity.api.avatar(avatar, user);

        LinearLayout identity = activity.column();
        LinearLayout.LayoutParams identityLayout =
                new LinearLayout.LayoutParams(0, -2, 1f);
        identityLayout.leftMargin = activity.dp(10);
        identityLayout.rightMargin = activity.dp(6);
        profile.addView(identity, identityLayout);

        TextView name = text(activity, nick, 21, TEXT, true);
        name.setMaxLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END);
        identity.addView(name, fill());
        TextView handle = text(activity, "@" + user, 13, PURPLE, true);
        handle.setMaxLines(1);
        handle.setEllipsize(TextUtils.TruncateAt.END);
        identity.addView(handle, fill());

        // The dialog re-checks the scope both when it opens and when an item is picked, since the
        // session can change while it is showing. The nickname editor receives the name currently
        // on screen, which may already be the server's value.
        TextView edit = activity.button("修改信息",
                tone(activity, FILL), () -> {
            if (!scope.valid()) {
                return;
            }
            new android.app.AlertDialog.Builder(activity)
                    .setTitle("修改信息")
                    .setItems(new CharSequence[]{"修改头像", "修改昵称"},
                            (dialog, index) -> {
                                if (!scope.valid()) {
                                    return;
                                }
                                if (index == 0) {
                                    activity.editAvatar();
                                } else {
                                    activity.editNickname(
                                            name.getText().toString());
                                }
                            })
                    .setNegativeButton("取消", null)
                    .show();
        });
        edit.setTextSize(13);
        edit.setMinWidth(0);
        edit.setPadding(activity.dp(8), activity.dp(6),
                activity.dp(8), activity.dp(6));
        // Wallet is added before edit, so the row reads avatar, identity, wallet, edit.
        TextView wallet = activity.button("钱包",
                tone(activity, AMBER), () -> {
            if (scope.valid()) {
                AccountPages.wallet(activity);
            }
        });
        wallet.setTextSize(13);
        wallet.setMinWidth(activity.dp(48));
        wallet.setMinHeight(activity.dp(44));
        wallet.setSingleLine();
        wallet.setPadding(activity.dp(7), 0, activity.dp(7), 0);
        LinearLayout.LayoutParams walletLayout =
                new LinearLayout.LayoutParams(-2, -2);
        walletLayout.rightMargin = activity.dp(6);
        profile.addView(wallet, walletLayout);
        edit.setSingleLine();
        edit.setMinHeight(activity.dp(44));
        profile.addView(edit, new LinearLayout.LayoutParams(-2, -2));
        activity.add(container, profile, 0);

        // Each tile shows a dash until its response fills it; a failed request leaves the dash.
        LinearLayout counters = activity.row();
        counters.setBackground(surface(activity));
        TextView following = tile(activity, counters, "关注");
        TextView followers = tile(activity, counters, "粉丝");
        TextView posts = tile(activity, counters, "动态");
        TextView likes = tile(activity, counters, "获赞");
        activity.add(container, counters, 10);

        // Two independent requests: the plain profile supplies nickname, posts and likes, and the
        // network=1 variant supplies following and follower counts. Either may arrive first or
        // fail alone.
        activity.api.get("/api/social-profile?user="
                + Uri.encode(user), (response, error) -> {
            if (error != null || response == null || !scope.valid()) {
                return;
            }
            // Keeps the cached nickname when the response has none.
            name.setText(display(response, nick));
            count(posts, response, "posts");
            count(likes, response, "likes");
        });
        activity.api.get("/api/social-profile?network=1&user="
                + Uri.encode(user), (response, error) -> {
            if (error != null || response == null || !scope.valid()) {
                return;
            }
            count(following, response, "following_count");
            count(followers, response, "follower_count");
        });
        // The own preview sits after the counters and before the settings row.
        attachPreview(activity, container, user, nick, true);
        activity.add(container, activity.profileSettings(), 10);
    }

    /**
     * Trimmed nickname from the object, or fallback when the object is null or the nickname is
     * blank.
     */
    private static String display(JSONObject object, String fallback) {
        String value = object == null
                ? "" : trim(object.optString("nickname"));
        return value.isEmpty() ? fallback : value;
    }

    /**
     * Adds an equal-weight cell with a number above a caption and returns the number view so
     * callers can update it later.
     */
    private static TextView tile(MainActivity activity,
                                 LinearLayout row, String label) {
        LinearLayout cell = activity.column();
        cell.setGravity(Gravity.CENTER);
        pad(activity, cell, 8);
        TextView number = text(activity, "—", 18, TEXT, true);
        number.setGravity(Gravity.CENTER);
        cell.addView(number, fill());
        TextView caption = text(activity, label, 12, MUTED, false);
        caption.setGravity(Gravity.CENTER);
        cell.addView(caption, fill());
        row.addView(cell, new LinearLayout.LayoutParams(0, -2, 1f));
        return number;
    }

    /**
     * A missing or null key leaves the current text. Negative numbers are clamped, so -3 shows as
     * 0.
     */
    private static void count(TextView view, JSONObject response, String key) {
        if (!response.has(key) || response.isNull(key)) {
            return;
        }
        view.setText(Long.toString(Math.max(0L, response.optLong(key))));
    }

    /**
     * Adds a hidden block at once, which fixes its place in container even if it is filled later.
     * For the viewer's own feed, a cached first post shows immediately and a fresh cache skips the
     * request. For another user the block stays hidden until a response carries at least one post.
     */
    static void attachPreview(MainActivity activity,
                              LinearLayout container,
                              String user, String nick, boolean own) {
        if (!handle(user)) {
            return;
        }
        Scope scope = new Scope(activity);
        LinearLayout block = activity.column();
        block.setVisibility(View.GONE);
        container.addView(block, fill());
        JSONObject cache = own ? cached(scope, "preview") : null;
        JSONArray cachedRows = cachedRows(cache);
        JSONObject latest = first(cachedRows);
        // With no cache the own card shows a loading line; with an empty cached list it shows the
        // no-posts line.
        if (own) {
            preview(scope, block, user, nick, true, latest,
                    cachedRows == null ? "正在加载…" : "还没有动态");
        }
        if (own && cachedRows != null
                && !stale(cache, System.currentTimeMillis())) {
            return;
        }

        // Requests a single post, since the card shows only the latest.
        activity.api.get(url(user, 1, "", ""),
                (response, error) -> {
                    // Drops the result if the session changed or the block is no longer a child of
                    // container.
                    if (!scope.valid()
                            || block.getParent() != container) {
                        return;
                    }
                    JSONArray rows = response == null
                            ? null : response.optJSONArray("items");
                    // On failure an existing cached card stays. Only an own card with nothing
                    // cached switches to the retry text.
                    if (error != null || rows == null) {
                        if (own && cachedRows == null) {
                            preview(scope, block, user, nick, true,
                                    null, "暂时无法读取，点开重试");
                        }
                        return;
                    }
                    JSONObject current = first(rows);
                    if (own) {
                        // The own preview cache is rewritten even when the list is empty, so a
                        // later visit shows the no-posts text instead of loading.
                        save(scope, "preview", rows, false);
                    }
                    if (current == null && !own) {
                        return;
                    }
                    // Redraws only when there was no cache or the first post's JSON text differs
                    // from the cached one, so an unchanged post does not rebuild the card. For
                    // another user cachedRows is always null, so any non-empty result is drawn.
                    if (cachedRows == null
                            || !java.util.Objects.equals(
                            latest == null ? null : latest.toString(),
                            current == null ? null : current.toString())) {
                        preview(scope, block, user, nick, own, current,
                                current != null ? "" : "还没有动态");
                    }
                });
    }

    /**
     * A post with no text body gets a generic photo-post label.
     */
    private static String summary(JSONObject item) {
        if (item == null) {
            return "";
        }
        String body = trim(item.optString("body"));
        return body.isEmpty() ? "照片动态" : body;
    }

    /**
     * Maps moderation states to labels. Any other status, including none, gives an empty string,
     * so no suffix is shown.
     */
    private static String status(JSONObject item) {
        switch (item.optString("status")) {
            case "pending":
                return "待审核";
            case "rejected":
                return "未通过审核";
            case "hidden":
                return "已隐藏";
            default:
                return "";
        }
    }

    /**
     * Keeps the first 16 characters and turns the T separator into a space. Shorter or missing
     * values give an empty string.
     */
    private static String date(JSONObject item) {
        String value = item.optString("created_at");
        return value.length() >= 16
                ? value.substring(0, 16).replace('T', ' ')
                : "";
    }

    /**
     * Rebuilds the whole card on each call, so repeated calls replace the card instead of
     * stacking. fallback shows only when latest is null, and the status suffix appears only on own
     * posts.
     */
    private static void preview(Scope scope,
                                LinearLayout block,
                                String user, String nick, boolean own,
                                JSONObject latest, String fallback) {
        MainActivity activity = scope.activity;
        block.removeAllViews();
        block.setVisibility(View.VISIBLE);
        LinearLayout row = activity.row();
        row.setBackground(surface(activity));
        pad(activity, row, 12);
        LinearLayout text = activity.column();
        row.addView(text, new LinearLayout.LayoutParams(
                0, -2, 1f));
        TextView title = text(activity,
                own ? "我的朋友圈" : "TA的朋友圈",
                15, TEXT, true);
        text.addView(title, fill());
        TextView body = text(activity,
                latest == null ? fallback : summary(latest),
                13, MUTED, false);
        body.setMaxLines(2);
        body.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(body, fill());
        if (latest != null) {
            String extra = own ? status(latest) : "";
            TextView meta = text(activity,
                    date(latest) + (extra.isEmpty() ? "" : " · " + extra),
                    11, MUTED, false);
            text.addView(meta, fill());
            // Only the first photo is considered, and a thumbnail appears only when its id passes
            // photoId.
            JSONArray photos = latest.optJSONArray("photos");
            JSONObject first = photos == null
                    ? null : photos.optJSONObject(0);
            String photo = first == null ? "" : first.optString("id");
            if (photoId(photo)) {
                ImageView thumb = image(activity, 44);
                thumb.setContentDescription("最近动态照片");
                LinearLayout.LayoutParams thumbLayout = new LinearLayout.LayoutParams(
                        activity.dp(44), activity.dp(44));
                thumbLayout.leftMargin = activity.dp(8);
                row.addView(thumb, thumbLayout);
                activity.api.photo(thumb, photo);
            }
        }
        TextView chevron = text(activity, "›", 23, PURPLE, true);
        chevron.setPadding(activity.dp(8), 0, 0, 0);
        row.addView(chevron);
        row.setFocusable(true);
        // Each tap opens a new Timeline carrying the scope captured when the card was built.
        row.setOnClickListener(click -> {
            if (scope.valid()) {
                new Timeline(scope, user, nick, own).open();
            }
        });
        LinearLayout.LayoutParams layout = fill();
        layout.topMargin = activity.dp(10);
        block.addView(row, layout);
    }

    /**
     * One open timeline page. ids keeps a post from being drawn twice across pages, and before and
     * prior hold the created_at and id of the last valid item as the paging cursor. busy blocks
     * overlapping loads, and sequence numbers each request so only the latest response is applied.
     */
    private static final class Timeline {
        final HashSet<String> ids = new HashSet<>();
        final Scope scope;
        final MainActivity activity;
        final String who, nick;
        final boolean own;
        View wrapper;
        LinearLayout rows;
        ScrollView scroll;
        TextView note, older;
        String before = "", prior = "";
        /**
         * loaded turns true after the first paint and suppresses the loading text on later loads;
         * more says whether another page may be requested.
         */
        boolean loaded, busy, more;
        int sequence;

        Timeline(Scope scopeValue, String user, String name,
                 boolean selfView) {
            scope = scopeValue;
            activity = scopeValue.activity;
            who = user;
            nick = name;
            own = selfView;
        }

        /**
         * Builds the page and wires refresh, older-posts and scroll-triggered loading. It then
         * registers the close handler, paints any cached data and schedules a network load when
         * needed.
         */
        void open() {
            LinearLayout root = activity.column();
            root.setBackgroundColor(tone(activity, BASE));
            root.addView(activity.titled(own
                    ? "我的朋友圈" : nick + "的朋友圈",
                    null, null));
            LinearLayout content = activity.scrollContent(root);
            TextView refresh = activity.button("刷新",
                    tone(activity, FILL),
                    () -> load(false));
            content.addView(refresh, fill());
            rows = activity.column();
            content.addView(rows, fill());
            note = text(activity, "", 13, MUTED, false);
            pad(activity, note, 7);
            content.addView(note, fill());
            older = activity.button("查看更多",
                    tone(activity, FILL),
                    () -> load(true));
            older.setVisibility(View.GONE);
            content.addView(older, fill());
            wrapper = MomentsPullRefresh.wrap(root, content, refresh);
            // Scroll paging is wired only when scrollContent placed content directly inside a
            // ScrollView.
            if (content.getParent() instanceof ScrollView) {
                scroll = (ScrollView) content.getParent();
                scroll.setFillViewport(true);
                // Loads the next page when scrolling down with under 160dp left below the
                // viewport, and only while more is set and nothing is loading. Example: content
                // bottom 3000px, y 1900 and height 1000 leave 100px, so load(true) runs whenever
                // 160dp exceeds 100px.
                scroll.setOnScrollChangeListener((view, x, y, oldX, oldY) -> {
                    if (y <= oldY || !more || busy) {
                        return;
                    }
                    int remaining = content.getBottom()
                            - y - scroll.getHeight();
                    if (remaining < activity.dp(160)) {
                        load(true);
                    }
                });
            }
            // Bumping sequence here makes any response still in flight fail its attempt check. Own
            // timelines and invalid scopes close the detail, while another user's timeline goes to
            // openPerson.
            activity.showDetail(wrapper, () -> {
                sequence++;
                if (own || !scope.valid()) {
                    activity.closeDetail();
                } else {
                    activity.openPerson(who);
                }
            });
            // The own page paints the cached history, or else the one-item preview cache with
            // paging off. Another user's page starts empty.
            JSONObject history = own ? cached(scope, "history") : null;
            JSONArray cachedItems = cachedRows(history);
            if (cachedItems != null) {
                paint(cachedItems, history.optBoolean("has_more"), false);
            } else if (own) {
                JSONArray headOnly = cachedRows(cached(scope, "preview"));
                if (headOnly != null) {
                    paint(headOnly, false, false);
                }
            }
            // The network load runs when there is no history cache or it is stale, which is always
            // the case for another user. Posting defers it until the wrapper is attached, because
            // load refuses to run on a detached wrapper.
            if (cachedItems == null || stale(history,
                    System.currentTimeMillis())) {
                wrapper.post(() -> load(false));
            }
        }

        /**
         * older fetches the page after the cursor and appends it; otherwise the first page
         * replaces everything. Calls are ignored while busy, after the session ends, when
         * off-window, or for an older page without more or a cursor.
         */
        void load(boolean older) {
            if (!scope.valid()
                    || !wrapper.isAttachedToWindow()
                    || busy || (older && (!more || before.isEmpty()))) {
                return;
            }
            busy = true;
            this.older.setEnabled(false);
            if (!loaded) {
                note.setText("正在加载…");
            }
            // Each request takes a new number, and a reply whose number no longer matches sequence
            // is discarded before busy is cleared.
            final int attempt = ++sequence;
            activity.api.get(url(who, 12, older ? before : "",
                    older ? prior : ""),
                    (response, error) -> {
                        if (attempt != sequence
                                || !scope.valid()
                                || !wrapper.isAttachedToWindow()) {
                            return;
                        }
                        busy = false;
                        this.older.setEnabled(true);
                        JSONArray rows = response == null
                                ? null : response.optJSONArray("items");
                        // On failure the rows already shown stay, and the note asks for a
                        // pull-to-refresh retry.
                        if (error != null || rows == null) {
                            note.setText("暂时无法读取动态，下拉刷新重试。");
                            note.setVisibility(View.VISIBLE);
                            return;
                        }
                        // A new first page of the viewer's own feed rewrites the history cache and
                        // a one-item preview cache, so the profile preview shows the same newest
                        // post. Older pages are never cached.
                        if (own && !older) {
                            save(scope, "history", rows,
                                    response.optBoolean("has_more"));
                            JSONArray preview = new JSONArray();
                            if (rows.optJSONObject(0) != null) {
                                preview.put(rows.optJSONObject(0));
                            }
                            save(scope, "preview", preview, false);
                        }
                        paint(rows, response.optBoolean("has_more"), older);
                    });
        }

        /**
         * preserve appends to the existing rows; otherwise rows, seen ids and cursor are reset
         * first.
         */
        void paint(JSONArray items, boolean hasMore,
                   boolean preserve) {
            if (!preserve) {
                ids.clear();
                rows.removeAllViews();
                before = "";
                prior = "";
            }
            loaded = true;
            // An empty page ends paging even when the server reports has_more.
            more = hasMore && items.length() > 0;
            for (int index = 0; index < items.length(); index++) {
                JSONObject item = items.optJSONObject(index);
                if (item == null) {
                    continue;
                }
                String id = item.optString("id");
                String created = item.optString("created_at");
                // Items without a UUID-shaped id or a created_at are skipped and do not move the
                // cursor.
                if (!photoId(id) || created.isEmpty()) {
                    continue;
                }
                // The cursor advances even for duplicates, so a page made only of posts already
                // shown still moves forward. Example: if the last valid item of a page is already
                // shown, before and prior take its values but no view is added.
                before = created;
                prior = id;
                if (!ids.add(id)) {
                    continue;
                }
                activity.add(rows, post(item), 8);
            }
            // If no valid item was seen since the reset there is no cursor, so paging turns off.
            if (before.isEmpty()) {
                more = false;
            }
            older.setVisibility(more ? View.VISIBLE : View.GONE);
            // The empty-state note depends on every id seen since the last reset, not only on this
            // page.
            note.setText(ids.isEmpty() ? "还没有动态。" : "");
            note.setVisibility(ids.isEmpty() ? View.VISIBLE : View.GONE);
        }

        /**
         * Builds one post card: avatar and name line, date with an own-only status, an optional
         * body, up to three photos, and a like and reply line.
         */
        View post(JSONObject item) {
            LinearLayout card = activity.column();
            pad(activity, card, 13);
            card.setBackground(surface(activity));
            LinearLayout head = activity.row();
            ImageView avatar = image(activity, 35);
            avatar.setContentDescription(nick + "的头像");
            head.addView(avatar, new LinearLayout.LayoutParams(
                    activity.dp(35), activity.dp(35)));
            activity.api.avatar(avatar, who);
            LinearLayout heading = activity.column();
            heading.setPadding(activity.dp(8), 0, 0, 0);
            head.addView(heading, new LinearLayout.LayoutParams(-1, -2));
            // The name line uses the item's nickname, falling back to the timeline's nick.
            heading.addView(text(activity, display(item, nick)
                            + "  @" + who,
                    14, PURPLE, true), fill());
            String extra = own ? status(item) : "";
            heading.addView(text(activity, date(item)
                            + (extra.isEmpty()
                            ? ""
                            : " · " + extra),
                    11, MUTED, false), fill());
            card.addView(head, fill());
            String body = trim(item.optString("body"));
            if (!body.isEmpty()) {
                activity.add(card, text(activity, body,
                        16, TEXT, false), 7);
            }
            JSONArray photos = item.optJSONArray("photos");
            if (photos != null && photos.length() > 0) {
                LinearLayout grid = activity.row();
                // Only the first three entries are examined and invalid ids are skipped, so fewer
                // than three may appear, and each description keeps the photo's original position.
                for (int index = 0;
                     index < Math.min(3, photos.length()); index++) {
                    JSONObject photo = photos.optJSONObject(index);
                    String id = photo == null
                            ? "" : photo.optString("id");
                    if (!photoId(id)) {
                        continue;
                    }
                    ImageView view = image(activity, 94);
                    view.setContentDescription(
                            "查看朋友圈照片 " + (index + 1));
                    activity.api.photo(view, id);
                    LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                            0, activity.dp(94), 1f);
                    layout.rightMargin = activity.dp(4);
                    grid.addView(view, layout);
                    // Tapping a photo shows a larger copy in a dialog, provided the scope is still
                    // valid.
                    view.setOnClickListener(click -> {
                        if (!scope.valid()) {
                            return;
                        }
                        ImageView large = new ImageView(activity);
                        large.setAdjustViewBounds(true);
                        large.setMinimumHeight(activity.dp(200));
                        activity.api.photo(large, id, false);
                        new android.app.AlertDialog.Builder(activity)
                                .setView(large)
                                .setPositiveButton("关闭", null)
                                .show();
                    });
                }
                // The grid is added only when at least one photo passed the id check.
                if (grid.getChildCount() > 0) {
                    activity.add(card, grid, 8);
                }
            }
            // liked picks a filled or outlined heart, and missing counts show as 0 through optInt.
            TextView stats = text(activity,
                    (item.optBoolean("liked") ? "♥ " : "♡ ")
                            + item.optInt("likes")
                            + "  ·  回复 " + item.optInt("replies"),
                    12, MUTED, false);
            activity.add(card, stats, 8);
            return card;
        }
    }
}
