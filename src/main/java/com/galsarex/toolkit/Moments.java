/*
 * Builds and drives the friend-circle feed, single-post reply threads, the interaction-notice
 * dialog and the post composer, using MainActivity's view helpers and api client. show() creates a
 * Screen that first paints rows loaded from MomentCache on the IO executor, then feed() fetches
 * /api/friends, merges the result into the held list, repaints only changed cards and saves the
 * snapshot back. Each network callback is checked against active() and against per-screen request
 * and edit counters, so stale responses from a replaced screen, another account or an older
 * request are dropped. The notice dialog loads pages of mentions and likes, acknowledges rows once
 * they have been on screen, and pushes the returned unread count to the badge. Photo picks come
 * back through result(), which encodes the images to Base64 JPEG on a worker thread and then
 * reopens the composer.
 */
package com.galsarex.toolkit;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

// Friend-circle UI and behavior.
final class Moments {
    /**
     * Request code passed to startActivityForResult in pick(). result() handles only results
     * carrying this value and returns false for every other code.
     */
    private static final int PICK = 623;
    // Moment interaction notices: /api/social-profile?network=1&view=moment_notices.

    private final MainActivity activity;
    /**
     * Main-looper handler that runs the delayed acknowledgement task. The dismiss listener removes
     * its pending callback, so no ack fires after the dialog closes.
     */
    private final Handler noticeHandler = new Handler(Looper.getMainLooper());

    /**
     * Per-page state for either the main feed (thread null, parent empty) or a reply thread
     * (parent is the thread's id). request is a generation counter, so only the latest feed()
     * response is applied. edits counts local changes such as likes and removals, so a response
     * requested before one of them is refetched instead of merged. recheck asks for one more fetch
     * when a post lands while a fetch is in flight. cards maps a post id to its view plus the JSON
     * text it was built from.
     */
    private static final class Screen {
        final LinearLayout page; final LinearLayout list; final LinearLayout rows; final LinearLayout head;
        final TextView status; final TextView refresh; final TextView older; TextView notices;
        final String parent; JSONObject thread; JSONArray items = new JSONArray(); MomentCache.Cursor next;
        boolean busy; int request; int edits; boolean recheck;
        final java.util.Map<String, Rendered> cards = new java.util.HashMap<>();

        Screen(LinearLayout page, LinearLayout list, LinearLayout rows, LinearLayout head,
                TextView status, TextView refresh, TextView older, JSONObject thread) {
            this.page = page; this.list = list; this.rows = rows; this.head = head;
            this.status = status; this.refresh = refresh; this.older = older; this.thread = thread;
            // parent serves both as the cache key and as the ?parent= query value, so the main
            // feed uses an empty string.
            this.parent = thread == null ? "" : MomentCache.id(thread);
        }
    }

    // Unread notice count for the badge; -1 while unknown.
    private int unreadNotices = -1;

    /**
     * One entry from the notices response. root falls back from root_id to post_id, so a notice
     * without root_id can still link to its post. unread, marker and view are mutable:
     * noticeCard() fills marker and view, and ackRendered() clears unread once the server
     * confirms.
     */
    private static final class NoticeRow {
        final String id, kind, handle, nickname, time, root; boolean unread; TextView marker; View view;
        NoticeRow(JSONObject item) {
            this.id = item.optString("id"); this.kind = item.optString("type");
            this.handle = item.optString("username"); this.nickname = item.optString("nickname");
            this.time = item.optString("created_at");
            this.root = item.optString("root_id", item.optString("post_id"));
            this.unread = item.optBoolean("unread", false);
        }
        /**
         * Accepts only rows whose id passes MomentCache.id, whose type is one of the two kinds the
         * card knows how to word, and whose timestamp is 16 to 38 characters long. The lower bound
         * lets noticeCard() take substring(0, 16) without an exception.
         */
        boolean valid() {
            return MomentCache.id(id) && ("mention".equals(kind) || "moment_like".equals(kind)) && time.length() >= 16 && time.length() <= 38;
        }
    }

    /**
     * Dialog state for one opening of the notice list. before and prior hold the time and id of
     * the last valid row read and form the paging cursor. request discards stale responses, and
     * busy, acking and ackBlocked keep loads and acknowledgements from overlapping. The three
     * listeners are fields so the dismiss listener can remove the same instances that were
     * registered.
     */
    private final class NoticeScreen {
        final Screen from; final AlertDialog dialog; final TextView status, refresh, more;
        final ScrollView scroll; final LinearLayout rows;
        final LinkedHashMap<String, NoticeRow> items = new LinkedHashMap<>();
        String before = "", prior = ""; boolean hasMore, busy, acking, ackBlocked; int request;
        final Runnable ackVisible = () -> ackRendered(this);
        final ViewTreeObserver.OnScrollChangedListener onScroll = () -> scheduleAck(this);
        final ViewTreeObserver.OnGlobalLayoutListener onLayout = () -> scheduleAck(this);
        NoticeScreen(Screen source) {
            this.from = source;
            LinearLayout page = activity.column(); page.setPadding(activity.dp(18), 0, activity.dp(18), activity.dp(4));
            LinearLayout head = activity.row(); status = activity.label("", 13, 0xff655777, false);
            refresh = activity.button("刷新", 0xfff5edff, () -> loadNotices(this, false));
            head.addView(status, new LinearLayout.LayoutParams(0, -2, 1)); head.addView(refresh);
            activity.add(page, head, 0);
            scroll = new ScrollView(activity); scroll.setFillViewport(false);
            rows = activity.column(); rows.setPadding(0, 0, activity.dp(5), activity.dp(4));
            scroll.addView(rows, new android.widget.FrameLayout.LayoutParams(-1, -2));
            more = activity.button("查看更多", 0xfff5edff, () -> loadNotices(this, true));
            more.setVisibility(View.GONE);
            // The scroll height is the display height minus a fixed allowance, capped at 430dp and
            // then raised to at least 150dp. For example, on a 700dp-tall display, min(430, 415)
            // gives 415dp.
            int visible = Math.min(activity.dp(430), activity.getResources().getDisplayMetrics().heightPixels - activity.dp(285));
            int height = Math.max(activity.dp(150), visible);
            page.addView(scroll, new LinearLayout.LayoutParams(-1, height));
            activity.add(page, more, 4);
            // The close button has no listener of its own, so it only dismisses, which runs the
            // dismiss listener installed in openNotices().
            dialog = new AlertDialog.Builder(activity).setTitle("互动消息").setView(page)
                    .setPositiveButton("关闭", null).create();
        }
    }

    /**
     * The current notice dialog, or null. noticeActive() compares against this field, so callbacks
     * from a replaced dialog are ignored.
     */
    private NoticeScreen noticeScreen;
    /**
     * Generation counter for unread-count updates. Every load, ack and logout bumps it, and a
     * response sets the badge only if the counter has not moved since its request, so an older
     * summary cannot overwrite a newer one.
     */
    private int noticeSummary;
    private static final String NOTICE_PATH = "/api/social-profile?network=1&view=moment_notices";
    private static final String ACK_PATH = "/api/social-profile?network=1";

    private Screen screen; private MomentCache cache; private String owner = "";
    private String text = ""; private final ArrayList<String> photos = new ArrayList<>();
    private int photoSerial;
    private AlertDialog dialog;

    Moments(MainActivity activity) { this.activity = activity; }

    /**
     * Binds the page to the current username and refuses to open without a valid account and a
     * login. A fresh MomentCache for that owner is created before the main feed is shown.
     */
    void open() {
        owner = activity.api.username();
        if (!MomentCache.account(owner) || !activity.loggedIn()) return;
        cache = new MomentCache(activity, owner);
        show(null);
    }

    /**
     * Resets all per-account state. Bumping noticeSummary invalidates pending count responses.
     * Nulling screen and clearing owner make active() false for every pending callback. The old
     * cache is cleared on the IO executor after the field is nulled, so later save() calls no
     * longer reach it.
     */
    void clearForLogout() {
        // Increment before clearing so an in-flight Base64 worker from the
        // previous session can never fill or reopen a draft for the next open().
        photoSerial++; text = ""; photos.clear(); unreadNotices = -1; noticeSummary++;
        if (noticeScreen != null) noticeScreen.dialog.dismiss();
        if (dialog != null) { dialog.dismiss(); dialog = null; }
        if (screen != null) {
            screen.rows.removeAllViews(); screen.head.removeAllViews(); screen.cards.clear();
            screen = null;
        }
        MomentCache old = cache; cache = null; owner = "";
        if (old != null) MomentCache.IO.execute(old::clear);
    }

    /**
     * The gate used by nearly every callback. It is true only for the current screen while its
     * page is attached, the activity is alive, and the same user is still logged in. Comparing
     * requester with screen first means any screen replaced by a later show() counts as inactive.
     */
    private boolean active(Screen requester) {
        return requester == screen && screen != null && screen.page.isAttachedToWindow()
                && !activity.isDestroyed() && activity.loggedIn()
                && owner.equals(activity.api.username());
    }

    /**
     * Builds a page for the main feed (thread null) or for one post's replies, makes it the
     * current screen, and fills it in two steps. Cached rows are loaded on the IO executor and
     * painted first, then feed() checks the server. A thread whose id fails MomentCache.id is
     * refused before any view is built.
     */
    private void show(JSONObject thread) {
        if (!activity.loggedIn() || !owner.equals(activity.api.username())) return;
        if (thread != null && !MomentCache.id(MomentCache.id(thread))) return;
        LinearLayout page = activity.column();
        // Reads screen at click time and composes a post or a reply for that screen's thread.
        page.addView(activity.titled(thread == null ? "朋友圈" : "动态与回复", thread == null ? "发表" : "回复", () -> {
            Screen s = screen; if (active(s)) compose(s.thread);
        }));
        LinearLayout list = activity.scrollContent(page);
        LinearLayout head = activity.row();
        LinearLayout top = activity.column(); LinearLayout rows = activity.column();
        TextView status = activity.label("", 13, 0xff655777, false);
        TextView refresh = activity.button("刷新", 0xfff5edff,
                () -> { Screen s = screen; if (active(s)) { feed(s, false); if (s.thread == null) refreshNoticeCount(s); } });
        TextView older = activity.button("查看更多", 0xfffff3c3,
                () -> { Screen s = screen; if (active(s)) feed(s, true); });
        head.addView(status, new LinearLayout.LayoutParams(0, -2, 1)); head.addView(refresh);
        activity.add(list, head, 0); activity.add(list, top, 7); list.addView(rows);
        activity.add(list, older, 10); older.setVisibility(View.GONE);
        Screen s = new Screen(page, list, rows, top, status, refresh, older, thread); screen = s;
        if (thread == null) {
            s.notices = activity.button(noticeLabel(), 0xfffff3c3, () -> {
                if (active(s)) openNotices();
            });
            // The notice button is added through activity.add and then moved to index 1. This
            // places it right after the status/refresh row and before the head block.
            activity.add(list, s.notices, 7); list.removeView(s.notices); list.addView(s.notices, 1);
        }
        // The main feed is wrapped for pull-to-refresh; reply threads are not.
        View detail = page;
        if (thread == null) detail = MomentsPullRefresh.wrap(page, list, refresh);
        if (thread != null) ProfileMoments.showReplies(activity, detail, this); else activity.showDetail(detail);
        paintHead(s); if (thread == null) refreshNoticeCount(s);
        // Refresh stays disabled until a feed() response re-enables it.
        status.setText("正在读取本机缓存…"); refresh.setEnabled(false);
        // The cache is captured in a local before the background task, so a logout that nulls the
        // field does not change which cache this load reads. active(s) then drops the result on
        // the UI thread.
        MomentCache cache = this.cache;
        MomentCache.IO.execute(() -> {
            JSONArray cached = cache.load(s.parent);
            activity.runOnUiThread(() -> {
                if (!active(s)) return;
                s.items = cached; paintRows(s);
                s.status.setText(cached.length() == 0 ? "正在读取动态…" : "已显示本机缓存，正在检查新动态");
                feed(s, false);
            });
        });
    }

    /**
     * Shows the plain label when the count is unknown (-1) or zero. Otherwise the count is
     * appended, clamped so that 150 shows as 99+.
     */
    private String noticeLabel() {
        if (unreadNotices <= 0) return "互动消息";
        return "互动消息  " + (unreadNotices > 99 ? "99+" : unreadNotices);
    }

    /**
     * Ignores negative counts, which is count()'s failure value, and counts for a user other than
     * the page owner. The badge view is updated only while its screen is active; otherwise the
     * stored value appears the next time noticeLabel() runs.
     */
    void setNoticeCount(int count) {
        if (count < 0 || !owner.equals(activity.api.username()) || !activity.loggedIn()) return;
        unreadNotices = count;
        Screen s = screen;
        if (active(s) && s.notices != null) s.notices.setText(noticeLabel());
    }

    /**
     * Reads unread_count strictly: it must be a JSON number that is non-negative and equal to its
     * int conversion. So 3 gives 3, while 3.5, -1, a string or a missing key all give -1, which
     * callers treat as failure.
     */
    private static int count(JSONObject response) {
        Object raw = response == null ? null : response.opt("unread_count");
        if (!(raw instanceof Number)) return -1;
        double number = ((Number) raw).doubleValue();
        return number >= 0 && number == (int) number ? (int) number : -1;
    }

    /**
     * Fetches only the notice summary. The generation taken here loses to any later load, ack or
     * logout that bumps noticeSummary.
     */
    private void refreshNoticeCount(Screen owned) {
        int generation = ++noticeSummary;
        activity.api.get(NOTICE_PATH, (response, error) -> {
            if (error == null && active(owned) && generation == noticeSummary) {
                setNoticeCount(count(response));
            }
        });
    }

    /**
     * Opens at most one notice dialog; a call while one is showing returns. The scroll and layout
     * listeners are attached after show() and removed again in the dismiss listener, which also
     * cancels the pending ack.
     */
    void openNotices() {
        Screen owner = screen;
        if (!active(owner)) return;
        if (noticeScreen != null && noticeScreen.dialog.isShowing()) return;
        NoticeScreen notice = new NoticeScreen(owner);
        noticeScreen = notice;
        notice.dialog.setOnDismissListener(dialog -> {
            noticeHandler.removeCallbacks(notice.ackVisible);
            ViewTreeObserver observer = notice.scroll.getViewTreeObserver();
            if (observer.isAlive()) {
                observer.removeOnScrollChangedListener(notice.onScroll);
                observer.removeOnGlobalLayoutListener(notice.onLayout);
            }
            // Clears the field only if no newer dialog has already replaced this one.
            if (noticeScreen == notice) noticeScreen = null;
        });
        notice.dialog.show();
        notice.scroll.getViewTreeObserver().addOnScrollChangedListener(notice.onScroll);
        notice.scroll.getViewTreeObserver().addOnGlobalLayoutListener(notice.onLayout);
        loadNotices(notice, false);
    }

    /**
     * A notice callback applies only to the current, still-showing dialog whose originating feed
     * screen is still active.
     */
    private boolean noticeActive(NoticeScreen notice) {
        return notice == noticeScreen && notice.dialog.isShowing() && active(notice.from);
    }

    /**
     * Loads the first page (older false) or the page after the before/prior cursor. It is refused
     * while a load or an ack is running, and for older pages when no cursor exists. Clearing
     * ackBlocked here lets acknowledgement resume after a failed ack, because the failure message
     * tells the user to refresh.
     */
    private void loadNotices(NoticeScreen notice, boolean older) {
        if (!noticeActive(notice) || notice.busy || notice.acking || (older && (!notice.hasMore || notice.prior.isEmpty()))) return;
        notice.busy = true; notice.ackBlocked = false; notice.refresh.setEnabled(false); notice.more.setEnabled(false);
        int generation = ++notice.request;
        // Also claims a summary generation, so this response's count updates the badge unless a
        // newer request has superseded it.
        int summaryGeneration = ++noticeSummary;
        notice.status.setText(older ? "正在读取更早消息…" : "正在读取互动消息…");
        String path = NOTICE_PATH;
        if (older) {
            try {
                // The cursor is the timestamp and id of the last valid row read from the previous
                // page.
                path += "&before=" + java.net.URLEncoder.encode(notice.before, "UTF-8") +
                        "&prior=" + notice.prior;
            } catch (java.io.UnsupportedEncodingException error) { throw new IllegalStateException(error); }
        }
        activity.api.get(path, (response, error) -> {
            if (!noticeActive(notice) || generation != notice.request) return;
            notice.busy = false; notice.refresh.setEnabled(true); notice.more.setEnabled(true);
            JSONArray items = response == null ? null : response.optJSONArray("items");
            int summary = count(response);
            // A response must carry an items array and a valid unread_count. Otherwise the rows
            // already shown are kept and only the status changes.
            if (error != null || items == null || summary < 0) {
                notice.status.setText("互动消息暂时无法读取，请点刷新重试");
                return;
            }
            if (summaryGeneration == noticeSummary) setNoticeCount(summary);
            // A fresh load replaces the list and resets the cursor, while an older load appends.
            if (!older) {
                notice.items.clear(); notice.rows.removeAllViews();
                notice.before = ""; notice.prior = ""; notice.scroll.scrollTo(0, 0);
            }
            // At most 60 items are read per response, and the list stops at 120 rows. The cursor
            // advances on every valid row, duplicates included, so it points at the last valid row
            // read. Ids already present are skipped, so a row that appears on two pages shows only
            // once.
            for (int i = 0; i < Math.min(60, items.length()) && notice.items.size() < 120; i++) {
                JSONObject item = items.optJSONObject(i); if (item == null) continue;
                NoticeRow row = new NoticeRow(item); if (!row.valid()) continue;
                notice.before = row.time; notice.prior = row.id;
                if (!notice.items.containsKey(row.id)) {
                    notice.items.put(row.id, row);
                    activity.add(notice.rows, noticeCard(notice, row), 6);
                }
            }
            // More pages are offered only when the server reports has_more, a cursor exists, and
            // the 120-row cap is not yet reached.
            notice.hasMore = response.optBoolean("has_more") && !notice.prior.isEmpty() && notice.items.size() < 120;
            notice.more.setVisibility(notice.hasMore ? View.VISIBLE : View.GONE);
            notice.status.setText(notice.items.isEmpty() ? "还没有互动消息。" : notice.items.size() >= 120 ? "已显示最近 120 条。" : "");
            // Rows just painted may be visible, so an ack check is queued.
            scheduleAck(notice);
        });
    }

    /**
     * Builds one notice card. The avatar opens the actor's profile when the handle passes
     * MomentCache.account. The whole card opens the related post when root is a valid id, and
     * otherwise falls back to the profile. Both actions close the dialog first.
     */
    private View noticeCard(NoticeScreen notice, NoticeRow row) {
        LinearLayout card = activity.column(); card.setPadding(activity.dp(12), activity.dp(9), activity.dp(12), activity.dp(9));
        card.setBackground(activity.card(0xfffffdff, 12, 0xffe2d6ee));
        LinearLayout head = activity.row();
        ImageView avatar = new ImageView(activity); avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        avatar.setBackground(activity.card(0xffffec97, 9, 0)); avatar.setClipToOutline(true);
        if (MomentCache.account(row.handle)) {
            activity.api.avatar(avatar, row.handle);
            avatar.setContentDescription("打开 " + row.nickname + " 的主页");
            avatar.setOnClickListener(v -> {
                if (noticeActive(notice)) { notice.dialog.dismiss(); activity.openPerson(row.handle); }
            });
        }
        head.addView(avatar, new LinearLayout.LayoutParams(activity.dp(38), activity.dp(38)));
        LinearLayout text = activity.column(); text.setPadding(activity.dp(10), 0, activity.dp(6), 0);
        // The display name falls back from nickname, to @handle, to a generic label.
        String name = !row.nickname.isEmpty() ? row.nickname : !row.handle.isEmpty() ? "@" + row.handle : "小站用户";
        String action = "mention".equals(row.kind) ? "在朋友圈提到了你" : "赞了你的内容";
        text.addView(activity.label(name + " " + action, 15, 0xff241935, true));
        // Replaces the T separator with a space and keeps the first 16 characters; valid()
        // guarantees at least that many.
        text.addView(activity.label(row.time.replace('T', ' ').substring(0, 16), 11, 0xff655777, false));
        head.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        row.marker = activity.label("新", 12, 0xff5330b8, true);
        row.marker.setVisibility(row.unread ? View.VISIBLE : View.GONE);
        head.addView(row.marker); card.addView(head); row.view = card;
        if (MomentCache.id(row.root)) {
            card.setFocusable(true);
            card.setOnClickListener(v -> openNoticePost(notice, row));
        } else if (MomentCache.account(row.handle)) {
            card.setFocusable(true);
            card.setOnClickListener(v -> {
                if (noticeActive(notice)) { notice.dialog.dismiss(); activity.openPerson(row.handle); }
            });
        }
        return card;
    }

    /**
     * Fetches the post by id and opens its reply thread only if the response has an item whose id
     * matches root case-insensitively and the user is signed in. Otherwise the dialog stays open
     * with a status message.
     */
    private void openNoticePost(NoticeScreen notice, NoticeRow row) {
        if (!noticeActive(notice) || !MomentCache.id(row.root)) return;
        notice.status.setText("正在打开相关动态…");
        activity.api.get("/api/friend-media?post=" + row.root, (response, error) -> {
            if (!noticeActive(notice)) return;
            JSONObject item = response == null ? null : response.optJSONObject("item");
            if (error != null || item == null || !row.root.equalsIgnoreCase(item.optString("id")) ||
                    !response.optBoolean("signed_in")) {
                notice.status.setText("这条动态暂时不可见。");
                return;
            }
            // Dismissing runs the dismiss-listener cleanup before show() makes the thread the
            // current screen.
            notice.dialog.dismiss(); show(item);
        });
    }

    /**
     * Debounces acknowledgement. Each scroll or layout event removes the pending task and posts it
     * again 350 ms later, so ackRendered() runs only after the list has been still for that long.
     */
    private void scheduleAck(NoticeScreen notice) {
        if (noticeActive(notice) && !notice.ackBlocked && !notice.acking && !notice.busy) {
            noticeHandler.removeCallbacks(notice.ackVisible);
            noticeHandler.postDelayed(notice.ackVisible, 350);
        }
    }

    /**
     * Acknowledges unread rows the user can actually see. A row counts when it is shown and at
     * least min(its height, 44dp) of it lies inside the visible rect: a 120dp card needs 44dp on
     * screen, while a 30dp card needs all 30dp. Window focus is required, so nothing is marked
     * read behind another window. At most 20 ids are sent per request, and success reschedules the
     * check to pick up the rest.
     */
    private void ackRendered(NoticeScreen notice) {
        if (!noticeActive(notice) || notice.acking || notice.ackBlocked || notice.busy ||
                notice.dialog.getWindow() == null ||
                !notice.dialog.getWindow().getDecorView().hasWindowFocus()) return;
        JSONArray ids = new JSONArray(); ArrayList<NoticeRow> visible = new ArrayList<>();
        Rect clip = new Rect();
        for (NoticeRow row : notice.items.values()) {
            View item = row.view;
            if (row.unread && item != null && item.isShown() && item.getGlobalVisibleRect(clip) &&
                    clip.height() >= Math.min(item.getHeight(), activity.dp(44))) {
                ids.put(row.id); visible.add(row); if (visible.size() == 20) break;
            }
        }
        if (visible.isEmpty()) return;
        // owner is captured as actor for the later user check. Bumping noticeSummary stops a
        // slower earlier summary from overwriting the count this ack returns. Refresh is disabled
        // so a reload cannot start during the ack.
        String actor = owner; noticeSummary++; notice.acking = true; notice.refresh.setEnabled(false);
        activity.api.post(ACK_PATH, MainActivity.json("action", "ack", "view", "moment_notices", "ids", ids),
                (response, error) -> {
                    notice.acking = false;
                    // The badge and the activity are updated even if the dialog has closed, as
                    // long as the same user is still logged in.
                    if (!activity.loggedIn() || !actor.equals(activity.api.username())) return;
                    int summary = count(response);
                    if (error == null && summary >= 0) {
                        setNoticeCount(summary); activity.momentsNoticesChanged();
                    }
                    if (!noticeActive(notice)) return;
                    notice.refresh.setEnabled(true);
                    if (error != null || summary < 0) {
                        // Leave these rows unread and stop acking until the next refresh.
                        notice.ackBlocked = true;
                        notice.status.setText("已读状态尚未同步，点刷新重试。");
                        return;
                    }
                    // Only the rows sent in this request lose their marker. Rows that became
                    // visible meanwhile are picked up by the rescheduled check.
                    for (NoticeRow row : visible) {
                        row.unread = false;
                        if (row.marker != null) row.marker.setVisibility(View.GONE);
                    }
                    scheduleAck(notice);
                });
    }

    /**
     * On a reply page, shows the parent post card (built without a reply button) followed by a
     * reply button. On the main feed the block stays empty.
     */
    private void paintHead(Screen s) {
        s.head.removeAllViews();
        if (s.thread != null) { activity.add(s.head, card(s, s.thread, false), 0);
            activity.add(s.head, activity.button("写回复", 0xffffec97, () -> compose(s.thread)), 7); }
    }

    /**
     * Fetches the newest page (older false) or the page before next. It bumps request so earlier
     * responses are dropped, records edits, and builds /api/friends with an optional parent and
     * cursor. On response it merges, releases removed media, repaints and saves, and fetches again
     * if a post was sent during the request.
     */
    private void feed(Screen requester, boolean older) {
        if (!active(requester) || requester.busy || (older && requester.next == null)) return;
        int generation = ++requester.request; int baseEdits = requester.edits; MomentCache.Cursor boundary = older ? requester.next : null;
        requester.busy = true; requester.refresh.setEnabled(false); requester.older.setEnabled(false);
        // The loading text is set only when status is empty, so the cache message set by show()
        // stays visible.
        if (requester.status.length() == 0) requester.status.setText(older ? "正在读取更早内容…" : "正在检查新动态…");
        String path = "/api/friends" + (requester.parent.isEmpty() ? "" : "?parent=" + requester.parent);
        if (boundary != null) try { path += (requester.parent.isEmpty() ? "?" : "&") + "before=" + java.net.URLEncoder.encode(boundary.time, "UTF-8") + "&prior=" + boundary.id; }
        catch (java.io.UnsupportedEncodingException e) { throw new IllegalStateException(e); }
        activity.api.get(path, (result, error) -> {
            if (!active(requester) || generation != requester.request) return;
            requester.busy = false; requester.refresh.setEnabled(true); requester.older.setEnabled(true);
            JSONArray items = result == null ? null : result.optJSONArray("items");
            if (error != null || items == null || !result.optBoolean("signed_in")) {
                // On failure the current rows stay. The server's error text appears only when
                // there is an error and no rows are held.
                requester.status.setText(requester.items.length() > 0 ? "暂未同步，显示本机缓存" : error == null ? "暂未同步，请稍后重试" : error);
                return;
            }
            // A like or removal happened while this request was in flight, so its result was based
            // on an older list. The same fetch is issued again instead of merging; feed() passes
            // its checks because busy was just cleared.
            if (baseEdits != requester.edits) { feed(requester, older); return; }
            // recheck is read and cleared before the merge, so a post sent during this request
            // triggers exactly one follow-up fetch at the end.
            boolean follow = requester.recheck; requester.recheck = false;
            boolean backendMore = result.optBoolean("has_more");
            MomentCache.Merged merged = MomentCache.merge(requester.items, items, boundary, backendMore,
                    result.optBoolean("media_complete"));
            // next is kept only when the server reports more pages, so the last page hides the
            // older button.
            requester.items = merged.items; requester.next = backendMore ? merged.tail : null;
            // The older button is also hidden once 120 items are held.
            requester.older.setVisibility(requester.next != null && requester.items.length() < MomentCache.LIMIT ? View.VISIBLE : View.GONE);
            if (merged.removed.length() > 0) {
                // Release thumbnails of removed posts and drop their cached threads.
                for (int i = 0; i < merged.removed.length(); i++) {
                    JSONObject removed = merged.removed.optJSONObject(i);
                    if (removed == null) continue;
                    invalidatePhotos(removed);
                    MomentCache local = cache;
                    // Cached threads of removed items are dropped only when this screen is the
                    // main feed.
                    if (requester.thread == null && local != null) {
                        MomentCache.IO.execute(() -> local.dropThread(MomentCache.id(removed)));
                    }
                }
            }
            // Release thumbnails bound to media no longer in the feed.
            for (int i = 0; i < merged.removedMedia.length(); i++) {
                activity.api.removePhotoThumbnail(merged.removedMedia.optString(i));
            }
            // Shows an empty-state text when nothing is held, and the limit notice when more pages
            // exist but 120 items are already held.
            requester.status.setText(requester.items.length() == 0 ? (requester.thread == null ? "还没有动态。" : "还没有回复。") : requester.next != null && requester.items.length() >= MomentCache.LIMIT ? "已显示最近 120 条" : "");
            paintRows(requester); save(requester); if (follow) feed(requester, false);
        });
    }

    /**
     * Captures the cache and the current items array now, so a logout that nulls the field, or a
     * later reassignment of items, does not change what this task writes under the screen's parent
     * key.
     */
    private void save(Screen requester) {
        MomentCache local = cache; JSONArray snapshot = requester.items;
        if (local != null) MomentCache.IO.execute(() -> local.save(requester.parent, snapshot));
    }

    /**
     * Releases the cached thumbnail for every photo id in the post; a post without a photos array
     * is skipped.
     */
    private void invalidatePhotos(JSONObject post) {
        JSONArray remotePhotos = post.optJSONArray("photos"); if (remotePhotos == null) return;
        for (int i = 0; i < remotePhotos.length(); i++) {
            JSONObject photo = remotePhotos.optJSONObject(i);
            if (photo != null) activity.api.removePhotoThumbnail(photo.optString("id"));
        }
    }

    /**
     * Reconciles the row views with items without rebuilding unchanged cards. A card is reused
     * only when its post's JSON text is identical to the text it was built from. Changed posts get
     * a new card, ids no longer present lose theirs, and a view is moved only when its index
     * differs.
     */
    private void paintRows(Screen requester) {
        LinkedHashMap<String, JSONObject> visible = MomentCache.map(requester.items);
        // Anchoring is attempted only when list sits directly in a ScrollView and the user has
        // scrolled past the top of rows.
        boolean attached = requester.list.getParent() instanceof ScrollView;
        ScrollView scroll = attached ? (ScrollView) requester.list.getParent() : null;
        // Anchor on the first row whose bottom edge lies below the top of the viewport.
        String anchorId = null; Rendered anchor = null; int anchorOffset = 0;
        if (scroll != null && scroll.getScrollY() > requester.rows.getTop()) {
            for (int i = 0; i < requester.rows.getChildCount(); i++) {
                View child = requester.rows.getChildAt(i);
                if (requester.rows.getTop() + child.getBottom() > scroll.getScrollY()) {
                    anchorId = (String) child.getTag();
                    // The anchor is the first row still partly visible, and anchorOffset is its
                    // top relative to the viewport top. It is negative when the row is partly
                    // scrolled off: with rows at 200, the child at 300 and scrollY 520, the offset
                    // is -20.
                    anchorOffset = requester.rows.getTop() + child.getTop() - scroll.getScrollY(); break;
                }
            }
        }
        // Iterates over a copy of the keys, because entries are removed during the loop.
        for (String id : new java.util.HashSet<>(requester.cards.keySet()))
            if (!visible.containsKey(id)) {
                Rendered removed = requester.cards.remove(id);
                requester.rows.removeView(removed.view);
            }
        int index = 0;
        for (java.util.Map.Entry<String, JSONObject> entry : visible.entrySet()) {
            String id = entry.getKey(); JSONObject item = entry.getValue();
            // The fingerprint is the whole post JSON text, so any change to likes, body or photos
            // rebuilds the card.
            String fingerprint = item.toString(); Rendered rendered = requester.cards.get(id);
            View view;
            if (rendered != null && fingerprint.equals(rendered.state)) view = rendered.view;
            else {
                if (rendered != null) requester.rows.removeView(rendered.view);
                view = card(requester, item, requester.thread == null); view.setTag(id);
                requester.cards.put(id, new Rendered(view, fingerprint));
            }
            // Only out-of-place views are detached and reinserted; views already at their index
            // are left as they are.
            if (requester.rows.indexOfChild(view) != index) {
                if (view.getParent() == requester.rows) requester.rows.removeView(view);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
                params.topMargin = activity.dp(8); requester.rows.addView(view, index, params);
            }
            index++;
        }
        if (anchorId != null) anchor = requester.cards.get(anchorId);
        // Posted so that it runs after layout, when target.view.getTop() reflects the new order.
        // For example, with the anchor now at 450, rows at 200 and an offset of -20, scrollY
        // becomes 670.
        if (anchor != null) { int offset = anchorOffset; Rendered target = anchor;
            // Restore the anchor's offset once the new rows have been laid out.
            scroll.post(() -> { if (active(requester)) scroll.scrollTo(0, requester.rows.getTop() + target.view.getTop() - offset); }); }
    }

    /**
     * A card view paired with the post JSON text it was built from; paintRows() compares that text
     * to decide on reuse.
     */
    private static final class Rendered {
        final View view; final String state;
        Rendered(View view, String state) { this.view = view; this.state = state; }
    }

    /**
     * Builds one post card. The header opens the author's profile, and up to three photo
     * thumbnails each open a larger image in a dialog. A like button follows, plus, for root
     * posts, a reply button that opens the thread.
     */
    private View card(Screen owner, JSONObject post, boolean root) {
        LinearLayout card = activity.column(); card.setPadding(activity.dp(13), activity.dp(12), activity.dp(13), activity.dp(10));
        card.setBackground(activity.card(0xfffffdff, 15, 0xffe2d6ee));
        LinearLayout head = activity.row(); String handle = post.optString("username"); String name = post.optString("nickname", handle);
        // Avatar with name, handle and time beside it.
        ImageView avatar = new ImageView(activity); avatar.setBackground(activity.card(0xffffec97, 10, 0)); avatar.setScaleType(ImageView.ScaleType.CENTER_CROP); avatar.setClipToOutline(true);
        head.addView(avatar, new LinearLayout.LayoutParams(activity.dp(36), activity.dp(36)));
        if (!handle.isEmpty()) activity.api.avatar(avatar, handle);
        LinearLayout labels = activity.column(); labels.setPadding(activity.dp(8), 0, 0, 0);
        labels.addView(activity.label(name + "  @" + handle, 14, 0xff5330b8, true));
        String time = post.optString("created_at").replace('T', ' ');
        labels.addView(activity.label(time.length() >= 16 ? time.substring(0, 16) : time, 11, 0xff655777, false));
        head.addView(labels);
        head.setFocusable(true);
        head.setOnClickListener(v -> { if (!handle.isEmpty()) activity.openPerson(handle); });
        card.addView(head);
        String body = post.optString("body"); if (!body.isEmpty()) activity.add(card, activity.label(body, 16, 0xff241935, false), 7);
        JSONArray remotePhotos = post.optJSONArray("photos");
        if (remotePhotos != null && remotePhotos.length() > 0) {
            LinearLayout photos = activity.row();
            for (int i = 0; i < Math.min(3, remotePhotos.length()); i++) {
                JSONObject photo = remotePhotos.optJSONObject(i);
                if (photo == null) continue;
                String mediaId = photo.optString("id");
                ImageView view = new ImageView(activity); view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                view.setContentDescription("朋友圈照片 " + (i + 1));
                view.setBackground(activity.card(0xfff7f2fc, 9, 0)); view.setClipToOutline(true);
                activity.api.photo(view, mediaId);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, activity.dp(94), 1);
                params.rightMargin = activity.dp(4); photos.addView(view, params);
                view.setOnClickListener(v -> {
                    ImageView large = new ImageView(activity); large.setAdjustViewBounds(true); large.setMinimumHeight(activity.dp(200));
                    activity.api.photo(large, mediaId, false);
                    new AlertDialog.Builder(activity).setView(large).setPositiveButton("关闭", null).show();
                });
            }
            activity.add(card, photos, 8);
        }
        // liked is captured when the card is built, and a click always requests the opposite
        // state. A successful like changes the post JSON, so the card is rebuilt and captures the
        // new state.
        LinearLayout actions = activity.row(); boolean liked = post.optBoolean("liked");
        String likeText = (liked ? "♥" : "♡") + "  " + post.optInt("likes"); TextView like = activity.button(likeText, 0xfff5edff, null);
        like.setOnClickListener(v -> {
            if (!active(owner)) return; like.setEnabled(false);
            activity.api.post("/api/friends", MainActivity.json("action", "like", "id", post.optString("id"), "on", !liked), (result, error) -> {
                if (!active(owner)) return; like.setEnabled(true);
                if (error != null) {
                    // This fixed error text means the post is no longer visible. It is removed
                    // locally, its thumbnails are released, and edits is bumped so an in-flight
                    // feed response is refetched. If it is the thread being viewed, it is also
                    // removed from the main-feed cache, its thread is dropped, and open() returns
                    // to the main feed.
                    if ("这条内容已不可见。".equals(error)) {
                        owner.edits++; invalidatePhotos(post); owner.items = MomentCache.without(owner.items, MomentCache.id(post));
                        if (owner.thread != null && MomentCache.id(owner.thread).equals(MomentCache.id(post))) { MomentCache local = cache; if (local != null) MomentCache.IO.execute(() -> { local.save("", MomentCache.without(local.load(""), MomentCache.id(post))); local.dropThread(MomentCache.id(post)); }); open(); return; }
                        paintRows(owner); save(owner);
                    }
                    activity.toast(error); return;
                }
                // The response must carry both fields; otherwise the card keeps its old state.
                if (result == null || !result.has("liked") || !result.has("likes")) return;
                // Starts from the latest copy in items rather than the captured post, so other
                // fields updated since the card was built are kept.
                JSONObject current = MomentCache.lookup(owner.items, MomentCache.id(post));
                try {
                    JSONObject updated = new JSONObject((current == null ? post : current).toString())
                            .put("liked", result.optBoolean("liked")).put("likes", result.optInt("likes"));
                    owner.edits++;
                    // Liking the thread's own post updates the header and the main-feed cache
                    // copy. Liking any other row replaces it in items, then repaints and saves.
                    if (owner.thread != null && MomentCache.id(owner.thread).equals(MomentCache.id(post))) {
                        owner.thread = updated; paintHead(owner); updateMainMetadata(updated);
                    } else { owner.items = MomentCache.replace(owner.items, updated); paintRows(owner); save(owner); }
                } catch (Exception ignored) {}
            });
        });
        actions.addView(like, new LinearLayout.LayoutParams(0, -2, 1));
        if (root) { TextView reply = activity.button("回复  " + post.optInt("replies"), 0xfffff3c3, () -> openThread(post));
            LinearLayout.LayoutParams replyLayout = new LinearLayout.LayoutParams(0, -2, 1); replyLayout.leftMargin = activity.dp(7); actions.addView(reply, replyLayout); }
        activity.add(card, actions, 8); return card;
    }

    private void openThread(JSONObject post) { show(post); }

    /**
     * Copies an updated post into the main-feed cache only when that cache already holds it. A
     * like in a thread header then shows in the feed without adding the post there.
     */
    private void updateMainMetadata(JSONObject post) {
        MomentCache local = cache; if (local == null) return;
        MomentCache.IO.execute(() -> { JSONArray rows = local.load("");
            if (MomentCache.lookup(rows, MomentCache.id(post)) != null) local.save("", MomentCache.replace(rows, post)); });
    }

    /**
     * Opens the composer for a new post (reply null) or a reply. New-post text and photos live in
     * fields, so they survive a trip to the photo picker, and cancel clears them. Photos attach
     * only to new posts, which then go to /api/friend-media. Text-only posts and replies go to
     * /api/friends with a random UUID as the id, and replies also carry the parent id.
     */
    private void compose(JSONObject reply) {
        Screen requester = screen; if (!active(requester)) return;
        LinearLayout form = activity.column(); form.setPadding(activity.dp(17), 0, activity.dp(17), activity.dp(2));
        EditText field = new EditText(activity); field.setGravity(Gravity.TOP); field.setMinLines(3);
        field.setHint(reply == null ? "分享点什么？" : "写一条回复");
        // Input is capped at 1000 characters.
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1000)});
        field.setText(reply == null ? text : ""); form.addView(field);
        TextView pick = null;
        if (reply == null) {
            pick = activity.button(photos.isEmpty() ? "选择照片" : "已选 " + photos.size() + " 张，重新选择", 0xfff2e5ff, () -> pick(field));
            activity.add(form, pick, 6);
            if (!photos.isEmpty()) activity.add(form, activity.button("移除照片", 0xfffffdff, () -> { photos.clear(); toastRemoved(); }), 5);
        }
        TextView message = activity.label("", 13, 0xff655777, false); activity.add(form, message, 7);
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(reply == null ? "发表动态" : "回复动态").setView(form)
                .setNegativeButton("取消", (closing, index) -> { if (reply == null) { text = ""; photos.clear(); } }).setPositiveButton("发送", null).create();
        // The pick button's listener is replaced after show(). It saves the typed text to the
        // draft and closes the dialog before launching the picker, since result() reopens the
        // composer.
        this.dialog = dialog; dialog.show(); if (pick != null) pick.setOnClickListener(v -> { text = field.getText().toString(); dialog.dismiss(); pick(field); });
        // The send listener is set on the button directly, so a validation failure leaves the
        // dialog open. Send is disabled during the request and re-enabled on error.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String value = field.getText().toString().trim(); boolean media = reply == null && !photos.isEmpty();
            // A new post needs text or photos, while a reply needs text.
            if (value.isEmpty() && !media) { message.setText("请填内容或选照片"); return; }
            if (!active(requester)) { message.setText("请重新登录"); return; } dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            JSONObject body = MainActivity.json("action", "post", "id", java.util.UUID.randomUUID().toString(), "body", value);
            try { if (media) body.put("photos", new JSONArray(photos)); else if (reply != null) body.put("parent", reply.optString("id")); }
            catch (Exception error) { throw new IllegalStateException(error); }
            activity.api.post(media ? "/api/friend-media" : "/api/friends", body,
                (result, error) -> {
                    if (!active(requester)) return;
                    if (error != null) { message.setText(error); dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true); return; }
                    if ("pending".equals(result.optString("status"))) activity.toast("已提交照片，审核后会公开");
                    if (reply == null) { text = ""; photos.clear(); } dialog.dismiss();
                    // A feed() call would return while a fetch is busy, so recheck makes the
                    // running fetch fetch again when it finishes.
                    if (requester.busy) requester.recheck = true; else feed(requester, false);
                });
        });
    }

    private void toastRemoved() { activity.toast("照片已移除"); }

    /**
     * Tries the API 33 photo picker with a three-image limit, then ACTION_GET_CONTENT with
     * multiple selection. If neither can start, the composer reopens with the saved draft.
     */
    private void pick(EditText field) {
        // Prefer the system photo picker on API 33+, else fall back to GET_CONTENT.
        try {
            if (Build.VERSION.SDK_INT >= 33) {
                android.content.Intent picker = new android.content.Intent(MediaStore.ACTION_PICK_IMAGES).setType("image/*");
                picker.putExtra("android.provider.extra.PICK_IMAGES_MAX", 3);
                activity.startActivityForResult(picker, PICK); return;
            }
        } catch (RuntimeException ignored) {}
        try {
            android.content.Intent content = new android.content.Intent(android.content.Intent.ACTION_GET_CONTENT)
                    .addCategory(android.content.Intent.CATEGORY_OPENABLE).setType("image/*");
            content.putExtra(android.content.Intent.EXTRA_ALLOW_MULTIPLE, true);
            activity.startActivityForResult(content, PICK);
        } catch (RuntimeException ignored) { activity.toast("无法打开照片选择器"); compose(null); }
    }

    /**
     * A cancelled pick or missing data reopens the composer unchanged. At most three URIs are
     * taken from ClipData, otherwise the single data URI. Encoding runs on a new thread, and its
     * result applies only if no newer pick or logout has bumped photoSerial, the screen is still
     * active, and the same user is logged in. Successful encodes replace the whole photo draft; if
     * every image fails, the old draft stays.
     */
    boolean result(int request, int result, android.content.Intent data) {
        if (request != PICK) return false;
        if (result != Activity.RESULT_OK || data == null) { if (active(screen)) compose(null); return true; }
        ArrayList<Uri> uris = new ArrayList<>(); android.content.ClipData clip = data.getClipData();
        if (clip != null) for (int i = 0; i < Math.min(3, clip.getItemCount()); i++) uris.add(clip.getItemAt(i).getUri());
        else if (data.getData() != null) uris.add(data.getData());
        int serial = ++photoSerial; String actor = activity.api.username(); Screen initiator = screen;
        new Thread(() -> {
            ArrayList<String> encoded = new ArrayList<>();
            for (Uri uri : uris) try { String one = encode(uri); if (one != null) encoded.add(one); }
                catch (Exception | OutOfMemoryError ignored) {}
            activity.runOnUiThread(() -> {
                if (serial != photoSerial || !active(initiator) || !actor.equals(activity.api.username())) return;
                if (encoded.isEmpty()) activity.toast("无法读取选中的照片"); else { photos.clear(); photos.addAll(encoded); }
                compose(null);
            });
        }, "moments-photo-encode").start();
        return true;
    }

    /**
     * Decodes a content URI to a bitmap at most 1500px on its long side, then compresses it to
     * JPEG at quality 76 and returns Base64 without line breaks. It returns null for a non-content
     * scheme, a failed decode, a failed compress, or a JPEG over the size limit. The bitmap is
     * recycled in every case.
     */
    private String encode(Uri uri) throws Exception {
        if (uri == null || !"content".equals(uri.getScheme())) return null;
        Bitmap bitmap;
        if (Build.VERSION.SDK_INT < 28) {
            BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
            try (InputStream input = activity.getContentResolver().openInputStream(uri)) { BitmapFactory.decodeStream(input, null, bounds); }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The sample size doubles until the long side fits. For example, at 4000px, 4000/2 =
            // 2000 is still too large but 4000/4 = 1000 fits, so sample is 4 and the result is
            // about 1000px.
            int sample = 1; while (Math.max(bounds.outWidth, bounds.outHeight) / sample > 1500) sample *= 2;
            options.inSampleSize = sample;
            try (InputStream input = activity.getContentResolver().openInputStream(uri)) { bitmap = BitmapFactory.decodeStream(input, null, options); }
        } else bitmap = ImageDecoder.decodeBitmap(ImageDecoder.createSource(activity.getContentResolver(), uri),
                (decoder, info, source) -> { int width = info.getSize().getWidth(), height = info.getSize().getHeight();
                    // Scales exactly to 1500 on the long side: a 4000x3000 image becomes
                    // 1500x1125. The long arithmetic keeps width times 1500 from overflowing,
                    // Math.max keeps each side at least 1, and the bitmap uses a software
                    // allocation.
                    int max = Math.max(width, height); if (max > 1500) decoder.setTargetSize(Math.max(1, (int)((long)width * 1500 / max)),
                    Math.max(1, (int)((long)height * 1500 / max))); decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE); });
        if (bitmap == null) return null;
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // Reject photos whose JPEG form exceeds 345 000 bytes.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 76, output) || output.size() > 345_000) return null;
            return Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
        } finally { bitmap.recycle(); }
    }
}
