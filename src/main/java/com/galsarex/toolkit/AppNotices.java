/*
 * Polls an inbox endpoint to raise per-account Android notifications for three tabs (chat,
 * contacts, moments) and to feed in-app badge counts, both while the activity is in front and
 * through a periodic background job. An instance bound to MainActivity runs a repeating foreground
 * pulse and the settings dialog, while the static methods form the polling engine, whose state
 * lives in static fields so concurrent callers join one in-flight poll instead of starting
 * another. A poll fetches up to four pages; review then compares the events with per-tab
 * checkpoints (newest seen time plus the ids seen at that time) stored in SharedPreferences and
 * posts a notification for each tab with new unread events. Accounts are keyed by a SHA-256 hex
 * scope of the username, so preferences, checkpoints, notification tags and notification intents
 * are kept apart per account.
 */
package com.galsarex.toolkit;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class AppNotices {
    /**
     * Request code passed to requestPermissions; onPermissionResult ignores results carrying any
     * other code.
     */
    static final int PERMISSION_REQUEST = 4812;
    static final String TAB_EXTRA = "notice_tab";
    /**
     * The single job id: schedule checks for a pending job and cancels by this id, so there is
     * never more than one background job.
     */
    static final int JOB_ID = 84812;
    static final long FOREGROUND_MS = 7_000L;
    /**
     * 15 * 60 * 1000 = 900,000 ms, passed to setPeriodic as the background interval.
     */
    static final long BACKGROUND_MS = 15 * 60 * 1_000L;

    private static final String PREFS = "bowen_native_notice_settings";
    private static final String SCOPE_EXTRA = "notice_scope";
    private static final String POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";
    /**
     * Base query for the first page; fetchPage appends before/prior cursor parameters for later
     * pages.
     */
    private static final String ENDPOINT = "/api/social-profile?network=1&view=inbox";
    /**
     * Caps how many ids one tab stores for its boundary timestamp, bounding the saved string set.
     */
    private static final int MAX_BOUNDARY_IDS = 256;
    private static final int MAX_PAGES = 4;
    /**
     * A page whose items array is longer than this is rejected as a whole rather than trimmed.
     */
    private static final int MAX_EVENTS = 60;
    /**
     * TABS, LABELS and BODIES are parallel arrays: index i means the same tab in all three, and
     * notify also derives its request code from i.
     */
    private static final String[] TABS = {"chat", "contacts", "moments"};
    private static final String[] LABELS = {"聊天消息", "新增关注", "朋友圈互动"};
    private static final String[] BODIES = {
            "你有新的聊天消息",
            "你有新的关注",
            "你有新的朋友圈互动"
    };
    /**
     * Groups 1-6 are the date and time fields, 7 the optional fraction, 8 the zone, and 9-11 the
     * offset sign, hours and minutes when the zone is not Z.
     */
    private static final Pattern ISO = Pattern.compile(
            "^(\\d{4})-(\\d{2})-(\\d{2})T(\\d{2}):(\\d{2}):(\\d{2})"
                    + "(?:\\.(\\d{1,9}))?(Z|([+-])(\\d{2}):(\\d{2}))$");
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    private static Api processApi;
    /**
     * True from the start of the first fetch until completePoll; while set, further poll calls
     * only register callbacks and sinks.
     */
    private static boolean polling;
    /**
     * Callbacks waiting for the current poll to finish; completePoll runs and clears them.
     */
    private static final ArrayList<Runnable> completions = new ArrayList<>();
    private static final ArrayList<BadgeSink> badgeSinks = new ArrayList<>();
    private static String countsOwner = "";
    /**
     * Moments count read from the first page of the current poll, or -1 while none is known;
     * countsOwner records which scope it belongs to.
     */
    private static int latestMoments = -1;

    /**
     * Receives the owner scope and the counts.moments value from a poll's first page.
     */
    private interface BadgeSink {
        void seen(String owner, int count);
    }

    private final MainActivity activity;
    private final Api api;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private boolean foreground;
    /**
     * Set while a system permission prompt is open, so a second save neither prompts again nor
     * shows the settings dialog.
     */
    private boolean permissionPending;
    /**
     * Scope whose notifications and badges are currently shown; accountChanged compares it with
     * the current account to detect a switch.
     */
    private String shownScope = "";

    /**
     * Repeats every FOREGROUND_MS while the activity is in front. With no username it hands over
     * to accountChanged, which resets the badges and, because the scope is then empty, does not
     * repost the pulse.
     */
    private final Runnable pulse = new Runnable() {
        public void run() {
            if (!foreground || activity.isFinishing() || activity.isDestroyed()) return;
            if (api.username().isEmpty()) {
                accountChanged();
                return;
            }
            // Passing a badge sink makes poll run even when every notification tab is off, since
            // it skips only when there is neither a sink nor enabled notices.
            poll(activity, api, null, (owner, count) -> showBadges(owner, count));
            ui.postDelayed(this, FOREGROUND_MS);
        }
    };

    /**
     * Captures the current scope so the first accountChanged counts as a change only if the user
     * differs by then; channels are created up front.
     */
    AppNotices(MainActivity activity, Api api) {
        this.activity = activity;
        this.api = api;
        shownScope = scope(api.username());
        channels(activity);
    }

    /**
     * Synchronized lazy creation of one Api on the application context, shared by every caller of
     * this method.
     */
    static synchronized Api sharedApi(Context context) {
        if (processApi == null) processApi = new Api(context.getApplicationContext());
        return processApi;
    }

    /**
     * accountChanged posts the pulse immediately once foreground is true.
     */
    void startForeground() {
        foreground = true;
        accountChanged();
    }

    /**
     * Removes the queued pulse; a poll already in flight still finishes, but showBadges drops its
     * result because foreground is false.
     */
    void stopForeground() {
        foreground = false;
        ui.removeCallbacks(pulse);
    }

    /**
     * Cancels the previous account's notifications on a switch, then schedules or cancels the
     * background job from the new state. The pulse is removed before being reposted so at most one
     * is ever queued; updateNoticeBadges(0) runs on a switch or logout.
     */
    void accountChanged() {
        String current = scope(api.username());
        boolean changed = !shownScope.equals(current);
        if (changed && !shownScope.isEmpty()) cancelNotifications(activity, shownScope);
        shownScope = current;
        schedule(activity, api);
        ui.removeCallbacks(pulse);
        if (changed || current.isEmpty()) activity.updateNoticeBadges(0);
        if (!current.isEmpty() && foreground) ui.post(pulse);
    }

    /**
     * Drops the result if the activity is gone or the account changed after this poll started.
     */
    private void showBadges(String owner, int count) {
        if (!foreground || activity.isFinishing() || activity.isDestroyed()) return;
        if (!owner.equals(scope(api.username()))) return;
        activity.updateNoticeBadges(count);
    }

    /**
     * Reruns accountChanged because a newly granted permission can make shouldPoll true and so
     * schedule the job.
     */
    void onPermissionResult(int requestCode) {
        if (requestCode != PERMISSION_REQUEST) return;
        permissionPending = false;
        accountChanged();
        if (!hasAndroidPermission(activity)) {
            activity.toast("系统通知未开启，可稍后到设置里开启。");
        }
    }

    /**
     * Checkbox listeners write into the selected array and Save reads it; Cancel discards it. The
     * owner is captured when the dialog opens and apply checks it again.
     */
    void showSettings() {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        String owner = scope(api.username());
        if (owner.isEmpty()) {
            activity.toast("请先登录，再设置通知。");
            return;
        }
        SharedPreferences prefs = prefs(activity);
        boolean[] selected = new boolean[TABS.length];
        for (int i = 0; i < TABS.length; i++) selected[i] = enabled(prefs, owner, TABS[i]);
        boolean granted = hasAndroidPermission(activity);

        // 20 dp in pixels: at density 2.0 that is 40 px sideways and 20 px top and bottom.
        int padding = Math.round(20 * activity.getResources().getDisplayMetrics().density);
        LinearLayout rows = new LinearLayout(activity);
        rows.setOrientation(LinearLayout.VERTICAL);
        rows.setPadding(padding, padding / 2, padding, padding / 2);

        TextView hint = new TextView(activity);
        hint.setText("App 打开时每隔几秒检查；关闭后由安卓约每 15 分钟或更久检查一次，不是即时推送。关闭弹窗不影响 App 内红点。");
        hint.setPadding(0, 0, 0, padding / 3);
        rows.addView(hint, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        for (int i = 0; i < LABELS.length; i++) {
            CheckBox box = new CheckBox(activity);
            box.setText(LABELS[i]);
            box.setChecked(selected[i]);
            final int index = i;
            box.setOnCheckedChangeListener((button, checked) -> selected[index] = checked);
            rows.addView(box, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        ScrollView scroller = new ScrollView(activity);
        scroller.addView(rows);
        new AlertDialog.Builder(activity)
                .setTitle(granted ? "通知设置" : "通知设置 · 系统通知未开启")
                .setView(scroller)
                .setNeutralButton("全部关闭", (dialog, which) -> {
                    // An all-false array turns every tab off; offerPermission is false so no
                    // permission prompt follows.
                    boolean[] empty = new boolean[TABS.length];
                    apply(owner, empty, false);
                })
                .setNegativeButton("取消", null)
                .setPositiveButton("保存", (dialog, which) -> apply(owner, selected, true))
                .create()
                .show();
    }

    /**
     * Ignored if the account changed while the dialog was open. Toggling a tab clears its
     * checkpoint, so the next review re-baselines it instead of notifying for events that arrived
     * while it was off; tabs turned off also lose their shown notification.
     */
    private void apply(String owner, boolean[] selected, boolean offerPermission) {
        if (!owner.equals(scope(api.username()))) return;
        SharedPreferences prefs = prefs(activity);
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < TABS.length; i++) {
            String tab = TABS[i];
            boolean old = enabled(prefs, owner, tab);
            editor.putBoolean(pref(owner, tab), selected[i]);
            if (old != selected[i]) clearCheckpoint(editor, owner, tab);
            if (!selected[i]) cancelNotification(activity, owner, tab);
        }
        editor.apply();
        // Reschedules or cancels the job for the new preferences and restarts the pulse.
        accountChanged();

        // Continues only for a Save that left some tab on while system notifications are still
        // blocked.
        if (!offerPermission || !anyEnabled(prefs, owner) || hasAndroidPermission(activity)) return;
        // On API 33+ the runtime prompt is requested once per install (the flag is persisted
        // before asking); afterwards, on older versions, or when the blocker is the app-level
        // switch, the dialog pointing to system settings is shown instead.
        if (Build.VERSION.SDK_INT >= 33
                && activity.checkSelfPermission(POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
                && !permissionPending && !prefs.getBoolean("shown_system_permission", false)) {
            permissionPending = true;
            prefs.edit().putBoolean("shown_system_permission", true).apply();
            try {
                activity.requestPermissions(
                        new String[]{POST_NOTIFICATIONS}, PERMISSION_REQUEST);
            } catch (RuntimeException error) {
                // Clears the flag so a failed request does not block later saves.
                permissionPending = false;
            }
            return;
        }
        if (permissionPending) return;
        new AlertDialog.Builder(activity)
                .setTitle("系统通知未开启")
                .setMessage("应用内偏好已保存。要收到安卓提醒，还需要在系统里允许 "
                        + appName(activity) + " 发送通知。")
                .setNegativeButton("稍后", null)
                .setPositiveButton("去系统设置", (dialog, which) -> openSystemSettings())
                .show();
    }

    /**
     * On O and newer opens the app's notification settings, otherwise the app details page; a
     * toast covers devices where no activity handles the intent.
     */
    private void openSystemSettings() {
        Intent intent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName())
                : new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + activity.getPackageName()));
        try {
            activity.startActivity(intent);
        } catch (RuntimeException error) {
            activity.toast("请在系统设置中打开应用通知。");
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Key format "<scope>:<tab>", used for the enabled flag, as the notification tag, and with
     * ":time" and ":ids" appended for the checkpoint.
     */
    private static String pref(String owner, String tab) {
        return owner + ":" + tab;
    }

    private static boolean enabled(SharedPreferences prefs, String owner, String tab) {
        // Defaults to false, so every tab starts off until the user enables it.
        return prefs.getBoolean(pref(owner, tab), false);
    }

    private static boolean anyEnabled(SharedPreferences prefs, String owner) {
        if (owner.isEmpty()) return false;
        for (String tab : TABS) if (enabled(prefs, owner, tab)) return true;
        return false;
    }

    private static void clearCheckpoint(SharedPreferences.Editor editor, String owner, String tab) {
        String key = pref(owner, tab);
        // Removing the time key makes review treat the tab as uninitialized on the next poll.
        editor.remove(key + ":time").remove(key + ":ids");
    }

    /**
     * Cancels the job when no polling is needed, leaves an already pending job untouched so
     * repeated calls don't restart its period, and ignores scheduling failures.
     */
    static void schedule(Context context, Api api) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) return;
        if (!shouldPoll(context, api)) {
            scheduler.cancel(JOB_ID);
            return;
        }
        if (scheduler.getPendingJob(JOB_ID) != null) return;
        JobInfo job = new JobInfo.Builder(JOB_ID,
                new ComponentName(context, NoticeJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(BACKGROUND_MS)
                .setPersisted(true)
                .build();
        try {
            scheduler.schedule(job);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * True only for a valid account with at least one enabled tab and notifications allowed by the
     * system.
     */
    static boolean shouldPoll(Context context, Api api) {
        return anyEnabled(prefs(context), scope(api.username()))
                && hasAndroidPermission(context);
    }

    static void poll(Context context, Api api, Runnable done) {
        poll(context, api, done, null);
    }

    /**
     * With an existing poll in flight, a sink for the same owner gets the known moments count at
     * once; otherwise it is queued only when no poll runs or no sink is waiting yet, so later
     * sinks during one poll may be dropped.
     */
    private static void poll(Context context, Api api, Runnable done, BadgeSink badgeSink) {
        Context app = context.getApplicationContext();
        String owner = scope(api.username());
        boolean notices = shouldPoll(app, api);
        if (owner.isEmpty() || (!notices && badgeSink == null)) {
            if (done != null) done.run();
            return;
        }
        if (done != null) completions.add(done);
        if (badgeSink != null) {
            if (latestMoments >= 0 && owner.equals(countsOwner) && polling) {
                badgeSink.seen(owner, latestMoments);
            } else if (!polling || badgeSinks.isEmpty()) {
                badgeSinks.add(badgeSink);
            }
        }
        if (polling) return;
        polling = true;
        countsOwner = owner;
        // Resets the count before the first page, so sinks arriving from here on wait for this
        // poll's value.
        latestMoments = -1;

        // earliest is the oldest stored checkpoint among enabled, initialized tabs; when there is
        // none it stays Long.MAX_VALUE, which stops paging after page 1.
        SharedPreferences prefs = prefs(app);
        long earliest = Long.MAX_VALUE;
        if (notices) for (String tab : TABS) {
            String key = pref(owner, tab);
            if (enabled(prefs, owner, tab) && prefs.contains(key + ":time")) {
                earliest = Math.min(earliest, prefs.getLong(key + ":time", 0L));
            }
        }
        fetchPage(app, api, owner, earliest, new ArrayList<>(), null, null, 1);
    }

    /**
     * Fetches one page and recurses from the response callback, carrying the gathered events; the
     * cursor is the stamp and id of the previous page's last accepted event.
     */
    private static void fetchPage(
            Context context,
            Api api,
            String owner,
            long requestedEarliest,
            List<Event> events,
            String beforeTime,
            String beforeId,
            int page) {
        String query = beforeTime == null ? ENDPOINT
                : ENDPOINT + "&before=" + Uri.encode(beforeTime)
                + "&prior=" + Uri.encode(beforeId);
        api.get(query, (data, error) -> {
            // Any error, missing data or account switch ends the poll without review, so no
            // checkpoint moves.
            if (!owner.equals(scope(api.username())) || data == null || error != null) {
                completePoll();
                return;
            }
            Event oldest = null;
            // Only the first page carries counts: it is handed to UnreadBadge.accept, and a valid
            // moments value goes to the waiting sinks, which are copied and cleared before
            // delivery.
            if (page == 1) {
                UnreadBadge.accept(owner, data);
                JSONObject counts = data.optJSONObject("counts");
                Object momentsValue = counts == null ? null : counts.opt("moments");
                // Only JSON integers within int range count; a double such as 3.0, a string "3" or
                // a negative number is ignored.
                if (momentsValue instanceof Integer || momentsValue instanceof Long) {
                    long raw = ((Number) momentsValue).longValue();
                    if (raw >= 0 && raw <= Integer.MAX_VALUE) {
                        int latest = (int) raw;
                        latestMoments = latest;
                        ArrayList<BadgeSink> sinks = new ArrayList<>(badgeSinks);
                        badgeSinks.clear();
                        for (BadgeSink sink : sinks) sink.seen(owner, latest);
                    }
                }
            }
            JSONArray items = data.optJSONArray("items");
            // A missing or oversized items array aborts the whole poll, including the pages
            // already gathered.
            if (items == null || items.length() > MAX_EVENTS) {
                completePoll();
                return;
            }
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) continue;
                String id = item.optString("id");
                String type = item.optString("type");
                String stamp = item.optString("created_at");
                long time = epochMillis(stamp);
                // Items with a malformed id or unparseable time are skipped; oldest becomes the
                // last accepted item in array order.
                if (!validId(id) || time < 0) continue;
                oldest = new Event(id, category(type), stamp, time, item.optBoolean("unread", false));
                events.add(oldest);
            }
            // Paging continues only if the server reports more, fewer than 4 pages were read, the
            // last item is not older than the earliest checkpoint, and the cursor moved, which
            // prevents refetching the same page. With earliest 1000, a last item at 1500 fetches
            // on; one at 900 stops.
            if (oldest != null && data.optBoolean("has_more", false)
                    && page < MAX_PAGES && requestedEarliest <= oldest.time
                    && (!oldest.stamp.equals(beforeTime) || !oldest.id.equals(beforeId))) {
                fetchPage(context, api, owner, requestedEarliest, events,
                        oldest.stamp, oldest.id, page + 1);
                return;
            }
            // finally ensures completePoll runs even if review throws; otherwise polling would
            // stay true and every later poll would just wait.
            try {
                review(context, api, owner, events);
            } finally {
                completePoll();
            }
        });
    }

    /**
     * Shared state is reset before callbacks run, so a callback can start a fresh poll; the copy
     * lets callbacks add to completions safely.
     */
    private static void completePoll() {
        polling = false;
        badgeSinks.clear();
        latestMoments = -1;
        countsOwner = "";
        ArrayList<Runnable> callbacks = new ArrayList<>(completions);
        completions.clear();
        for (Runnable callback : callbacks) callback.run();
    }

    private static void review(Context context, Api api, String owner, List<Event> events) {
        // Never persist a page that landed after an account switch.
        if (!owner.equals(scope(api.username())) || !shouldPoll(context, api)) return;

        SharedPreferences prefs = prefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        List<Integer> changed = new ArrayList<>();
        // newest spans all categories, so every enabled tab's checkpoint advances to the newest
        // event of any tab.
        long newest = 0;
        for (Event event : events) newest = Math.max(newest, event.time);

        for (int i = 0; i < TABS.length; i++) {
            String tab = TABS[i];
            if (!enabled(prefs, owner, tab)) continue;
            String key = pref(owner, tab);
            // A tab without a stored time is only baselined on this pass; it cannot notify until
            // the next poll.
            boolean initialized = prefs.contains(key + ":time");
            long oldTime = prefs.getLong(key + ":time", 0L);
            Set<String> oldIds = prefs.getStringSet(key + ":ids", Collections.emptySet());

            // One qualifying event is enough; each tab notifies at most once per poll.
            if (initialized) {
                for (Event event : events) {
                    if (tab.equals(event.category) && shouldNotify(
                            true, oldTime, oldIds, event.time, event.id, event.unread)) {
                        changed.add(i);
                        break;
                    }
                }
            }

            // If the time is unchanged, old boundary ids are kept and new ones at that time added;
            // if it advanced, the set restarts. Old 1000 {a} with events b at 1000 and c at 1200
            // gives 1200 {c}.
            long next = Math.max(oldTime, newest);
            LinkedHashSet<String> ids = new LinkedHashSet<>();
            if (next == oldTime) ids.addAll(oldIds);
            for (Event event : events) {
                if (event.time == next && ids.size() < MAX_BOUNDARY_IDS) ids.add(event.id);
            }
            // Writes only on change, but always for an uninitialized tab; with no events that
            // stores time 0 and an empty set.
            if (!initialized || next != oldTime || !ids.equals(oldIds)) {
                editor.putLong(key + ":time", next).putStringSet(key + ":ids", ids);
            }
        }
        editor.apply();
        // Checked again after saving so a switch during review raises no notification for the old
        // account.
        if (!owner.equals(scope(api.username()))) return;
        for (int index : changed) {
            if (enabled(prefs, owner, TABS[index])) notify(context, owner, index);
        }
    }

    /**
     * Notifies for an unread event newer than the checkpoint, or at the same millisecond with an
     * unseen id. With 1000 {a}: b at 1000 is true, a at 1000 false, c at 900 false.
     */
    static boolean shouldNotify(boolean initialized, long oldTime, Set<String> oldIds,
                                         long time, String id, boolean unread) {
        return initialized && unread && validId(id)
                && (time > oldTime || (time == oldTime && !oldIds.contains(id)));
    }

    /**
     * Unknown types map to "", which matches no tab, so such events still move the checkpoint time
     * but never notify.
     */
    static String category(String type) {
        if ("dm".equals(type)) return "chat";
        if ("follow".equals(type)) return "contacts";
        return "moment_like".equals(type) || "mention".equals(type) ? "moments" : "";
    }

    /**
     * Accepts canonical 8-4-4-4-12 hex UUID text in either case.
     */
    static boolean validId(String text) {
        return text != null && text.matches(
                "[a-fA-F0-9]{8}(?:-[a-fA-F0-9]{4}){3}-[a-fA-F0-9]{12}");
    }

    static long epochMillis(String stamp) {
        // Returns -1 for anything unparseable; the length cap runs before the regex.
        if (stamp == null || stamp.length() > 35) return -1;
        Matcher match = ISO.matcher(stamp);
        if (!match.matches()) return -1;
        try {
            // Use fixed UTC fields so the device language/time zone cannot reinterpret a date.
            Calendar date = new GregorianCalendar(UTC, Locale.ROOT);
            date.clear();
            date.setLenient(false);
            int year = Integer.parseInt(match.group(1));
            if (year < 1970 || year > 2100) return -1;
            // Month is zero-based; with leniency off an impossible date such as 02-30 throws when
            // the time is computed and ends as -1.
            date.set(year, Integer.parseInt(match.group(2)) - 1, Integer.parseInt(match.group(3)),
                    Integer.parseInt(match.group(4)), Integer.parseInt(match.group(5)),
                    Integer.parseInt(match.group(6)));
            if (match.group(7) != null) {
                // The fraction is padded or cut to milliseconds: ".5" gives 500, ".123456" gives
                // 123.
                String digits = (match.group(7) + "000").substring(0, 3);
                date.set(Calendar.MILLISECOND, Integer.parseInt(digits));
            }
            long value = date.getTimeInMillis();
            // Fields were read as UTC, so a positive offset is subtracted: 10:00+02:00 loses
            // 7,200,000 ms and becomes 08:00Z. Offsets beyond 14:00 are rejected.
            if (match.group(9) != null) {
                int hours = Integer.parseInt(match.group(10));
                int minutes = Integer.parseInt(match.group(11));
                if (hours > 14 || minutes > 59 || (hours == 14 && minutes != 0)) return -1;
                int sign = match.group(9).equals("+") ? -1 : 1;
                value += sign * (hours * 60L + minutes) * 60_000L;
            }
            return value;
        } catch (RuntimeException error) {
            return -1;
        }
    }

    static String scope(String username) {
        // Names must be 3-32 letters, digits or underscores; anything else yields "", which means
        // no account everywhere else.
        if (username == null || !username.matches("[a-zA-Z0-9_]{3,32}")) return "";
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(username.getBytes(StandardCharsets.UTF_8));
            // Two lowercase hex digits per byte, high nibble first, giving 64 characters.
            StringBuilder hex = new StringBuilder(64);
            for (byte item : hash) {
                hex.append(Character.forDigit((item >> 4) & 15, 16));
                hex.append(Character.forDigit(item & 15, 16));
            }
            return hex.toString();
        } catch (Exception error) {
            return "";
        }
    }

    /**
     * Returns a tab only when the intent's scope matches the signed-in account, so a notification
     * from another account opens no specific tab.
     */
    static String intentCategory(Intent intent, Api api) {
        if (intent == null) return "";
        String owner = scope(api.username());
        if (owner.isEmpty() || !owner.equals(intent.getStringExtra(SCOPE_EXTRA))) return "";
        String tab = intent.getStringExtra(TAB_EXTRA);
        for (String valid : TABS) if (valid.equals(tab)) return tab;
        return "";
    }

    private static NotificationManager manager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Requires both the runtime permission on API 33+ and the app-level notification switch.
     */
    private static boolean hasAndroidPermission(Context context) {
        if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return false;
        NotificationManager manager = manager(context);
        return manager != null && manager.areNotificationsEnabled();
    }

    /**
     * Creating a channel whose id already exists keeps the user's importance setting, so this runs
     * on every construction and every notify.
     */
    private static void channels(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = manager(context);
        if (manager == null) return;
        for (int i = 0; i < TABS.length; i++) {
            NotificationChannel channel = new NotificationChannel(
                    channel(TABS[i]), LABELS[i], NotificationManager.IMPORTANCE_HIGH);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            manager.createNotificationChannel(channel);
        }
    }

    private static CharSequence appName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager());
    }

    private static String channel(String tab) {
        return "bowen_" + tab + "_1";
    }

    private static void cancelNotifications(Context context, String owner) {
        for (String tab : TABS) cancelNotification(context, owner, tab);
    }

    /**
     * Tag and id match those used by notify, so this removes exactly one account's notification
     * for one tab.
     */
    private static void cancelNotification(Context context, String owner, String tab) {
        NotificationManager manager = manager(context);
        if (manager != null) manager.cancel(pref(owner, tab), 1);
    }

    /**
     * Returns early when the user has blocked the tab's channel.
     */
    private static void notify(Context context, String owner, int index) {
        if (!hasAndroidPermission(context)) return;
        NotificationManager manager = manager(context);
        String tab = TABS[index];
        channels(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = manager.getNotificationChannel(channel(tab));
            if (channel == null
                    || channel.getImportance() == NotificationManager.IMPORTANCE_NONE) return;
        }
        Intent route = new Intent(context, MainActivity.class)
                .setAction("com.galsarex.toolkit.OPEN_NOTICE." + tab)
                .setData(Uri.parse("bowen-toolkit://notice/" + owner + "/" + tab))
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra(TAB_EXTRA, tab)
                .putExtra(SCOPE_EXTRA, owner);
        // Request code 1200 + index and the per-tab action and data URI keep each tab's
        // PendingIntent distinct, so FLAG_UPDATE_CURRENT only replaces the same tab's extras.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent open = PendingIntent.getActivity(
                context, 1200 + index, route, flags);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, channel(tab))
                : new Notification.Builder(context);
        // Before O there are no channels, so sound and priority are set on the notification
        // itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setDefaults(Notification.DEFAULT_ALL)
                    .setPriority(Notification.PRIORITY_HIGH);
        }
        Notification note = builder.setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(appName(context))
                .setContentText(BODIES[index])
                .setContentIntent(open)
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_SOCIAL)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .build();
        try {
            // Reusing tag and id 1 replaces any earlier notification for the same account and tab
            // instead of stacking.
            manager.notify(pref(owner, tab), 1, note);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * One accepted inbox item; the raw stamp is kept as the paging cursor, and time holds its
     * parsed milliseconds.
     */
    private static final class Event {
        final String id;
        final String category;
        final String stamp;
        final long time;
        final boolean unread;

        Event(String id, String category, String stamp, long time, boolean unread) {
            this.id = id;
            this.category = category;
            this.stamp = stamp;
            this.time = time;
            this.unread = unread;
        }
    }
}
