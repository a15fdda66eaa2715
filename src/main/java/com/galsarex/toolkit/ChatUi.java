/*
 * Builds the chat and contacts tabs and the detail screens that open from them: a conversation
 * view, a followers list and a profile page. Two runnables drive background work on the
 * main-looper handler. poll refreshes whichever screen is attached. backfill runs syncNext, which
 * works through a queue of SyncPage fetches for the inbox list, each direct-message thread and the
 * two AI channels, writes results into ChatHistory and uploads pending AI messages, all under a
 * per-minute request budget. detailMode says which screen is live. beginDetail and goBack bump
 * generation, and every async reply compares its captured generation, serial or sync epoch and the
 * current username before it touches state, so replies for a screen or account that is gone are
 * dropped.
 */
package com.galsarex.toolkit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ChatUi {
    /**
     * Every delayed runnable is posted on ui, so removeCallbacks on this one handler is enough to
     * cancel poll, backfill or a follower read check.
     */
    final MainActivity a; final SharedPreferences local; final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * The inbox list page is queued again at most every 180 s, and the two AI channels at most
     * every 90 s, both measured on the elapsedRealtime clock.
     */
    private static final long BACKFILL_INTERVAL = 180_000, ROTATE_INTERVAL = 90_000;
    /**
     * A failed AI upload waits 30 s before it is tried again. REQUEST_WINDOW is the length of the
     * budget window that REQUEST_BUDGET counts against.
     */
    private static final long RETRY_UPLOAD_INTERVAL = 30_000, REQUEST_WINDOW = 60_000;
    /**
     * At most 18 sync steps (page fetches plus uploads) may start per 60-second window; when this
     * is reached syncNext sleeps until the window ends.
     */
    private static final int REQUEST_BUDGET = 18;
    /**
     * fetches is the sync work queue: list pages are pushed to the front and thread pages to the
     * back. started holds thread ids already queued once, so addConversation does not queue them
     * again until an entry is removed.
     */
    private final ArrayDeque<SyncPage> fetches = new ArrayDeque<>(); private final HashSet<String> started = new HashSet<>();
    /**
     * Maps conversation id to the updated_at value last seen in a list page. listConversation
     * compares against it to spot new activity.
     */
    private final Map<String, String> knownActivity = new HashMap<>();
    /**
     * The account the sync state belongs to. An empty value means sync is reset, and resync will
     * not reschedule.
     */
    private String syncOwner = "";
    /**
     * HELP and AVATAR are the pseudo peer ids of the two AI channels. They double as channel keys
     * in ChatHistory and as preference key qualifiers.
     */
    private final ChatHistory disk; private static final int YELLOW = 0xFFFFE588; static final String AVATAR = "ai:avatar"; static final String HELP = "ai:help";
    private static final String NETWORK = "/api/social-profile?network=1", PROFILE = "/api/social-profile";
    private static final String FOLLOW = "/api/social-profile?network=1&view=friends";
    private static final String FOLLOWERS = "/api/social-profile?network=1&view=followers";
    private static final String DM = "/api/direct-messages"; private static final LinearLayout.LayoutParams MATCH = new LinearLayout.LayoutParams(-1, -2);
    /**
     * Held as fields so that removeCallbacks matches the exact instance that postDelayed queued.
     */
    private final Runnable poll = this::refresh, backfill = this::syncNext;
    /**
     * generation is bumped on every screen change and checked by same(). listSerial identifies the
     * newest list refresh. presence is the elapsedRealtime time of the last presence ping, or 0
     * before any.
     */
    private boolean paused, contactMode, hasOlder, processing, recording, starting, sending, syncing; private long generation, listSerial, presence;
    /**
     * syncListDue and syncAiDue are elapsedRealtime deadlines for requeueing list and AI pages.
     * budgetSince is the start of the current budget window and pagesUsed counts steps taken in
     * it.
     */
    private long syncEpoch, syncListDue, syncAiDue, nextUploadAt, budgetSince; private int pagesUsed; private LinearLayout rows, messages, composer, actions; private View tabRoot, detailRoot;
    private EditText input; private ScrollView log; private TextView hint, send, older, toolbarTitle, subtitle, followBadge, followHint; private FrameLayout voice;
    /**
     * followersReturn is true while a profile opened from the followers screen is showing, so that
     * back returns to that screen.
     */
    private String contactsProblem; private FollowerScreen followerScreen; private boolean followersReturn;
    /**
     * detailMode is "" on a tab, otherwise "chat", "followers" or "profile". activePeer is a
     * lowercased handle or one of the AI constants, and activeThread is the DM thread id (empty
     * for AI chats).
     */
    private volatile String detailMode = "", activePeer = ""; private String activeThread = "", activeName = "", parentPeer = "";
    /**
     * observed holds the signature of the last render and lets identical content skip a rebuild.
     * requestInFlight names a pending thread or follow action, empty when none. draftId and
     * draftText let a failed send reuse its id.
     */
    private String observed = "", requestInFlight = "", draftId = "", draftText = ""; private int visibleStart;
    /**
     * Own posts keyed by id, in the order they arrived, so the last value is the oldest loaded
     * post and serves as the paging cursor.
     */
    private final LinkedHashMap<String, JSONObject> ownPosts = new LinkedHashMap<>(); private LinearLayout ownFeed;
    private boolean ownLoading, ownMore; private String ownError; private VoiceGlyph voiceIcon;
    /**
     * marked is the message id whose read receipt is in flight or done. history is the loaded
     * slice of the open conversation, oldest first.
     */
    private String marked = ""; private JSONArray history = new JSONArray();
    /**
     * byHandle holds the inbox entries from the last list render, keyed by username. drafts keeps
     * unsent composer text keyed by key("draft", peer).
     */
    private final Map<String, JSONObject> byHandle = new LinkedHashMap<>(); private final Map<String, String> drafts = new LinkedHashMap<>();
    /**
     * The current DM thread record. Its can_send flag decides whether the composer is shown and
     * whether submit sends.
     */
    private JSONObject thread;

    /**
     * State of one followers screen, tied to the account that opened it. serial discards stale
     * loads, and dots maps unread event ids to their dot views. acknowledged holds event ids the
     * server confirmed as read, and pending holds usernames with a follow-back in flight.
     */
    private static final class FollowerScreen {
        final String owner; boolean loading, loaded, more, ackInFlight; long serial; String problem;
        LinearLayout root, list; ScrollView scroll; Runnable readCheck;
        final LinkedHashMap<String, JSONObject> items = new LinkedHashMap<>();
        final LinkedHashMap<String, TextView> dots = new LinkedHashMap<>();
        final HashSet<String> acknowledged = new HashSet<>(), pending = new HashSet<>();
        FollowerScreen(String owner) { this.owner = owner; }
    }

    /**
     * One page for background sync. before == null asks for the newest page. anchor is the newest
     * id saved after an earlier complete walk, and meeting it stops paging. newest carries the
     * head id of the first page through later pages so it can be saved as the next anchor.
     */
    private static final class SyncPage {
        final String channel; final JSONObject before; final String anchor, newest;
        SyncPage(String channel, JSONObject before) { this(channel, before, "", ""); }
        SyncPage(String channel, JSONObject before, String anchor, String newest) {
            this.channel = channel; this.before = before; this.anchor = anchor; this.newest = newest;
        }
    }

    /**
     * Chat preferences live in their own private file. ChatHistory shares the same
     * SharedPreferences object.
     */
    ChatUi(MainActivity a) {
        this.a = a; local = a.getSharedPreferences("alder_chat_v2", Context.MODE_PRIVATE);
        disk = new ChatHistory(a, local);
    }
    int dp(int value) { return a.dp(value); }
    /**
     * Night mode comes from the current configuration on every call, so each palette getter below
     * returns the colour for the mode in force when a view is built.
     */
    private boolean night() { return (a.getResources().getConfiguration().uiMode
            & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES; }
    private int bg() { return night() ? 0xFF21182E : 0xFFF5EFFD; }
    private int ink() { return night() ? 0xFFFAF4FF : 0xFF29213B; }
    private int muted() { return night() ? 0xFFD8C9E9 : 0xFF6A5B7D; }
    private int purple() { return night() ? 0xFFDCC2FF : 0xFF52319C; }
    private int line() { return night() ? 0xFF59436D : 0xFFDED0EF; }
    private int card() { return night() ? 0xFF30243E : 0xFFFFFCFF; }
    private int mine() { return night() ? 0xFF563C72 : 0xFFE6D6FF; }
    private GradientDrawable shape(int color, int radius, boolean border) {
        GradientDrawable drawable = new GradientDrawable(); drawable.setCornerRadius(dp(radius)); drawable.setColor(color);
        if (border) drawable.setStroke(dp(1), line()); return drawable;
    }
    private GradientDrawable gradient() {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, night()
                ? new int[] {0xFF322144, 0xFF392858} : new int[] {0xFFFFF0C1, 0xFFEDE0FF});
        drawable.setCornerRadius(dp(17)); drawable.setStroke(dp(1), line()); return drawable;
    }
    /**
     * The ripple colour also follows night mode. The shape from shape() is the visible content
     * under it.
     */
    private RippleDrawable ripple(int color, int radius, boolean border) {
        return new RippleDrawable(ColorStateList.valueOf(night() ? 0x30FFFFFF : 0x207047B0), shape(color, radius, border), null);
    }
    private LinearLayout column() { LinearLayout layout = new LinearLayout(a); layout.setOrientation(LinearLayout.VERTICAL); return layout; }
    private LinearLayout row() { LinearLayout layout = new LinearLayout(a); layout.setGravity(Gravity.CENTER_VERTICAL); return layout; }
    private TextView text(String value, int size, int color, boolean bold) {
        TextView view = new TextView(a); view.setText(value); view.setTextSize(size); view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return view;
    }
    private TextView button(String value, boolean primary, Runnable action) {
        TextView view = text(value, 14, primary ? 0xFF29213B : purple(), true); view.setGravity(Gravity.CENTER);
        view.setPadding(dp(12), dp(8), dp(12), dp(8)); view.setMinHeight(dp(42));
        view.setBackground(ripple(primary ? YELLOW : card(), 11, true));
        view.setOnClickListener(ignored -> action.run()); return view;
    }
    private void spacer(LinearLayout parent, int height) { parent.addView(new View(a), new LinearLayout.LayoutParams(1, dp(height))); }
    private void separator(LinearLayout parent) {
        View view = new View(a); view.setBackgroundColor(line()); parent.addView(view, new LinearLayout.LayoutParams(-1, dp(1)));
    }
    /**
     * Returns fallback only when object is null or has no nickname key; a present but empty
     * nickname comes back as "".
     */
    private static String name(JSONObject object, String fallback) { return object == null ? fallback : object.optString("nickname", fallback); }
    /**
     * Compares case-insensitively with the signed-in username, and null is never self.
     */
    private boolean self(String username) { return username != null && username.equalsIgnoreCase(a.api.username()); }
    private boolean isAi(String peer) { return HELP.equals(peer) || AVATAR.equals(peer); }
    private String aiName(String peer) { return HELP.equals(peer) ? "网站客服" : "Alder 分身"; }
    private static boolean handle(String value) { return value != null && value.matches("[A-Za-z0-9_]{3,32}"); }
    /**
     * Signed-in needs both the logged-in state and a non-empty username. Cache reads and writes
     * below are skipped otherwise.
     */
    private boolean signed() { return a.loggedIn() && !a.api.username().isEmpty(); }
    /**
     * Preference keys are prefixed by the account, for example "alice:list:dm". clearAccountCache
     * depends on this prefix.
     */
    private String key(String scope, String qualifier) { return a.api.username() + ":" + scope + ":" + qualifier; }
    private static String encodeQuery(String value) { return Uri.encode(value); }
    /**
     * Arguments alternate key and value. Any exception, such as a trailing key without a value or
     * a non-String key, stops filling and returns the pairs put so far.
     */
    private static JSONObject json(Object... values) {
        JSONObject object = new JSONObject();
        try { for (int index = 0; index < values.length; index += 2) object.put((String) values[index], values[index + 1]); }
        catch (Exception ignored) {} return object;
    }
    /**
     * Returns an empty array when signed out, or when the stored text is not a JSON array.
     */
    private JSONArray cached(String name) {
        if (!signed()) return new JSONArray();
        try { return new JSONArray(local.getString(name, "[]")); } catch (Exception ignored) { return new JSONArray(); }
    }
    /**
     * Nothing is written while signed out, so a cache can never be stored under an empty account
     * prefix.
     */
    private void save(String name, JSONArray value) { if (signed()) local.edit().putString(name, value.toString()).apply(); }
    private static JSONObject obj(JSONArray array, int index) { return array == null ? null : array.optJSONObject(index); }
    private static boolean attached(View view) { return view != null && view.isAttachedToWindow(); }

    /**
     * Builds a square avatar. The help peer gets a star on a yellow tile and no image. Every other
     * peer gets its initial, with an ImageView stacked on top that the bundled asset (AVATAR) or
     * the api (valid handles) may fill. Any other peer, such as "", keeps only the initial.
     */
    private FrameLayout portrait(String peer, String displayName, int dpSize) {
        FrameLayout layout = new FrameLayout(a);
        layout.setLayoutParams(new LinearLayout.LayoutParams(dp(dpSize), dp(dpSize)));
        layout.setBackground(shape(HELP.equals(peer) ? YELLOW : mine(), 10, false)); layout.setClipToOutline(true);
        // Takes the first code point rather than the first char, so a leading surrogate pair stays
        // whole. A blank name falls back to ✦.
        String initial = displayName == null || displayName.trim().isEmpty()
                ? "✦" : new String(Character.toChars(displayName.trim().codePointAt(0)));
        // The label grows to 23sp for portraits of 54dp or more, and is 17sp otherwise.
        TextView label = text(HELP.equals(peer) ? "★" : initial, dpSize >= 54 ? 23 : 17,
                HELP.equals(peer) ? 0xFF29213B : purple(), true);
        label.setGravity(Gravity.CENTER); layout.addView(label, new FrameLayout.LayoutParams(-1, -1));
        if (!HELP.equals(peer)) {
            ImageView image = new ImageView(a); image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            layout.addView(image, new FrameLayout.LayoutParams(-1, -1));
            if (AVATAR.equals(peer)) try (InputStream source = a.getAssets().open("alder-avatar.png")) {
                image.setImageDrawable(Drawable.createFromStream(source, null));
            } catch (Exception ignored) {} else if (handle(peer)) a.api.avatar(image, peer);
        }
        return layout;
    }
    /**
     * Builds a gradient card with the help portrait, a small kicker line, a large title and an
     * optional body. A null body leaves the body line out.
     */
    private LinearLayout banner(String kicker, String title, String body) {
        LinearLayout layout = row(); layout.setBackground(gradient()); layout.setPadding(dp(13), dp(11), dp(13), dp(11));
        layout.addView(portrait(HELP, "", 44)); LinearLayout copy = column();
        LinearLayout.LayoutParams copyParams = new LinearLayout.LayoutParams(0, -2, 1); copyParams.leftMargin = dp(11); layout.addView(copy, copyParams);
        copy.addView(text(kicker, 10, purple(), true)); copy.addView(text(title, 22, ink(), true));
        if (body != null) copy.addView(text(body, 13, muted(), false)); return layout;
    }
    private LinearLayout block() { LinearLayout layout = column(); layout.setBackground(shape(card(), 16, true)); return layout; }
    private void tag(LinearLayout parent, String value) {
        TextView view = text(value, 12, purple(), true); view.setPadding(dp(13), dp(12), dp(12), dp(5)); parent.addView(view, MATCH);
    }
    private void note(LinearLayout parent, String value) {
        TextView view = text(value, 13, muted(), false); view.setPadding(dp(13), dp(12), dp(12), dp(14));
        parent.addView(view, MATCH);
    }
    /**
     * Builds one tappable list row: portrait, single-line ellipsized title, an optional one-line
     * body and an optional trailing badge. A separator is always appended after the row.
     */
    private void item(LinearLayout parent, String peer, String title, String body, String badge, Runnable action) {
        LinearLayout layout = row(); layout.setMinimumHeight(dp(61)); layout.setPadding(dp(11), dp(7), dp(10), dp(7));
        layout.setBackground(ripple(0, 11, false)); layout.addView(portrait(peer, title, 42));
        LinearLayout copy = column(); LinearLayout.LayoutParams copyParams = new LinearLayout.LayoutParams(0, -2, 1);
        copyParams.leftMargin = dp(10); layout.addView(copy, copyParams); TextView heading = text(title, 16, ink(), true);
        heading.setSingleLine(); heading.setEllipsize(TextUtils.TruncateAt.END); copy.addView(heading);
        if (body != null && !body.isEmpty()) { TextView above = text(body, 13, muted(), false); above.setSingleLine(); above.setEllipsize(TextUtils.TruncateAt.END); copy.addView(above); }
        if (badge != null && !badge.isEmpty()) {
            TextView unread = text(badge, 12, purple(), true); unread.setPadding(dp(7), 0, 0, 0);
            UnreadBadge.decorateTrailing(unread, badge); layout.addView(unread);
        }
        layout.setOnClickListener(ignored -> action.run()); parent.addView(layout, MATCH); separator(parent);
    }

    View chatTab() { return tab(false); }
    View contactsTab() { return tab(true); }
    /**
     * Builds a tab from scratch on every call. Bumping generation and clearing the detail fields
     * makes replies for any earlier screen fail same(). While signed out only a note is shown, no
     * attach listener is added and no polling starts.
     */
    private View tab(boolean contacts) {
        contactMode = contacts; contactsProblem = null; generation++; observed = "";
        detailMode = ""; detailRoot = null; parentPeer = ""; LinearLayout layout = column(); layout.setBackgroundColor(bg());
        boolean loggedIn = signed();
        layout.addView(Appearance.tabHeader(a, contacts, "通讯录", "聊天"));
        if (!loggedIn) {
            note(layout, "登录后才能使用" + (contacts ? "通讯录" : "聊天") + "。"); tabRoot = layout; return layout;
        }
        ScrollView scroll = new ScrollView(a); scroll.setFillViewport(false); scroll.setVerticalScrollBarEnabled(false);
        layout.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1)); LinearLayout content = column();
        content.setPadding(dp(13), dp(12), dp(13), dp(18)); scroll.addView(content);
        spacer(content, 8);
        content.addView(button(contacts ? "＋ 查找帐号" : "＋ 发起聊天", false,
                () -> find(contacts ? "查找帐号" : "发起聊天")), MATCH);
        if (contacts) {
            spacer(content, 8); LinearLayout follows = row(); follows.setPadding(dp(11), dp(7), dp(10), dp(7));
            follows.setBackground(ripple(card(), 14, true)); follows.setMinimumHeight(dp(61));
            follows.addView(portrait("", "关", 42)); LinearLayout followCopy = column();
            LinearLayout.LayoutParams followParams = new LinearLayout.LayoutParams(0, -2, 1); followParams.leftMargin = dp(10);
            follows.addView(followCopy, followParams); followCopy.addView(text("新关注", 16, ink(), true));
            followCopy.addView(followHint = text("查看谁关注了你", 13, muted(), false));
            followBadge = text("", 12, Color.WHITE, true); followBadge.setGravity(Gravity.CENTER);
            followBadge.setMinWidth(dp(23)); followBadge.setPadding(dp(6), dp(2), dp(6), dp(2));
            followBadge.setBackground(shape(0xFFB7264D, 13, false)); followBadge.setVisibility(View.GONE); follows.addView(followBadge);
            follows.addView(text("  ›", 19, purple(), true)); follows.setFocusable(true);
            follows.setOnClickListener(ignored -> openFollowers()); content.addView(follows, MATCH);
        } else { followBadge = null; followHint = null; }
        spacer(content, 8); content.addView(rows = column(), MATCH);
        tabRoot = layout;
        // Cached lists are drawn before any request, so the tab is not blank while the first
        // refresh is running.
        renderList(cached(key("list", "dm")), cached(key("list", "contacts")), "");
        // Attaching the tab resumes polling and sync. Detaching cancels polling only when no
        // detail screen is up, because the detail's own listener owns polling then.
        layout.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) {
                if (view == tabRoot) resume();
            }
            @Override public void onViewDetachedFromWindow(View view) {
                if (view == tabRoot && detailRoot == null) ui.removeCallbacks(poll);
            }
        });
        return layout;
    }

    /**
     * Asks for a handle and opens its profile. The positive button's listener is replaced after
     * the dialog shows, because the default handler would dismiss the dialog even when the input
     * is invalid.
     */
    private void find(String title) {
        if (!signed()) return;
        EditText text = new EditText(a); text.setSingleLine(true); text.setHint("输入账号 ID，例如 @alder");
        text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        FrameLayout dialogLayout = new FrameLayout(a); dialogLayout.setPadding(dp(20), dp(6), dp(20), 0);
        dialogLayout.addView(text); AlertDialog dialog = new AlertDialog.Builder(a)
                .setTitle(title).setView(dialogLayout).setNegativeButton("取消", null)
                .setPositiveButton("打开主页", null).create();
        dialog.setOnShowListener(ready -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(ignored -> {
            // The input is trimmed, a leading @ is dropped and the result is lowercased; for
            // example " @Alder_1 " becomes "alder_1".
            String value = text.getText().toString().trim().replaceFirst("^@", "").toLowerCase(Locale.ROOT);
            if (!handle(value)) { text.setError("请输入完整账号 ID"); return; }
            dialog.dismiss(); profile(value);
        })); dialog.show();
    }

    /**
     * Removes this account's preference keys except those whose scope segment is dm or ai, and
     * drops its drafts. Keys such as "user:list:dm" start with "user:list", so they are removed as
     * well.
     */
    void clearAccountCache() {
        String account = a.api.username(); if (account.isEmpty()) return;
        String prefix = account + ":"; SharedPreferences.Editor editor = local.edit();
        for (String key : local.getAll().keySet()) if (key.startsWith(prefix) && !key.startsWith(prefix + "dm:")
                && !key.startsWith(prefix + "ai:")) editor.remove(key); editor.apply();
        drafts.keySet().removeIf(key -> key.startsWith(prefix));
    }

    /**
     * Bumping generation and listSerial makes pending tab, list and contacts replies fail their
     * checks. abandonComposer runs before the views are nulled so the draft is still saved.
     */
    void deactivate() {
        generation++; listSerial++; ui.removeCallbacks(poll);
        if (followerScreen != null && followerScreen.readCheck != null) ui.removeCallbacks(followerScreen.readCheck);
        followerScreen = null; followersReturn = false; followBadge = null; followHint = null;
        abandonComposer();
        tabRoot = null; detailRoot = null; rows = null; detailMode = ""; parentPeer = "";
        observed = ""; byHandle.clear();
    }

    /**
     * Stops polling and sync. A recording or transcription in progress is cancelled, and the hint
     * says so.
     */
    void pause() {
        paused = true; ui.removeCallbacks(poll); ui.removeCallbacks(backfill);
        if (recording || processing) {
            a.cancelSpeech(); resetVoice();
            message("录音已取消。");
        }
    }
    /**
     * Polling restarts after 80 ms and sync after onSignedIn's delay. An open followers screen
     * rechecks which unread dots are visible.
     */
    void resume() {
        paused = false; schedule(80); onSignedIn();
        if (activeFollowers(followerScreen)) queueVisibleRead(followerScreen, 300);
    }

    /**
     * Signing out resets sync with an empty owner, and an account switch resets it to the new one.
     * When a step is already running its callback reschedules itself, so nothing is posted here.
     */
    void onSignedIn() {
        if (!signed()) { resetSync(""); return; }
        String account = a.api.username();
        if (!account.equals(syncOwner)) resetSync(account);
        if (paused || syncing) return;
        ui.removeCallbacks(backfill); ui.postDelayed(backfill, 200);
    }

    /**
     * Bumping syncEpoch makes replies of requests already sent get ignored. Zeroing the due times
     * and budget makes the next syncNext queue the list and AI pages at once and open a new
     * window.
     */
    private void resetSync(String owner) {
        syncEpoch++; syncOwner = owner; fetches.clear(); started.clear(); knownActivity.clear();
        syncing = false; ui.removeCallbacks(backfill); syncListDue = syncAiDue = nextUploadAt = budgetSince = 0; pagesUsed = 0;
    }

    /**
     * Reschedules the sync only when it is not paused and the sync owner is still the signed-in
     * account, so a stale chain stops by itself.
     */
    private void resync(long delay) {
        ui.removeCallbacks(backfill);
        if (!paused && !syncOwner.isEmpty()
                && syncOwner.equals(a.api.username())) ui.postDelayed(backfill, delay);
    }

    /**
     * Only well-formed ids are queued. A duplicate makes started.add return false, so each thread
     * is fetched once until listConversation or a failed page removes it from started.
     */
    private void addConversation(String threadId) {
        if (ChatHistory.id(threadId) && started.add(threadId)) fetches.addLast(firstPage(threadId));
    }

    /**
     * A first page has no cursor. It carries the saved anchor so paging can stop where the last
     * complete walk began.
     */
    private SyncPage firstPage(String channel) {
        return new SyncPage(channel, null, local.getString(key("anchor", channel), ""), "");
    }

    /**
     * On first sighting the conversation is only queued if new. When updated_at changed, for
     * example from t1 to t2, and no page of it is queued, it is dropped from started so that
     * addConversation queues it again.
     */
    private void listConversation(JSONObject item) {
        String channel = item.optString("id"), activity = item.optString("updated_at");
        String previous = knownActivity.put(channel, activity);
        if (previous != null && !previous.equals(activity)) {
            // A conversation with new activity is fetched again unless a page of it is still queued.
            boolean queued = false;
            for (SyncPage page : fetches) if (channel.equals(page.channel)) { queued = true; break; }
            if (!queued) started.remove(channel);
        }
        addConversation(channel);
    }

    private String aiServerName(String peer) { return HELP.equals(peer) ? "help" : "avatar"; }
    /**
     * A null peer gives the upload URL, with no peer parameter. HELP gives
     * "...?ai_sessions=1&peer=help".
     */
    private String aiSyncUrl(String peer) {
        return DM + "?ai_sessions=1" + (peer == null ? "" : "&peer=" + aiServerName(peer));
    }
    /**
     * AI chats are stored under the peer constant and DM chats under the thread id.
     */
    private String channel() { return isAi(activePeer) ? activePeer : activeThread; }

    /**
     * Run before any read of a channel, so data kept under the older layout is moved over first.
     */
    private void importLegacy(String owner, String channel) {
        disk.migrate(owner, isAi(channel) ? "ai" : "dm", channel, channel);
    }
    private JSONObject lastSaved(String channel) {
        String account = a.api.username();
        if (account.isEmpty() || channel.isEmpty()) return null;
        importLegacy(account, channel); return disk.newest(account, channel);
    }
    /**
     * A null or invalid cursor yields "", which asks for the newest page. Otherwise the before and
     * prior parameters carry the cursor's created_at and id.
     */
    private static String pageQuery(JSONObject before) {
        return !ChatHistory.validCursor(before) ? ""
                : "&before=" + encodeQuery(before.optString("created_at"))
                + "&prior=" + encodeQuery(before.optString("id"));
    }
    // Background sync: one request at a time, limited to a page budget per minute; pending AI
    // messages are uploaded between page fetches.
    private void syncNext() {
        // syncing makes the loop single-flight: only one fetch or upload is outstanding at a time.
        if (paused || !signed() || syncing) return;
        String owner = a.api.username();
        if (!owner.equals(syncOwner)) resetSync(owner);
        ChatRestore.warm(a.api, local);
        long now = SystemClock.elapsedRealtime();
        // A new window starts on the first run (budgetSince == 0) or once 60 s have passed. For
        // example, a window started at 10 000 ms is reset at 75 000 ms because 65 000 ≥ 60 000.
        if (now - budgetSince >= REQUEST_WINDOW || budgetSince == 0) { budgetSince = now; pagesUsed = 0; }
        // When the budget is spent the loop waits for the rest of the window, but at least 500 ms.
        // With budgetSince 10 000 and now 40 000 it waits 30 000 ms.
        if (pagesUsed >= REQUEST_BUDGET) { resync(Math.max(500, REQUEST_WINDOW - (now - budgetSince))); return; }
        // The list page goes to the front so that conversations it reveals are queued before older
        // thread pages are fetched.
        if (now >= syncListDue) { syncListDue = now + BACKFILL_INTERVAL; fetches.addFirst(new SyncPage("list", null)); }
        if (now >= syncAiDue) {
            syncAiDue = now + ROTATE_INTERVAL;
            // Each AI channel is queued again every 90 s unless a page of it is still waiting.
            for (String peer : new String[] {HELP, AVATAR}) {
                importLegacy(owner, peer);
                boolean queued = false;
                for (SyncPage queuedPage : fetches) if (queuedPage.channel.equals(peer)) { queued = true; break; }
                if (!queued) fetches.addLast(firstPage(peer));
            }
        }
        // A pending upload is looked up only once the retry delay has passed.
        JSONObject record = now >= nextUploadAt ? disk.nextUpload(owner) : null;
        // When uploads and fetches compete, every step where pagesUsed % 3 == 2 goes to a fetch.
        // Counts 0 and 1 upload, 2 fetches, 3 and 4 upload, and so on. With an empty queue every
        // step may upload.
        if (record != null && (pagesUsed % 3 != 2 || fetches.isEmpty())) {
            String channel = record.optString("channel"), id = record.optString("id");
            // A record that is not an AI channel or has a malformed id stalls sync for 15 s
            // without using budget.
            if (!isAi(channel) || !ChatHistory.id(id)) { resync(15_000); return; }
            syncing = true; long epoch = syncEpoch; pagesUsed++;
            a.api.post(aiSyncUrl(null), json("peer", aiServerName(channel), "id", id,
                    "body", record.optString("body"), "mine", record.optBoolean("mine")), (reply, problem) -> {
                // Stale replies return early. resetSync has already cleared syncing for them.
                if (epoch != syncEpoch || !owner.equals(a.api.username())) return; syncing = false;
                // The upload counts as done only when the reply echoes the same id, ignoring case.
                // Anything else postpones uploads by RETRY_UPLOAD_INTERVAL.
                if (problem == null && reply != null && id.equalsIgnoreCase(reply.optString("id")))
                    disk.markSent(owner, channel, id); else nextUploadAt = SystemClock.elapsedRealtime() + RETRY_UPLOAD_INTERVAL;
                resync(500);
            });
            return;
        }
        SyncPage current = fetches.pollFirst();
        // With nothing queued the loop idles and looks again in 10 s.
        if (current == null) { resync(10_000); return; }
        boolean list = "list".equals(current.channel);
        // The list uses list=1, an AI channel its session URL and a DM its thread id, each
        // followed by the page cursor, if any.
        String url = (list ? DM + "?list=1"
                : isAi(current.channel) ? aiSyncUrl(current.channel)
                : DM + "?thread=" + encodeQuery(current.channel)) + pageQuery(current.before);
        syncing = true; long epoch = syncEpoch; pagesUsed++;
        a.api.get(url, (reply, problem) -> {
            if (epoch != syncEpoch || !owner.equals(a.api.username())) return; syncing = false;
            JSONArray items = reply == null ? null : reply.optJSONArray(list ? "items" : "messages");
            // A failed older page (with a problem and a cursor) goes back to the tail. A DM first
            // page without items is dropped from started so a later list sighting can queue it
            // again. Both back off for 12 s.
            if (items == null) { if (problem != null && current.before != null) fetches.addLast(current);
                else if (!list && !isAi(current.channel)) started.remove(current.channel); resync(12_000); return; }
            // List pages are merged into the cached inbox first, then every conversation in them
            // is checked for new activity.
            if (list) { cacheRestoredThreads(items, current.before != null, reply.optBoolean("has_more"));
                for (int index = 0; index < items.length(); index++) { JSONObject item = obj(items, index); if (item != null) listConversation(item); } }
            else { importLegacy(owner, current.channel); disk.ingest(owner, current.channel, items, true, false);
                if (current.channel.equals(channel()) && "chat".equals(detailMode) && !sending) reloadHistory(false); }
            JSONObject oldest = null;
            // The cursor for the next page is the oldest server message. For the list it is built
            // from the last item's id and updated_at, stored as created_at.
            if (!list) oldest = ChatHistory.oldestServer(items);
            else { JSONObject last = obj(items, items.length() - 1);
                if (last != null) oldest = json("id", last.optString("id"), "created_at", last.optString("updated_at")); }
            String newest = current.newest;
            // Index 0 of a first page is taken as the newest message. Its id is carried as newest
            // through later pages until it can be saved as the anchor.
            if (current.before == null && !list && items.length() > 0) {
                JSONObject head = obj(items, 0); String id = head == null ? "" : head.optString("id");
                if (ChatHistory.id(id)) newest = id;
            }
            boolean caughtUp = false;
            // Finding the saved anchor on this page means everything older was already fetched on
            // an earlier walk.
            if (!list && !current.anchor.isEmpty()) for (int value = 0; value < items.length(); value++) {
                JSONObject item = obj(items, value); if (item != null && current.anchor.equals(item.optString("id"))) { caughtUp = true; break; }
            }
            // Paging continues only while the cursor moved past the previous one, the oldest item
            // is still in ChatHistory's window, the server has more and the anchor has not been
            // reached. A repeated cursor would otherwise loop on the same page.
            if (oldest != null && (current.before == null || !oldest.optString("id").equals(current.before.optString("id")))
                    && ChatHistory.inWindow(oldest) && reply.optBoolean("has_more") && !caughtUp) {
                fetches.addLast(new SyncPage(current.channel, oldest, current.anchor, newest));
            } else if (!list && !newest.isEmpty() && (!reply.optBoolean("has_more") || caughtUp || !ChatHistory.inWindow(oldest))) {
                local.edit().putString(key("anchor", current.channel), newest).apply();
            }
            // If the open chat was synced, its older-messages button and bubbles are refreshed.
            if (!list && current.channel.equals(channel()) && "chat".equals(detailMode)) { hasOlder = hasOlderLocal(); renderMessages(false); }
            resync(650);
        });
    }

    /**
     * Only one poll is ever pending. It is posted only while not paused, signed in and with a tab
     * or detail screen attached.
     */
    private void schedule(long delay) {
        ui.removeCallbacks(poll);
        if (!paused && signed() && (attached(detailRoot) || attached(tabRoot))) ui.postDelayed(poll, delay);
    }
    /**
     * Only DM chats and the tab list poll the server. AI chats, followers and profile screens are
     * not polled here.
     */
    private void refresh() {
        if (paused || !signed()) return;
        if ("chat".equals(detailMode) && attached(detailRoot)) {
            if (!isAi(activePeer) && !activeThread.isEmpty()) getThread(false);
        } else if (detailMode.isEmpty() && attached(tabRoot)) refreshList();
    }
    /**
     * A presence ping goes out at most once per 30 s, and its reply is ignored.
     */
    private void ping(long expected) {
        long now = SystemClock.elapsedRealtime();
        if (now - presence < 30_000 && presence != 0) return;
        presence = now;
        a.api.post(DM, json("action", "presence"), (reply, problem) -> {});
    }

    /**
     * Each refresh takes a new listSerial, so only the newest reply renders. On the contacts tab
     * three requests run in parallel: the followers badge, the friends list and the DM inbox.
     */
    private void refreshList() {
        long expected = generation, requestId = ++listSerial; boolean showContacts = contactMode; ping(expected);
        if (showContacts) {
            refreshContactsBadge(expected, requestId);
            ChatRestore.friends(a.api, local, (reply, problem) -> {
                // ContactInboxGate.fresh decides whether this reply still belongs to the contacts
                // tab that asked for it.
                if (!ContactInboxGate.fresh(showingContacts(expected), listSerial, requestId)) return;
                JSONArray loaded = reply == null ? null : reply.optJSONArray("items");
                if (loaded != null) save(key("list", "contacts"), loaded);
                JSONArray contacts = loaded == null ? cached(key("list", "contacts")) : loaded;
                // A reply without items falls back to the cached friends and records a problem.
                // When no problem text came back, a default message is used.
                contactsProblem = loaded == null ? problem == null ? "好友服务暂未接入试用版" : problem : null;
                renderList(cached(key("list", "dm")), contacts, contactsProblem); schedule(4200);
            });
        }
        // The DM inbox reply is dropped if the screen, serial or mode changed, or the tab is
        // hidden or detached.
        a.api.get(DM, (reply, problem) -> {
            if (!same(expected) || requestId != listSerial || paused || !attached(tabRoot) || !detailMode.isEmpty()) return;
            // With no reply the cached inbox is used. A reply with no items array becomes an empty
            // list.
            JSONArray msgs = reply == null ? cached(key("list", "dm")) : reply.optJSONArray("items");
            if (msgs == null) msgs = new JSONArray();
            if (reply != null) {
                msgs = cacheRestoredThreads(msgs, false, reply.optBoolean("has_more"));
                for (int value = 0; value < msgs.length(); value++) { JSONObject item = obj(msgs, value); if (item != null) listConversation(item); }
            }
            // The chat tab reschedules its poll here. The contacts tab rerenders only on a real
            // reply, because its poll is rescheduled from the friends callback.
            if (!showContacts) { renderList(msgs, new JSONArray(), problem); schedule(3000); }
            else if (reply != null) renderList(msgs, cached(key("list", "contacts")), contactsProblem);
        });
    }

    private boolean showingContacts(long expected) {
        return same(expected) && !paused && contactMode && detailMode.isEmpty() && attached(tabRoot);
    }
    /**
     * A negative count is treated as an unusable reply by the callers below.
     */
    private int unreadCount(JSONObject reply) { return ContactInboxGate.unread(reply == null ? null : reply.opt("unread_count")); }
    /**
     * Passing a negative count hides the badge. Counts above 99 show "99+", so 120 reads "99+".
     * pending switches the hint to the not-yet-synced text.
     */
    private void contactsBadge(int unread, boolean pending) {
        if (followBadge == null || followHint == null) return;
        followBadge.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
        if (unread > 0) {
            String shown = unread > 99 ? "99+" : Integer.toString(unread);
            followBadge.setText(shown); followBadge.setContentDescription(shown + " 条未读关注");
        }
        followHint.setText(pending ? "查看关注 · 暂未同步" : "查看谁关注了你");
    }
    private void refreshContactsBadge(long expected, long requestId) {
        a.api.get(FOLLOWERS, (reply, problem) -> {
            if (!ContactInboxGate.fresh(showingContacts(expected), listSerial, requestId)) return;
            // The badge is trusted only when the reply has an items array and a non-negative
            // count. Otherwise the badge is hidden and the hint flags the failure.
            int unread = unreadCount(reply); boolean reliable = reply != null && reply.optJSONArray("items") != null && unread >= 0;
            contactsBadge(reliable ? unread : -1, !reliable);
        });
    }
    /**
     * Builds one follower row. Tapping the name area first acknowledges the dots that are visible,
     * then opens the profile.
     */
    private LinearLayout followItem(FollowerScreen screen, JSONObject item) {
        String username = item.optString("username"), displayName = name(item, username);
        LinearLayout row = row(); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(10), dp(6), dp(10), dp(6));
        row.setMinimumHeight(dp(66)); row.setBackground(ripple(0, 10, false));
        LinearLayout identity = row(); identity.setBackground(ripple(0, 10, false));
        identity.setOnClickListener(ignored -> { if (activeFollowers(screen)) { visibleFollowRead(screen); profile(username); } });
        identity.setContentDescription("查看 " + displayName + " 的个人主页");
        FrameLayout avatar = portrait(username, displayName, 43); avatar.setBackground(shape(mine(), 22, false));
        identity.addView(avatar); LinearLayout copy = column();
        LinearLayout.LayoutParams copyParams = new LinearLayout.LayoutParams(0, -2, 1); copyParams.leftMargin = dp(9);
        identity.addView(copy, copyParams); TextView title = text(displayName, 16, ink(), true);
        title.setSingleLine(true); title.setEllipsize(TextUtils.TruncateAt.END); copy.addView(title, MATCH);
        String time = date(when(item.optString("followed_at")));
        TextView detail = text("关注了你" + (time.isEmpty() ? "" : " · " + time), 12, muted(), false);
        detail.setSingleLine(true); detail.setEllipsize(TextUtils.TruncateAt.END); copy.addView(detail, MATCH);
        row.addView(identity, new LinearLayout.LayoutParams(0, -1, 1));
        String eventId = item.optString("event_id");
        // A dot appears only for an unread event with a well-formed id that has not been
        // acknowledged yet. It is registered in dots so visibleFollowRead can find it.
        if (item.optBoolean("unread") && ChatHistory.id(eventId) && !screen.acknowledged.contains(eventId)) {
            TextView dot = text("●", 12, 0xFFBB2950, true); dot.setContentDescription("未读关注");
            dot.setPadding(dp(3), 0, dp(6), 0); row.addView(dot); screen.dots.put(eventId, dot);
        }
        // The follow-back button is disabled while a follow-back for this user is in flight. Once
        // the user is followed it is replaced by a mutual or following label.
        if (!item.optBoolean("following")) {
            TextView follow = button("回关", true, () -> followBack(screen, username));
            if (screen.pending.contains(username)) { follow.setEnabled(false); follow.setAlpha(.6f); }
            row.addView(follow, new LinearLayout.LayoutParams(-2, dp(45)));
        } else {
            TextView state = text(item.optBoolean("friend") ? "已互关" : "已关注", 12, muted(), true);
            state.setPadding(dp(4), 0, 0, 0); row.addView(state);
        }
        return row;
    }
    /**
     * Each open builds a new FollowerScreen. Callbacks bound to an earlier screen then fail the
     * screen == followerScreen check.
     */
    void openFollowers() {
        if (!signed()) return; beginDetail("followers"); parentPeer = ""; followersReturn = false;
        FollowerScreen screen = new FollowerScreen(a.api.username()); followerScreen = screen;
        screen.root = column(); screen.root.setBackgroundColor(bg()); top(screen.root, "新关注", "", null, null);
        screen.scroll = new ScrollView(a); screen.scroll.setVerticalScrollBarEnabled(false);
        screen.root.addView(screen.scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        screen.list = column(); screen.list.setPadding(dp(13), dp(9), dp(13), dp(14));
        // Scrolling schedules a visibility check 300 ms later. queueVisibleRead replaces any
        // earlier pending check.
        screen.scroll.addView(screen.list); screen.scroll.setOnScrollChangeListener((view, x, y, oldX, oldY) ->
                queueVisibleRead(screen, 300));
        installDetail(screen.root); loadFollowers(screen, false);
    }
    /**
     * The screen counts as live only while it is the current one, the mode is followers, its root
     * is attached and the same account is still signed in.
     */
    private boolean activeFollowers(FollowerScreen screen) {
        return screen != null && screen == followerScreen && "followers".equals(detailMode) && attached(screen.root)
                && signed() && screen.owner.equals(a.api.username());
    }
    /**
     * A refresh (more == false) is skipped while a follow-back is pending. A new load is never
     * started while one is running.
     */
    private void loadFollowers(FollowerScreen screen, boolean more) {
        if (!activeFollowers(screen) || screen.loading || !more && !screen.pending.isEmpty()) return;
        String url = FOLLOWERS;
        // The cursor is the last item in insertion order, which is the oldest loaded. Paging stops
        // if that item lacks a valid handle or a parseable followed_at.
        if (more) {
            JSONObject after = null;
            for (JSONObject current : screen.items.values()) after = current;
            if (after == null || !handle(after.optString("username")) || when(after.optString("followed_at")) < 1) return;
            url += "&before=" + encodeQuery(after.optString("followed_at")) + "&prior="
                    + encodeQuery(after.optString("username"));
        }
        // Incrementing serial means only the newest load's reply is applied.
        screen.loading = true; screen.problem = null; renderFollowers(screen); long epoch = ++screen.serial;
        a.api.get(url, (reply, problem) -> {
            // loading is cleared even when the screen has since left view, so goBack can start a
            // fresh load when it returns.
            if (epoch != screen.serial || screen != followerScreen
                    || !screen.owner.equals(a.api.username())) return;
            screen.loading = false; if (!activeFollowers(screen)) return;
            JSONArray array = reply == null ? null : reply.optJSONArray("items");
            int unread = unreadCount(reply);
            // A missing items array or a negative unread count counts as failure, and the problem
            // text is shown.
            if (array == null || unread < 0) {
                screen.problem = problem == null ? "关注提醒暂未接入或不可用。" : problem;
            } else {
                // Items are keyed by username, so an entry arriving twice replaces the old one in
                // place.
                if (!more) screen.items.clear(); int previous = screen.items.size();
                for (int index = 0; index < array.length(); index++) {
                    JSONObject item = obj(array, index);
                    if (item != null && handle(item.optString("username"))) screen.items.put(item.optString("username"), item);
                }
                // More pages are offered only when the server says so and this page added at least
                // one new username. This stops a repeated page from paging forever.
                screen.more = reply.optBoolean("has_more") && screen.items.size() > previous; screen.loaded = true;
            }
            renderFollowers(screen);
        });
    }
    private void renderFollowers(FollowerScreen screen) {
        // Saves the scroll offset and rebuilds the whole list. The post at the end restores the
        // offset after layout, then rechecks which dots are visible.
        if (!activeFollowers(screen)) return; int position = screen.scroll.getScrollY(); screen.list.removeAllViews();
        // The dots map is cleared because followItem registers fresh dot views during the rebuild.
        screen.dots.clear(); note(screen.list, "回关后，你们会出现在彼此的通讯录中。");
        if (!screen.items.isEmpty()) {
            LinearLayout block = block(); screen.list.addView(block, MATCH);
            for (JSONObject item : screen.items.values()) { block.addView(followItem(screen, item), MATCH); separator(block); }
            if (screen.problem != null) note(screen.list, screen.problem);
        } else {
            LinearLayout block = block(); screen.list.addView(block, MATCH);
            note(block, screen.loading ? "正在查看新关注…"
                    : screen.problem == null && screen.loaded ? "还没有人关注你。"
                    : screen.problem == null ? "暂时没有可显示的内容。" : screen.problem);
        }
        // The more and refresh buttons are hidden while a load is running. The refresh button
        // reads as retry after a problem.
        if (!screen.loading) {
            spacer(screen.list, 8);
            if (screen.more) { screen.list.addView(button("更多关注", false, () -> loadFollowers(screen, true)), MATCH); spacer(screen.list, 6); }
            screen.list.addView(button(screen.problem == null ? "刷新" : "重试", false, () -> loadFollowers(screen, false)), MATCH);
        }
        screen.scroll.post(() -> { if (activeFollowers(screen)) { screen.scroll.scrollTo(0, position); queueVisibleRead(screen, 250); } });
    }
    /**
     * Debounced: a new request cancels the pending check before posting its own.
     */
    private void queueVisibleRead(FollowerScreen screen, long delay) {
        if (!activeFollowers(screen)) return;
        if (screen.readCheck != null) ui.removeCallbacks(screen.readCheck);
        screen.readCheck = () -> visibleFollowRead(screen); ui.postDelayed(screen.readCheck, delay);
    }
    // Marks unread follow dots as read once they are sufficiently visible on screen.
    private void visibleFollowRead(FollowerScreen screen) {
        // Only one acknowledgement request runs at a time, and each request carries at most 100
        // event ids.
        if (paused || !activeFollowers(screen) || screen.ackInFlight) return; JSONArray ids = new JSONArray(); ArrayList<String> pending = new ArrayList<>(); Rect visible = new Rect();
        for (Map.Entry<String, TextView> entry : screen.dots.entrySet()) {
            if (ids.length() >= 100) break; TextView dot = entry.getValue();
            // A dot counts when it is shown and ContactInboxGate.visiblePart accepts its on-screen
            // height against its full height.
            if (dot.isShown() && dot.getGlobalVisibleRect(visible)
                    && ContactInboxGate.visiblePart(visible.height(), dot.getHeight())) {
                ids.put(entry.getKey()); pending.add(entry.getKey());
            }
        }
        if (ids.length() == 0) return; screen.ackInFlight = true;
        a.api.post(NETWORK, json("action", "ack", "view", "followers", "ids", ids), (reply, problem) -> {
            // A reply for a replaced screen or another account is ignored. ackInFlight stays set
            // on that old screen, which is no longer used.
            if (screen != followerScreen || !screen.owner.equals(a.api.username())) return; screen.ackInFlight = false;
            // On failure the dots stay, and the next scroll or timer tries again. On success the
            // ids are recorded before the live check so rebuilt rows skip them.
            if (problem != null || unreadCount(reply) < 0) return; screen.acknowledged.addAll(pending);
            if (!activeFollowers(screen)) return;
            // Confirmed dots are hidden. Another check follows in 350 ms, which picks up dots
            // beyond the 100-id limit or ones scrolled into view.
            for (String id : pending) { TextView dot = screen.dots.remove(id); if (dot != null) dot.setVisibility(View.GONE); }
            queueVisibleRead(screen, 350);
        });
    }
    private void followBack(FollowerScreen screen, String username) {
        // pending.add returns false for a second tap on the same user, so each user gets at most
        // one follow-back request at a time.
        if (!activeFollowers(screen) || screen.loading || !screen.pending.add(username)) return;
        screen.problem = null; renderFollowers(screen);
        a.api.post(NETWORK, json("user", username, "follow", true), (reply, problem) -> {
            if (screen != followerScreen || !screen.owner.equals(a.api.username())) return;
            screen.pending.remove(username);
            // On success the item is updated in place. A returned thread id is queued for sync,
            // and the contact cache is updated.
            if (reply != null && problem == null && reply.optBoolean("following")) {
                JSONObject item = screen.items.get(username);
                if (item != null) try {
                    item.put("following", true); item.put("friend", reply.optBoolean("friend"));
                    String channel = reply.optString("thread_id");
                    if (ChatHistory.id(channel)) { item.put("thread_id", channel); addConversation(channel); }
                } catch (JSONException ignored) {}
                rememberContact(username, name(item, username), reply);
            } else screen.problem = problem == null ? "暂时没能回关，请重试。" : problem;
            if (activeFollowers(screen)) renderFollowers(screen);
        });
    }
    /**
     * Rewrites the cached friends list from a follow reply that has a friend field. The user's old
     * entry is removed case-insensitively and added back only when friend is true. The list is
     * then sorted by username, ignoring case. An unfollow reply with friend false just removes the
     * entry.
     */
    private void rememberContact(String username, String displayName, JSONObject networkReply) {
        if (networkReply == null || !networkReply.has("friend") || !handle(username) || !signed()) return;
        String key = key("list", "contacts"); JSONArray current = cached(key); ArrayList<JSONObject> next = new ArrayList<>();
        for (int index = 0; index < current.length(); index++) { JSONObject item = obj(current, index); if (item != null && !username.equalsIgnoreCase(item.optString("username"))) next.add(item); }
        if (networkReply.optBoolean("friend")) { next.add(json("username", username, "nickname", displayName, "thread_id", networkReply.optString("thread_id"))); addConversation(networkReply.optString("thread_id")); }
        next.sort((left, right) -> left.optString("username").compareToIgnoreCase(right.optString("username")));
        JSONArray saved = new JSONArray(); for (JSONObject item : next) saved.put(item); save(key, saved);
    }
    /**
     * Replies pass only while still signed in and no screen change has bumped generation since the
     * request.
     */
    private boolean same(long expected) { return signed() && expected == generation; }

    /**
     * Rebuilds the tab list unless the inbox, contacts, problem and mode produce the same
     * signature as the last render.
     */
    private void renderList(JSONArray messages, JSONArray contacts, String problem) {
        if (rows == null) return;
        String signature = messages.toString() + "/" + contacts + problem + contactMode;
        if (signature.equals(observed)) return;
        observed = signature; rows.removeAllViews(); byHandle.clear();
        // byHandle is rebuilt from the inbox only. open() later uses it to decide between a chat
        // and a profile.
        for (int index = 0; index < messages.length(); index++) {
            JSONObject item = obj(messages, index); if (item != null && handle(item.optString("username"))) byHandle.put(item.optString("username"), item);
        }
        if (problem != null && !problem.isEmpty()) note(rows, problem + " · 暂显示已保存的内容");
        LinearLayout assistants = block(); rows.addView(assistants, MATCH);
        tag(assistants, contactMode ? "AI 联系人" : "AI 会话");
        // The AI rows preview their last saved message. In contacts mode they show a fixed prompt
        // instead.
        for (String peer : new String[] {HELP, AVATAR}) {
            JSONObject last = lastSaved(peer);
            item(assistants, peer, aiName(peer) + "  (AI)", contactMode ? "点开聊天"
                    : last == null ? HELP.equals(peer) ? "找工具、问用法" : "Alder 的 AI 分身"
                    : last.optString("body"), null, () -> open(peer));
        }
        spacer(rows, 8);
        LinearLayout people = block(); rows.addView(people, MATCH);
        tag(people, contactMode ? "好友 · 互相关注" : "真人私信");
        // In contacts mode friends open a profile. Pending inbox entries are then listed in a
        // separate requests block, and the method returns before the chat-mode rows.
        if (contactMode) {
            if (contacts.length() == 0) note(people, "互相关注后，对方会出现在这里。");
            for (int index = 0; index < contacts.length(); index++) { JSONObject item = obj(contacts, index);
                if (item != null) { String handle = item.optString("username").toLowerCase(Locale.ROOT); if (handle(handle)) item(people, handle, name(item, handle), "@" + handle, "›", () -> profile(handle)); } }
            LinearLayout requests = block(); boolean any = false;
            for (JSONObject item : byHandle.values()) if ("pending".equals(item.optString("status"))) {
                if (!any) tag(requests, "聊天申请"); any = true; String handle = item.optString("username");
                item(requests, handle, name(item, handle), status(item), null, () -> open(handle)); }
            if (any) { spacer(rows, 8); rows.addView(requests, MATCH); } return;
        }
        if (byHandle.isEmpty()) note(people, "还没有会话，可以从「发起聊天」开始。");
        // Each chat row previews the last locally saved message, falling back to the thread
        // status. Unread counts above 99 show "99+".
        for (JSONObject item : byHandle.values()) { String handle = item.optString("username"); JSONObject saved = lastSaved(item.optString("id"));
            int unread = item.optInt("unread"); item(people, handle, name(item, handle), saved == null ? status(item) : saved.optString("body"),
                unread > 0 ? (unread > 99 ? "99+" : "" + unread) : null, () -> open(handle)); }
    }
    /**
     * Returns a short status line: blocked first, then request state depending on direction, then
     * declined, then online. An empty string means nothing to show.
     */
    private static String status(JSONObject item) {
        if (item == null) return ""; if (item.optBoolean("blocked_by_me")) return "已屏蔽";
        String value = item.optString("status");
        if ("pending".equals(value)) return "incoming".equals(item.optString("direction")) ? "收到聊天申请" : "等待对方同意";
        if ("declined".equals(value)) return "对方未接受申请";
        return item.optBoolean("online") ? "在线" : "";
    }

    /**
     * AI peers open directly. A user opens a chat only if the inbox already lists a thread.
     * Otherwise their profile opens, where a chat can be requested. Own and malformed handles are
     * ignored.
     */
    void open(String peer) {
        if (!signed() || !isAi(peer) && (!handle(peer) || self(peer))) return;
        if (isAi(peer)) { showConversation(peer, aiName(peer), "", null); return; }
        String username = peer.toLowerCase(Locale.ROOT); JSONObject saved = byHandle.get(username);
        if (saved == null) { profile(username); return; }
        showConversation(username, name(saved, username), saved.optString("id"), saved);
    }

    /**
     * Saves the composer text as the peer's draft before the views are dropped. Once more than 25
     * drafts exist all are cleared before this one is stored. Speech in progress is cancelled.
     */
    private void abandonComposer() {
        if ("chat".equals(detailMode) && input != null && !activePeer.isEmpty() && signed()) {
            if (drafts.size() > 25) drafts.clear();
            drafts.put(key("draft", activePeer), input.getText().toString());
        }
        if (recording || starting || processing) a.cancelSpeech();
        processing = recording = starting = false; input = null; send = null; voice = null; voiceIcon = null;
    }
    /**
     * Every detail switch bumps generation, stops polling, saves the draft and clears observed and
     * requestInFlight, so a request left pending by the previous screen cannot block this one.
     */
    private void beginDetail(String mode) {
        generation++; ui.removeCallbacks(poll); abandonComposer(); detailMode = mode; observed = ""; requestInFlight = "";
    }
    /**
     * The right slot is either the menu button or an empty 46dp view of the same width, so the
     * title stays centred.
     */
    private LinearLayout top(LinearLayout parent, String title, String body, Runnable clickTitle, Runnable menu) {
        LinearLayout layout = row(); layout.setPadding(dp(10), dp(8), dp(10), dp(8)); layout.setBackground(gradient());
        TextView back = button("‹", false, this::goBack); back.setTextSize(23); back.setContentDescription("返回"); layout.addView(back, new LinearLayout.LayoutParams(dp(46), dp(43)));
        LinearLayout copy = column(); copy.setGravity(Gravity.CENTER); copy.setPadding(dp(8), 0, dp(8), 0);
        toolbarTitle = text(title, 18, ink(), true); toolbarTitle.setGravity(Gravity.CENTER); toolbarTitle.setSingleLine(); toolbarTitle.setEllipsize(TextUtils.TruncateAt.END);
        subtitle = text(body, 12, muted(), false); subtitle.setGravity(Gravity.CENTER); subtitle.setVisibility(body.isEmpty() ? View.GONE : View.VISIBLE);
        copy.addView(toolbarTitle, new LinearLayout.LayoutParams(-1, -2)); copy.addView(subtitle, new LinearLayout.LayoutParams(-1, -2));
        layout.addView(copy, new LinearLayout.LayoutParams(0, -2, 1));
        if (clickTitle != null) copy.setOnClickListener(ignored -> clickTitle.run());
        if (menu != null) { TextView more = button("···", false, menu); more.setContentDescription("会话设置"); layout.addView(more, new LinearLayout.LayoutParams(dp(46), dp(43))); }
        else layout.addView(new View(a), new LinearLayout.LayoutParams(dp(46), 1)); parent.addView(layout, MATCH); return layout;
    }
    boolean onBack() { if (detailMode.isEmpty()) return false; goBack(); return true; }
    /**
     * A profile opened from the followers screen returns to that same screen object, with its
     * items and scroll. A profile opened from a chat reopens that peer. Anything else closes the
     * detail and resumes the tab.
     */
    private void goBack() {
        if ("profile".equals(detailMode) && followersReturn && followerScreen != null) {
            FollowerScreen screen = followerScreen; followersReturn = false; beginDetail("followers");
            installDetail(screen.root); renderFollowers(screen);
            if (!screen.loaded && !screen.loading) loadFollowers(screen, false); return;
        }
        if ("profile".equals(detailMode) && !parentPeer.isEmpty()) { String peer = parentPeer; parentPeer = ""; open(peer); return; }
        generation++; ui.removeCallbacks(poll); abandonComposer(); detailMode = ""; detailRoot = null; parentPeer = "";
        observed = ""; a.closeDetail(); resume();
    }

    /**
     * Polling restarts 20 ms after the detail is installed and again whenever its root reattaches.
     * It stops on detach.
     */
    private void installDetail(View root) {
        detailRoot = root; a.showDetail(root);
        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) { if (view == detailRoot) schedule(20); }
            @Override public void onViewDetachedFromWindow(View view) { if (view == detailRoot) ui.removeCallbacks(poll); else view.removeOnAttachStateChangeListener(this); }
        }); schedule(20);
    }

    /**
     * Opens a conversation from the 60 newest locally saved messages and shows the last 30 of
     * them; for example 60 loaded gives visibleStart 30, and 12 gives 0. A DM thread is also
     * queued for background sync.
     */
    private void showConversation(String peer, String title, String channel, JSONObject record) {
        beginDetail("chat"); activePeer = peer; activeName = title; activeThread = channel; thread = record;
        marked = ""; sending = false; draftId = ""; draftText = "";
        String owner = a.api.username(), messageChannel = isAi(peer) ? peer : activeThread;
        if (!messageChannel.isEmpty()) importLegacy(owner, messageChannel); if (!isAi(peer)) addConversation(messageChannel);
        history = messageChannel.isEmpty() ? new JSONArray() : disk.page(owner, messageChannel, null, 60);
        hasOlder = hasOlderLocal(); visibleStart = Math.max(0, history.length() - 30);
        LinearLayout layout = column(); layout.setBackgroundColor(bg());
        top(layout, title, isAi(peer) ? "(AI)" : status(record), isAi(peer) ? null : () -> profile(peer),
                isAi(peer) ? null : this::conversationOptions);
        actions = row(); actions.setVisibility(View.GONE); actions.setPadding(dp(11), dp(4), dp(11), dp(4));
        layout.addView(actions, MATCH);
        hint = text("", 12, muted(), false); hint.setPadding(dp(13), dp(3), dp(13), dp(3)); hint.setVisibility(View.GONE);
        hint.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); layout.addView(hint, MATCH);
        log = new ScrollView(a); log.setVerticalScrollBarEnabled(false); log.setFillViewport(false);
        messages = column(); messages.setPadding(dp(11), dp(5), dp(11), dp(6)); log.addView(messages);
        layout.addView(log, new LinearLayout.LayoutParams(-1, 0, 1)); separator(layout);
        composer = row(); composer.setBackgroundColor(card()); composer.setPadding(dp(8), dp(7), dp(8), dp(7));
        voice = new FrameLayout(a); voice.setContentDescription("语音输入"); voice.setFocusable(true);
        voice.setBackground(ripple(card(), 11, true)); voiceIcon = new VoiceGlyph(); voice.addView(voiceIcon,
                new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER));
        voice.setOnClickListener(ignored -> mic()); composer.addView(voice, new LinearLayout.LayoutParams(dp(48), dp(45)));
        input = new EditText(a); input.setTextColor(ink()); input.setHintTextColor(muted()); input.setHint("输入消息…");
        input.setTextSize(16); input.setGravity(Gravity.START | Gravity.CENTER_VERTICAL); input.setPadding(dp(12), dp(7), dp(12), dp(7));
        input.setBackground(shape(bg(), 14, true)); input.setMinHeight(dp(45)); input.setMaxLines(4);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // Help questions are limited to 400 characters and other messages to 1000.
        input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(HELP.equals(peer) ? 400 : 1000)});
        input.setImeOptions(EditorInfo.IME_ACTION_SEND); input.setText(drafts.getOrDefault(key("draft", peer), ""));
        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(0, -2, 1);
        inputParams.leftMargin = dp(6); inputParams.rightMargin = dp(6); composer.addView(input, inputParams);
        send = button("发送", true, this::submit); composer.addView(send, new LinearLayout.LayoutParams(-2, dp(45)));
        // The IME send action submits unless text is still being composed, so a candidate is
        // committed first.
        input.setOnEditorActionListener((ignored, action, event) -> {
            if (action != EditorInfo.IME_ACTION_SEND || inComposition(input)) return false; submit(); return true;
        });
        // Enter submits, while Shift+Enter or Enter during composition falls through to insert
        // text. Only the first down event submits, and other Enter events are consumed so no
        // newline is added.
        input.setOnKeyListener((ignored, key, event) -> {
            if ((key != KeyEvent.KEYCODE_ENTER && key != KeyEvent.KEYCODE_NUMPAD_ENTER)
                    || event.isShiftPressed() || inComposition(input)) return false;
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) submit(); return true;
        }); layout.addView(composer, MATCH);
        // ChatActions.install runs after the detail is installed.
        showThreadState(); renderMessages(true); installDetail(layout); ChatActions.install(this);
    }
    /**
     * Composing spans mark text the IME has not committed yet. Either bound being non-negative
     * means composition is active.
     */
    private static boolean inComposition(EditText field) {
        return field != null && field.getText() instanceof Spannable
                && (BaseInputConnection.getComposingSpanStart(field.getText()) >= 0
                || BaseInputConnection.getComposingSpanEnd(field.getText()) >= 0);
    }
    /**
     * The composer is shown for AI chats or when the thread allows sending. The action row offers
     * unblock when blocked, and accept/decline only for an incoming pending request.
     */
    private void showThreadState() {
        if (composer == null || actions == null) return;
        boolean writable = isAi(activePeer) || thread != null && thread.optBoolean("can_send");
        composer.setVisibility(writable ? View.VISIBLE : View.GONE);
        String line = isAi(activePeer) ? "(AI)" : status(thread); subtitle.setText(line); subtitle.setVisibility(line.isEmpty() ? View.GONE : View.VISIBLE);
        actions.removeAllViews(); actions.setVisibility(View.GONE);
        if (thread == null) return; String statusText = thread.optString("status");
        if (thread.optBoolean("blocked_by_me")) { actions.setVisibility(View.VISIBLE); actions.addView(button("取消屏蔽", false, () -> threadAction("unblock"))); }
        else if ("pending".equals(statusText) && "incoming".equals(thread.optString("direction"))) {
            actions.setVisibility(View.VISIBLE); actions.addView(button("同意聊天", true, () -> threadAction("accept")));
            View gap = new View(a); actions.addView(gap, new LinearLayout.LayoutParams(dp(7), 1)); actions.addView(button("拒绝", false, () -> threadAction("decline")));
        }
    }
    /**
     * Offers viewing the peer's profile and a block toggle. Blocking asks for confirmation first,
     * while unblocking does not.
     */
    private void conversationOptions() {
        if (thread == null) return; boolean blocked = thread.optBoolean("blocked_by_me");
        new AlertDialog.Builder(a).setItems(new String[] {"查看对方主页", blocked ? "取消屏蔽" : "屏蔽对方"}, (ignored, which) -> {
            if (which == 0) profile(activePeer); else if (blocked) threadAction("unblock");
            else new AlertDialog.Builder(a).setTitle("屏蔽对方？").setMessage("屏蔽后，双方不能再通过这个会话发消息。")
                    .setNegativeButton("取消", null).setPositiveButton("屏蔽",
                    (again, ignoredAgain) -> threadAction("block")).show();
        }).show();
    }
    /**
     * requestInFlight makes thread actions single-flight. A reply for another thread or screen is
     * dropped. On success the thread is fetched again so state and buttons update.
     */
    private void threadAction(String action) {
        if (!signed() || activeThread.isEmpty() || !requestInFlight.isEmpty()) return;
        String channel = activeThread; long expected = generation; requestInFlight = action;
        a.api.post(DM, json("action", action, "id", channel), (reply, problem) -> {
            if (!same(expected) || !channel.equals(activeThread)) return; requestInFlight = "";
            if (problem != null) message(problem);
            else getThread(true);
        });
    }
    /**
     * A null or empty value hides the hint line.
     */
    private void message(String value) {
        if (hint == null) return; hint.setText(value == null ? "" : value);
        hint.setVisibility(value == null || value.isEmpty() ? View.GONE : View.VISIBLE);
    }
    private void resetVoice() { processing = starting = recording = false; voiceState(); }
    /**
     * The voice button is disabled while sending, starting or processing but stays enabled while
     * recording, so it can stop. Send is also disabled while recording.
     */
    private void voiceState() {
        if (voice == null || send == null) return; voiceIcon.invalidate();
        voice.setContentDescription(recording ? "停止录音" : "语音输入");
        voice.setEnabled(!sending && !starting && !processing);
        voice.setAlpha(voice.isEnabled() ? 1 : .55f);
        send.setEnabled(!sending && !starting && !recording && !processing);
        send.setAlpha(send.isEnabled() ? 1 : .55f);
    }
    /**
     * The voice button cycles through its states. A tap while recording stops and waits for the
     * transcript. A tap while starting or processing is ignored. Otherwise the keyboard is hidden
     * and the mic starts.
     */
    private void mic() {
        if (!signed() || input == null || !attached(detailRoot) || sending) return;
        if (recording) { recording = false; processing = true; voiceState(); message("本机转写中…"); a.stopSpeech(); return; }
        if (starting || processing) return; long expected = generation; starting = true;
        a.hideKeyboard(); voiceState(); message("正在打开麦克风…");
        // Each callback checks generation and the input, so results that arrive after leaving the
        // chat are dropped.
        a.speech(() -> { if (!same(expected) || input == null) return; starting = false; recording = true;
            voiceState(); message("正在录音 · 最长 20 秒，点方块停止"); }, transcript -> {
            if (!same(expected) || input == null) return; resetVoice();
            String clean = transcript == null ? "" : transcript.trim(); if (clean.isEmpty()) { message("没听清，再说一次吧。"); return; }
            // The transcript replaces the selection. When it is appended at the end after a
            // non-space character it gets a leading space; "abc" plus "hello" becomes "abc hello".
            int start = Math.max(0, input.getSelectionStart()), end = Math.max(start, input.getSelectionEnd());
            String glue = start == input.length() && start > 0 && !Character.isWhitespace(input.getText().charAt(start - 1)) ? " " + clean : clean;
            input.getText().replace(start, end, glue); message("文字已填入，确认后再发送。");
        }, problem -> { if (!same(expected)) return; resetVoice(); message(problem == null ? "无法录音，请重试。" : problem); });
    }
    /**
     * AI chats go to submitAi. DM sends need a thread that allows sending. Only one send runs at a
     * time, and it is blocked during voice input.
     */
    private void submit() {
        if (!signed() || input == null || sending || recording || starting || processing || !attached(detailRoot)) return;
        String body = input.getText().toString().trim();
        if (body.isEmpty()) { input.setError("请输入消息"); return; }
        if (isAi(activePeer)) { submitAi(body); return; }
        if (thread == null || !thread.optBoolean("can_send") || activeThread.isEmpty()) return;
        sending = true; voiceState(); message(null); String channel = activeThread;
        // When a failed send is retried with unchanged text, the same message id goes out again.
        // Changed text gets a new random id.
        String id = body.equals(draftText) && !draftId.isEmpty() ? draftId : UUID.randomUUID().toString();
        draftId = id; draftText = body; long expected = generation;
        a.api.post(DM, json("action", "send", "id", channel, "body", body, "message", id), (reply, problem) -> {
            if (!same(expected) || !channel.equals(activeThread)) return; sending = false; voiceState();
            if (problem != null) { message(problem); return; }
            // The input is cleared only if it still holds the sent text, so anything typed during
            // the send stays.
            if (input != null && body.equals(input.getText().toString().trim())) input.setText(""); draftId = draftText = "";
            getThread(true);
        });
    }
    /**
     * Sends a question to the help or avatar endpoint. The context is the last 6 (help) or 8
     * (avatar) loaded messages, and help entries are cut to 400 characters. The user bubble is
     * shown at once, before the reply.
     */
    private void submitAi(String body) {
        String peer = activePeer, owner = a.api.username(); long expected = generation;
        boolean help = HELP.equals(peer); sending = true; voiceState(); message("正在回复…"); input.setText("");
        JSONArray payload = new JSONArray();
        for (int index = Math.max(0, history.length() - (help ? 6 : 8)); index < history.length(); index++) {
            JSONObject item = history.optJSONObject(index);
            if (item != null) { String content = item.optString("body"); if (help && content.length() > 400) content = content.substring(0, 400);
                payload.put(json("role", item.optBoolean("mine") ? "user" : "assistant", "content", content)); }
        }
        JSONObject request;
        // Help gets the question plus history. The avatar gets a messages list ending with the new
        // user turn.
        if (help) request = json("question", body, "history", payload); else { payload.put(json("role", "user", "content", body)); request = json("messages", payload); }
        JSONObject visibleMine = localMessage(body, true, System.currentTimeMillis()); history.put(visibleMine); renderMessages(true);
        a.api.post(help ? "/api/site-help" : "/api/deepseek-avatar", request, (reply, problem) -> {
            if (!owner.equals(a.api.username())) return;
            boolean live = same(expected) && peer.equals(activePeer) && "chat".equals(detailMode);
            String answer = reply == null ? "" : reply.optString(help ? "answer" : "reply").trim();
            // On failure while still in the chat, the optimistic bubble is removed if it is still
            // last, and the text is restored when the input is empty. After leaving, the text is
            // kept as a draft unless one already exists.
            if (problem != null || answer.isEmpty()) {
                if (live) { sending = false; voiceState();
                    if (history.optJSONObject(history.length() - 1) == visibleMine) history.remove(history.length() - 1);
                    if (TextUtils.isEmpty(input.getText())) input.setText(body); renderMessages(false);
                    message(problem == null ? "没有收到回复，请重试。" : problem); }
                else if (drafts.getOrDefault(key("draft", peer), "").isEmpty()) drafts.put(key("draft", peer), body); return;
            }
            // The answer is stamped at least 1 ms after the user message, so it sorts after it
            // even when the clock reads the same or earlier.
            JSONObject assistant = localMessage(answer, false, Math.max(System.currentTimeMillis(),
                    ChatHistory.millis(visibleMine.optString("created_at")) + 1));
            // Both messages are written to disk. onSignedIn nudges background sync.
            disk.ingest(owner, peer, new JSONArray().put(visibleMine).put(assistant), false, true); onSignedIn();
            if (live) { sending = false; voiceState(); message(null); reloadHistory(true); }
        });
    }
    private static JSONObject localMessage(String body, boolean mine, long time) {
        return json("id", UUID.randomUUID().toString(), "body", body, "mine", mine, "created_at", ChatHistory.stamp(time));
    }

    /**
     * Polls the open DM thread. Stale replies are dropped. A failure keeps the saved messages
     * visible and retries in 4 s.
     */
    private void getThread(boolean forceBottom) {
        if (!signed() || activeThread.isEmpty() || !attached(detailRoot)) return;
        TransferChatHooks.poll(this);
        String channel = activeThread, peer = activePeer, owner = a.api.username(); long expected = generation; ping(expected);
        a.api.get(DM + "?thread=" + encodeQuery(channel), (reply, problem) -> {
            if (!same(expected) || !channel.equals(activeThread) || !"chat".equals(detailMode)) return;
            if (problem != null) { if (!recording && !starting && !processing) message(problem + " · 仍可看已保存的消息"); schedule(4000); return; }
            if (reply == null) { schedule(4000); return; } JSONObject loaded = reply.optJSONObject("thread");
            JSONArray messages = reply.optJSONArray("messages"); if (loaded == null || messages == null) { schedule(4000); return; }
            // The hint is cleared only when it still shows the earlier fetch error and no voice
            // input is using it.
            if (!recording && !starting && !processing && hint.getText().toString().endsWith("仍可看已保存的消息")) message(null);
            // State before and after are compared as strings, and the action row is rebuilt only
            // when status, can_send or raw status changed.
            String before = thread == null ? "" : status(thread) + "|" + thread.optBoolean("can_send") + "|" + thread.optString("status");
            thread = loaded; byHandle.put(peer, loaded);
            String after = status(thread) + "|" + thread.optBoolean("can_send") + "|" + thread.optString("status");
            if (!after.equals(before)) showThreadState(); String loadedName = name(loaded, peer);
            // A changed display name updates the toolbar and resets observed, so renderMessages
            // redraws bubbles under the new name.
            if (!loadedName.equals(activeName)) { activeName = loadedName; toolbarTitle.setText(loadedName); observed = ""; }
            disk.ingest(owner, channel, messages, true, false);
            // While a send is pending the list is not reloaded. Polling continues at 2.5 s.
            if (sending) { schedule(2500); return; }
            reloadHistory(forceBottom); JSONObject latest = obj(messages, 0);
            // A read receipt goes out only when the thread has unread messages, the newest has not
            // been marked and the view sits near the bottom. A failed receipt clears marked so a
            // later poll retries.
            if (loaded.optInt("unread") > 0 && latest != null && !marked.equals(latest.optString("id")) && nearEnd()) {
                String target = latest.optString("id"); marked = target;
                a.api.post(DM, json("action", "read", "id", channel, "message", target), (ignored, marker) -> {
                    if (!same(expected) || marker == null || !target.equals(marked)) return; marked = "";
                });
            } schedule(2500);
        });
    }
    /**
     * Asks disk for one message older than the first loaded one. Any result means an older page
     * exists.
     */
    private boolean hasOlderLocal() {
        return signed() && !channel().isEmpty() && history.length() > 0
                && disk.page(a.api.username(), channel(), history.optJSONObject(0), 1).length() > 0;
    }
    /**
     * When the reader has scrolled up, the list is left as is so the view does not jump, and only
     * the older-button state may change. Otherwise the 60 newest are reloaded, and visibleStart is
     * reset only if the content differs.
     */
    private void reloadHistory(boolean forceBottom) {
        if (messages == null || !signed() || channel().isEmpty()) return;
        boolean bottom = forceBottom || nearEnd();
        if (!bottom && history.length() > 0) {
            boolean more = hasOlderLocal(); if (more != hasOlder) { hasOlder = more; renderMessages(false); }
            return;
        }
        JSONArray fresh = disk.page(a.api.username(), channel(), null, 60);
        if (!fresh.toString().equals(history.toString())) { history = fresh; visibleStart = Math.max(0, fresh.length() - 30); }
        hasOlder = hasOlderLocal(); renderMessages(bottom);
    }
    private static long when(String value) { return ChatHistory.millis(value); }
    /**
     * Times from today show HH:mm, earlier this year add month and day, and older years add the
     * year. A non-positive value gives "".
     */
    private static String date(long millis) {
        if (millis < 1) return ""; Calendar today = Calendar.getInstance(), then = Calendar.getInstance(); then.setTimeInMillis(millis);
        String shape = today.get(Calendar.YEAR) == then.get(Calendar.YEAR)
                && today.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR) ? "HH:mm"
                : today.get(Calendar.YEAR) == then.get(Calendar.YEAR) ? "M月d日 HH:mm" : "yyyy年M月d日 HH:mm";
        return new SimpleDateFormat(shape, Locale.getDefault()).format(new Date(millis));
    }
    /**
     * Counts as near the end when less than 90dp of content lies below the visible area.
     */
    private boolean nearEnd() { return log != null && messages != null && messages.getHeight() - log.getHeight() - log.getScrollY() < dp(90); }
    private void renderMessages(boolean bottom) {
        // The hooks are called on every exit path, including skipped renders.
        if (messages == null) { TransferChatHooks.rendered(this); ChatPhotoRender.rendered(this); return; }
        String signature = history.toString() + "|" + visibleStart + "|" + hasOlder + "|" + activeName;
        if (signature.equals(observed)) { TransferChatHooks.rendered(this); ChatPhotoRender.rendered(this); return; }
        observed = signature; messages.removeAllViews();
        // The older button shows while loaded messages are hidden or disk holds more.
        if (visibleStart > 0 || hasOlder) {
            older = button("更早的消息", false, this::loadOlder); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
            params.gravity = Gravity.CENTER_HORIZONTAL; params.bottomMargin = dp(5); messages.addView(older, params);
        }
        if (history.length() == 0) { TextView empty = text(HELP.equals(activePeer) ? "你好，有什么工具想了解？" : AVATAR.equals(activePeer)
                ? "我是 Alder 分身。来聊聊吧。" : "还没有消息。", 13, muted(), false);
            empty.setGravity(Gravity.CENTER); empty.setPadding(0, dp(15), 0, 0); messages.addView(empty, MATCH); }
        long previous = 0;
        for (int index = visibleStart; index < history.length(); index++) {
            JSONObject item = obj(history, index); if (item == null) continue;
            long time = when(item.optString("created_at"));
            // A time divider appears before the first timed message and after a gap of at least 5
            // minutes; 10:00 and 10:03 share one, and 10:09 gets its own. An untimed message
            // resets previous to 0, so the next timed message gets a divider.
            if (time > 0 && (previous == 0 || time - previous >= 5 * 60_000L)) {
                TextView dateView = text(date(time), 11, muted(), false); dateView.setGravity(Gravity.CENTER);
                dateView.setPadding(0, dp(8), 0, dp(5)); messages.addView(dateView, MATCH);
            }
            previous = time; boolean mine = item.optBoolean("mine"); String author = mine ? a.api.username() : activePeer;
            String authorName = mine ? name(a.api.cachedAccount(), author) : activeName; LinearLayout row = row();
            row.setGravity((mine ? Gravity.RIGHT : Gravity.LEFT) | Gravity.TOP); row.setPadding(0, dp(3), 0, dp(4));
            FrameLayout badge = portrait(author, authorName, 37); if (!mine && !isAi(author)) badge.setOnClickListener(ignored -> profile(author));
            TransferChatHooks.tagText(row, item);
            ChatPhotoRender.tagText(row, item);
            TextView message = text(item.optString("body"), 16, ink(), false);
            // Bubbles are at most the screen width less 113dp, but never narrower than 125dp.
            message.setTextIsSelectable(true); message.setMaxWidth(Math.max(dp(125), a.getResources().getDisplayMetrics().widthPixels - dp(113)));
            message.setPadding(dp(11), dp(7), dp(11), dp(7)); message.setBackground(shape(mine ? mine() : card(), 11, false));
            LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(-2, -2);
            if (mine) { messageParams.rightMargin = dp(7); row.addView(message, messageParams); row.addView(badge); }
            else { row.addView(badge); messageParams.leftMargin = dp(7); row.addView(message, messageParams); }
            messages.addView(row, MATCH);
        }
        // Scrolls after layout, and only if the same scroll view is still current.
        if (bottom) { ScrollView view = log; view.post(() -> { if (view == log) view.scrollTo(0, messages.getHeight()); }); }
        TransferChatHooks.rendered(this);
        ChatPhotoRender.rendered(this);
    }
    /**
     * First reveals up to 30 hidden loaded messages, then pages 30 more from disk and prepends
     * them. Either way the scroll position is kept.
     */
    private void loadOlder() {
        if (!signed() || channel().isEmpty()) return; int height = messages.getHeight();
        if (visibleStart > 0) { visibleStart = Math.max(0, visibleStart - 30); renderMessages(false); keepPosition(height); return; }
        JSONObject oldest = history.optJSONObject(0); if (oldest == null) return;
        JSONArray older = disk.page(a.api.username(), channel(), oldest, 30);
        if (older.length() == 0) { hasOlder = false; renderMessages(false); return; }
        JSONArray combined = new JSONArray();
        for (int index = 0; index < older.length(); index++) combined.put(older.opt(index));
        for (int index = 0; index < history.length(); index++) combined.put(history.opt(index)); history = combined;
        hasOlder = hasOlderLocal(); renderMessages(false); keepPosition(height);
    }
    /**
     * Scrolls down by the height the rebuild added, so the same message stays in view; with old
     * height 2000 and new 3200 it scrolls to 1200.
     */
    private void keepPosition(int oldHeight) {
        ScrollView view = log; LinearLayout stack = messages;
        log.post(() -> { if (view == log && stack == messages)
            view.scrollTo(0, Math.max(0, stack.getHeight() - oldHeight)); });
    }

    /**
     * Opens a profile from the cached copy, then shows the fresh profile and then follow data.
     * Before beginDetail clears the mode it records where back should return: the chat peer, or
     * the followers screen.
     */
    void profile(String username) {
        if (!signed() || !handle(username)) return; String account = username.toLowerCase(Locale.ROOT);
        if (self(account)) { a.showMe(); return; }
        String returnPeer = "chat".equals(detailMode) ? activePeer : parentPeer;
        followersReturn = "followers".equals(detailMode) && followerScreen != null;
        beginDetail("profile"); parentPeer = returnPeer; long expected = generation;
        LinearLayout layout = column(); layout.setBackgroundColor(bg());
        top(layout, self(account) ? "我的主页" : "个人主页", "", null, null);
        ScrollView scroll = new ScrollView(a); layout.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout content = column(); content.setPadding(dp(13), dp(13), dp(13), dp(16)); scroll.addView(content);
        installDetail(layout); ownFeed = null; ownPosts.clear(); ownLoading = false; ownMore = false; ownError = null;
        if (self(account)) { ownFeed = column(); loadOwnPosts(account, expected, false); }
        JSONObject cached;
        // A missing or unparsable cached profile falls back to an empty object, so showProfile
        // always receives non-null data.
        try { cached = new JSONObject(local.getString(key("profile", account), "{}")); } catch (Exception ignored) { cached = new JSONObject(); }
        showProfile(content, account, cached, null, "正在加载主页…");
        JSONObject finalCached = cached;
        a.api.get(PROFILE + "?user=" + encodeQuery(account), (profile, problem) -> {
            if (!same(expected) || !"profile".equals(detailMode)) return; JSONObject data = profile == null ? finalCached : profile;
            if (profile != null) local.edit().putString(key("profile", account), profile.toString()).apply();
            showProfile(content, account, data, null, problem); refreshNetwork(content, account, data, expected, problem);
        });
    }
    private void refreshNetwork(LinearLayout parent, String username, JSONObject profile, long expected, String profileProblem) {
        // Follow data is used only when it has both counts and the friend flag. Otherwise the
        // counts show as "—" with a notice.
        a.api.get(NETWORK + "&user=" + encodeQuery(username), (reply, problem) -> {
            if (!same(expected) || !"profile".equals(detailMode)) return;
            boolean valid = reply != null && reply.has("following_count") && reply.has("follower_count") && reply.has("friend");
            showProfile(parent, username, profile, valid ? reply : null, valid ? profileProblem
                    : "关注和粉丝服务暂未接入或不可用。");
        });
    }
    /**
     * Rebuilds the whole profile on every call. The stats row reads follow counts from the network
     * reply and post or like counts from the profile.
     */
    private void showProfile(LinearLayout content, String username, JSONObject profile, JSONObject network, String notice) {
        content.removeAllViews(); String title = name(profile, name(network, username)); boolean mine = self(username);
        LinearLayout header = row(); header.setBackground(gradient()); header.setPadding(dp(13), dp(12), dp(13), dp(12));
        header.addView(portrait(username, title, 61)); LinearLayout copy = column();
        LinearLayout.LayoutParams copyParams = new LinearLayout.LayoutParams(0, -2, 1); copyParams.leftMargin = dp(11);
        header.addView(copy, copyParams); copy.addView(text(title, 22, ink(), true));
        copy.addView(text("@" + username + (profile.optBoolean("is_member") ? "  ·  会员" : ""), 13, purple(), true));
        content.addView(header, MATCH); spacer(content, 9); LinearLayout stats = row(); stats.setBackground(shape(card(), 14, true));
        statistic(stats, network, "following_count", "关注"); statistic(stats, network, "follower_count", "粉丝");
        statistic(stats, profile, "posts", "动态"); statistic(stats, profile, "likes", "获赞"); content.addView(stats, MATCH);
        if (!mine) ProfileMoments.attachPreview(a, content, username, title, false);
        if (notice != null && !notice.isEmpty()) note(content, notice);
        if (mine) { if (ownFeed != null) { spacer(content, 10); content.addView(ownFeed, MATCH); } return; }
        // Without a username in the profile and without follow data there is nothing to act on, so
        // no buttons are shown.
        if (profile.optString("username").isEmpty() && network == null) return;
        boolean blocked = network != null && network.optBoolean("blocked"); boolean friend = network != null && network.optBoolean("friend") && !blocked;
        JSONObject saved = byHandle.get(username); spacer(content, 8);
        if (network != null && !blocked) {
            boolean following = network.optBoolean("following"); if (friend) note(content, "你们已互相关注，可以直接聊天。");
            else if (network.optBoolean("follows_you")) note(content, "对方已关注你。回关后成为好友。");
            long expected = generation;
            // Follow and unfollow share requestInFlight with thread actions. On success the
            // contact cache is updated, and the followers screen is reloaded, or its item patched
            // for the return trip.
            content.addView(button(following ? "取消关注" : "关注", !following, () -> {
                if (!same(expected) || !requestInFlight.isEmpty()) return; requestInFlight = "follow";
                a.api.post(NETWORK, json("user", username, "follow", !following), (reply, problem) -> {
                    if (!same(expected)) return; requestInFlight = ""; if (problem != null) { showProfile(content, username, profile, network, problem); return; }
                    rememberContact(username, title, reply);
                    if (reply != null && activeFollowers(followerScreen)) loadFollowers(followerScreen, false);
                    else if (reply != null && followersReturn && followerScreen != null) {
                        JSONObject item = followerScreen.items.get(username); if (item != null) try { item.put("following", reply.optBoolean("following"));
                            item.put("friend", reply.optBoolean("friend")); } catch (JSONException ignored) {} }
                    showProfile(content, username, profile, reply, null);
                });
            }), MATCH); spacer(content, 7);
        }
        if (blocked) { note(content, "当前不能关注或发起聊天。"); return; }
        // An existing thread opens directly. A friend opens or creates a friend thread. Anyone
        // else gets a chat request after confirmation.
        content.addView(button(saved == null ? friend ? "发消息" : "申请聊天" : "打开会话", true, () -> {
            if (saved != null) { showConversation(username, title, saved.optString("id"), saved); return; }
            if (friend) { openFriend(content, username, title, profile, network); return; }
            new AlertDialog.Builder(a).setTitle("发起聊天申请").setMessage("不需要先关注。对方接受后，你们就可以发消息。")
                    .setNegativeButton("取消", null).setPositiveButton("发出申请", (ignored, which) -> startThread(
                    content, username, title, false, profile, network)).show();
        }), MATCH);
    }
    /**
     * Loads own posts page by page, using the oldest loaded post as the cursor. Paging stops when
     * that cursor is invalid.
     */
    private void loadOwnPosts(String account, long expected, boolean more) {
        if (!same(expected) || !self(account) || ownLoading || ownFeed == null) return; String selector = "";
        if (more) { JSONObject oldest = null; for (JSONObject item : ownPosts.values()) oldest = item;
            selector = pageQuery(oldest); if (selector.isEmpty()) return; }
        ownLoading = true; ownError = null; renderOwnPosts(account, expected);
        a.api.get("/api/friend-media?mode=mine" + selector, (reply, problem) -> {
            if (!same(expected) || !self(account) || ownFeed == null) return; ownLoading = false;
            JSONArray items = reply == null ? null : reply.optJSONArray("items");
            if (items == null) { ownError = problem == null ? "暂时无法读取朋友圈，请重试。" : problem; renderOwnPosts(account, expected); return; }
            if (!more) ownPosts.clear(); int previous = ownPosts.size();
            for (int index = 0; index < items.length(); index++) { JSONObject item = obj(items, index);
                // Only posts with a valid cursor whose username matches the account (or is absent)
                // are kept, keyed by id.
                if (item != null && ChatHistory.validCursor(item) && account.equalsIgnoreCase(item.optString("username", account))) ownPosts.put(item.optString("id"), item); }
            ownMore = reply.optBoolean("has_more") && ownPosts.size() > previous; renderOwnPosts(account, expected);
        });
    }
    /**
     * Rebuilds the feed. Each post shows date and review state, its body and up to three photo
     * thumbnails, and tapping a thumbnail opens a larger preview.
     */
    private void renderOwnPosts(String account, long expected) {
        LinearLayout feed = ownFeed; feed.removeAllViews(); TextView header = text("我的朋友圈", 18, ink(), true);
        header.setPadding(dp(4), dp(4), 0, dp(8)); feed.addView(header, MATCH);
        if (ownPosts.isEmpty()) note(feed, ownLoading ? "正在读取动态…" : ownError == null ? "还没有发表动态。" : ownError);
        for (JSONObject post : ownPosts.values()) {
            LinearLayout item = block(); item.setPadding(dp(12), dp(9), dp(12), dp(9)); feed.addView(item, MATCH);
            String status = post.optString("status"), marker = "pending".equals(status) ? "  ·  待审核"
                    : "rejected".equals(status) ? "  ·  未通过审核" : "hidden".equals(status) ? "  ·  已隐藏" : "";
            item.addView(text(date(when(post.optString("created_at"))) + marker, 12, muted(), false), MATCH);
            String body = post.optString("body"); if (!body.trim().isEmpty()) { TextView content = text(body, 16, ink(), false);
                content.setTextIsSelectable(true); content.setPadding(0, dp(5), 0, dp(4)); item.addView(content, MATCH); }
            JSONArray photoIds = post.optJSONArray("photos"); if (photoIds != null && photoIds.length() > 0) {
                LinearLayout photos = row(); photos.setPadding(0, dp(5), 0, 0); item.addView(photos, MATCH);
                for (int index = 0; index < Math.min(3, photoIds.length()); index++) {
                    JSONObject photo = obj(photoIds, index); String photoId = photo == null ? "" : photo.optString("id");
                    if (!ChatHistory.id(photoId)) continue; ImageView image = new ImageView(a);
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP); image.setContentDescription("查看动态照片 " + (index + 1));
                    image.setBackground(shape(bg(), 9, false)); image.setClipToOutline(true);
                    LinearLayout.LayoutParams photoParams = new LinearLayout.LayoutParams(0, dp(91), 1); photoParams.rightMargin = dp(4); photos.addView(image, photoParams);
                    a.api.photo(image, photoId); image.setOnClickListener(ignored -> {
                        if (!same(expected) || !self(account)) return; ImageView preview = new ImageView(a);
                        preview.setAdjustViewBounds(true); preview.setMinimumHeight(dp(220)); preview.setContentDescription("动态照片");
                        a.api.photo(preview, photoId, false);
                        new AlertDialog.Builder(a).setView(preview).setPositiveButton("关闭", null).show();
                    });
                }
            }
            spacer(feed, 6);
        }
        if (ownLoading && !ownPosts.isEmpty()) note(feed, "正在加载…");
        // After an error the retry button repeats a more-load when posts are already shown, and a
        // first load otherwise.
        if (ownError != null) { if (!ownPosts.isEmpty()) note(feed, ownError); feed.addView(button("重试", false,
                () -> loadOwnPosts(account, expected, !ownPosts.isEmpty())), MATCH); }
        else if (ownMore && !ownLoading) feed.addView(button("更早的动态", false, () -> loadOwnPosts(account, expected, true)), MATCH);
    }
    private void statistic(LinearLayout parent, JSONObject reply, String field, String label) {
        LinearLayout value = column(); value.setGravity(Gravity.CENTER); value.setPadding(dp(6), dp(8), dp(6), dp(8));
        // Shows "—" when the reply is null or lacks the field, so a missing count is not shown as
        // 0.
        TextView number = text(reply != null && reply.has(field) ? Long.toString(reply.optLong(field, 0)) : "—", 18, ink(), true);
        number.setGravity(Gravity.CENTER); TextView caption = text(label, 12, muted(), false); caption.setGravity(Gravity.CENTER);
        value.addView(number); value.addView(caption); parent.addView(value, new LinearLayout.LayoutParams(0, -2, 1));
    }
    private void openFriend(LinearLayout layout, String username, String title, JSONObject profile, JSONObject network) {
        String channel = network.optString("thread_id");
        // A thread id of 36 hex digits or dashes opens directly. Anything else asks the server to
        // open a friend thread.
        if (channel.matches("[0-9a-fA-F-]{36}")) showConversation(username, title, channel, byHandle.get(username));
        else startThread(layout, username, title, true, profile, network);
    }
    private void startThread(LinearLayout layout, String username, String title, boolean friend, JSONObject profile, JSONObject network) {
        // Friends use friend_open and others send a request. A reply without a thread id shows the
        // problem on the profile.
        long expected = generation; if (!same(expected) || !requestInFlight.isEmpty()) return; requestInFlight = "chat";
        a.api.post(DM, json("action", friend ? "friend_open" : "request", "handle", username), (reply, problem) -> {
            if (!same(expected)) return; requestInFlight = ""; String channel = reply == null ? "" : reply.optString("id");
            if (problem == null && !channel.isEmpty()) showConversation(username, title, channel, null);
            else showProfile(layout, username, profile, network, problem == null ? "未能打开会话，请重试。" : problem);
        });
    }
    /**
     * Merges a fresh inbox page into the cached one through ChatRestore, saves it and returns the
     * merged list, which callers then render.
     */
    private JSONArray cacheRestoredThreads(JSONArray reloaded, boolean paged, boolean hasMore) {
        String listKey = key("list", "dm"); JSONArray merged = ChatRestore.mergeInbox(reloaded, cached(listKey), paged, hasMore);
        save(listKey, merged); return merged;
    }

    /**
     * Clears sync, open-chat state and drafts, without touching stored history.
     */
    void signedOutRetainingHistory() {
        resetSync(""); activePeer = activeThread = ""; drafts.clear(); history = new JSONArray(); thread = null;
    }

    /**
     * Draws the mic on a 24×24 grid scaled to the view. While recording it draws a filled stop
     * square instead.
     */
    private final class VoiceGlyph extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        VoiceGlyph() { super(a); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }
        @Override protected void onDraw(Canvas canvas) {
            canvas.save(); canvas.scale(getWidth() / 24f, getHeight() / 24f); paint.setColor(purple());
            paint.setStrokeWidth(1.8f); paint.setStrokeCap(Paint.Cap.ROUND);
            if (recording) { paint.setStyle(Paint.Style.FILL); canvas.drawRoundRect(6, 6, 18, 18, 2.2f, 2.2f, paint); }
            else {
                paint.setStyle(Paint.Style.STROKE); canvas.drawRoundRect(8.5f, 3, 15.5f, 13.5f, 3.5f, 3.5f, paint);
                canvas.drawArc(5.5f, 6, 18.5f, 17.5f, 0, 180, false, paint); canvas.drawLine(12, 17.5f, 12, 21, paint);
                canvas.drawLine(9, 21, 15, 21, paint);
            } canvas.restore();
        }
    }
}
