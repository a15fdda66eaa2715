/*
 * The app's one activity: the sign-in screen, the signed-in tabs (chat, contacts, moments, tools,
 * me) and a full-screen detail page over them, plus the small view helpers the other screens build
 * with. It owns the shared Api and hands the activity's lifecycle, results and permission answers
 * on to the parts that asked for them.
 */
package com.galsarex.toolkit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.function.Consumer;

/**
 * Screen state lives in four fields: loggedIn picks sign-in or tabs, tab names the visible tab,
 * detail is any page covering the tabs, and backOverride is a one-shot back handler; most methods
 * below both read and reset them.
 */
public class MainActivity extends Activity {
    /**
     * TABS and TAB_NAMES are parallel arrays, and enter adds the tab items to tabBar in the same
     * order, so paintTabs can look up child i as tab i.
     */
    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT, WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;
    private static final String[] TABS = { "chat", "contacts", "moments", "tools", "me" };
    private static final String[] TAB_NAMES = { "聊天", "通讯录", "朋友圈", "工具", "我" };

    Api api;
    private AppNotices notices;
    private AppUpdates updates;
    private ChatUi chat;
    private Moments moments;
    private final SpeechCapture speech = new SpeechCapture(this);
    private boolean loggedIn;
    private FrameLayout root, content;
    private LinearLayout main, tabBar;
    /**
     * toolPage is set only while the detail page holds an offline tool WebView, so leaving that
     * page knows to close the tool.
     */
    private View detail, toolPage;
    private Runnable backOverride;
    private String tab = "chat";
    /**
     * Moments count last handed in by updateNoticeBadges; it is drawn on the moments tab by
     * paintTabs.
     */
    private int momentsBadge;

    /** Builds a JSONObject from alternating keys and values. */
    static JSONObject json(Object... values) {
        JSONObject object = new JSONObject();
        try {
            // Values are read in pairs; a trailing unpaired value is skipped, e.g. three values
            // give one entry because i=2 fails 3<3. A non-String key throws ClassCastException.
            for (int i = 0; i + 1 < values.length; i += 2) object.put((String) values[i], values[i + 1]);
        } catch (JSONException e) { throw new IllegalArgumentException(e); }
        return object;
    }

    @Override protected void attachBaseContext(Context base) { super.attachBaseContext(Appearance.wrap(base)); }

    @Override protected void onCreate(Bundle state) {
        Appearance.initialize(this);
        super.onCreate(state);
        api = AppNotices.sharedApi(this);
        notices = new AppNotices(this, api);
        updates = new AppUpdates(this);
        chat = new ChatUi(this);
        moments = new Moments(this);
        root = new FrameLayout(this);
        Appearance.paint(root, 0xFFF7F2FC);
        setContentView(root);
        Appearance.chrome(this);
        // A saved session shows the tabs at once, and restore checks it afterwards; a restore
        // error or an empty account object sends the user back to sign-in.
        if (!api.signedIn()) { showSignIn(); return; }
        enter();
        api.restore((account, error) -> {
            if (error != null || account == null || account.length() == 0) {
                signedOut();
                if (error != null) toast(error);
            }
        });
    }

    // ---- signing in and out ----

    private void showSignIn() {
        // Clears detail and the back handler so a stale page or override cannot act on the sign-in
        // screen.
        loggedIn = false; detail = null; backOverride = null;
        LinearLayout page = column();
        page.addView(Appearance.header(this, "登录潼Chat"));
        LinearLayout s = scrollContent(page);
        EditText user = input("账号 ID 或邮箱", false), password = input("密码", true);
        TextView problem = label("", 14, 0xFFB7264D, false);
        add(s, label("登录", 26, 0xFF241935, true), 8);
        add(s, user, 16);
        add(s, password, 10);
        add(s, problem, 8);
        TextView go = button("登录", 0xFFFFEC97, null);
        go.setOnClickListener(v -> {
            // The button stays disabled until the login reply arrives, which blocks a second
            // request; the account field is trimmed but the password is sent as typed.
            hideKeyboard(); go.setEnabled(false); problem.setText("");
            api.login(user.getText().toString().trim(), password.getText().toString(), (account, error) -> {
                go.setEnabled(true);
                if (error != null) { problem.setText(error); toast(error); return; }
                enter();
            });
        });
        add(s, go, 8);
        add(s, button("注册 / 找回密码", 0xFFFFFDFF, () -> AccountPages.signup(this)), 10);
        root.removeAllViews();
        root.addView(page, new FrameLayout.LayoutParams(MATCH, MATCH));
    }

    private EditText input(String hint, boolean secret) {
        EditText field = new EditText(this);
        field.setHint(hint); field.setSingleLine();
        // Non-secret fields use the email keyboard, since the account field takes an ID or an
        // email.
        field.setInputType(secret ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        Appearance.paintText(field, 0xFF241935); Appearance.paintHint(field, 0xFF655777);
        return field;
    }

    /** Shows the signed-in tabs and tells every part that the account is in. */
    private void enter() {
        loggedIn = true;
        main = column();
        content = new FrameLayout(this);
        main.addView(content, new LinearLayout.LayoutParams(MATCH, 0, 1));
        tabBar = row();
        Appearance.paint(tabBar, 0xFFFFFDFF);
        for (int i = 0; i < TABS.length; i++) {
            String name = TABS[i];
            TextView item = label(TAB_NAMES[i], 14, 0xFF655777, true);
            item.setGravity(Gravity.CENTER); item.setMinHeight(dp(52)); item.setTag(name);
            // Each click first checks for an expired session. Moments opens through Moments.open
            // because showTab has no moments case and would fall through to the me tab.
            item.setOnClickListener(v -> { if (expired()) return; if ("moments".equals(name)) moments.open(); else showTab(name); });
            tabBar.addView(item, new LinearLayout.LayoutParams(0, WRAP, 1));
        }
        main.addView(tabBar, new LinearLayout.LayoutParams(MATCH, WRAP));
        root.removeAllViews();
        root.addView(main, new FrameLayout.LayoutParams(MATCH, MATCH));
        // tab is blanked so the showTab below does not deactivate chat before chat.onSignedIn has
        // run.
        detail = null; backOverride = null; tab = "";
        chat.onSignedIn();
        notices.accountChanged();
        OfflineTools.resume(this);
        String opened = AppNotices.intentCategory(getIntent(), api);
        // A launch intent for contacts opens that tab; a moments intent opens moments over the
        // chat tab.
        showTab("contacts".equals(opened) ? "contacts" : "chat");
        if ("moments".equals(opened)) moments.open();
    }

    private void logout() {
        // The account cache is cleared before the request, and signedOut runs on any reply, error
        // or not.
        chat.clearAccountCache();
        api.logout((value, error) -> signedOut());
    }

    private void signedOut() {
        loggedIn = false;
        // closeDetail runs with loggedIn already false, so it draws the sign-in page itself; the
        // showSignIn at the end rebuilds it again.
        if (detail != null) closeDetail();
        chat.signedOutRetainingHistory();
        chat.deactivate();
        moments.clearForLogout();
        notices.accountChanged();
        showSignIn();
    }

    /** A session the site ended while the app ran (refresh refused) goes back to sign-in as sign-out does. */
    private boolean expired() {
        // Only acts when the activity still thinks it is signed in but the Api no longer holds a
        // session.
        if (!loggedIn || api.signedIn()) return false;
        signedOut();
        toast("登录已过期，请重新登录。");
        return true;
    }

    boolean loggedIn() { return loggedIn; }

    // ---- tabs and the detail page ----

    private void showTab(String name) {
        if (!loggedIn) return;
        if (detail != null) closeDetail();
        // Chat is deactivated when leaving the chat or contacts tab, including a switch between
        // those two.
        if ("chat".equals(tab) || "contacts".equals(tab)) chat.deactivate();
        tab = name;
        // Any name other than chat, contacts or tools builds the me tab.
        View page = "chat".equals(name) ? chat.chatTab() : "contacts".equals(name) ? chat.contactsTab()
                : "tools".equals(name) ? toolsTab() : meTab();
        content.removeAllViews();
        content.addView(page, new FrameLayout.LayoutParams(MATCH, MATCH));
        paintTabs();
    }

    private void paintTabs() {
        if (tabBar == null) return;
        String owner = AppNotices.scope(api.username());
        for (int i = 0; i < TABS.length; i++) {
            TextView item = (TextView) tabBar.getChildAt(i);
            // Only chat and contacts read UnreadBadge. The text caps at 99+, e.g. a count of 150
            // shows "聊天 99+", and a count of zero shows just the name.
            int count = "moments".equals(TABS[i]) ? momentsBadge : "chat".equals(TABS[i]) || "contacts".equals(TABS[i])
                    ? UnreadBadge.count(owner, TABS[i]) : 0;
            item.setText(TAB_NAMES[i] + (count > 0 ? " " + (count > 99 ? "99+" : count) : ""));
            Appearance.paintText(item, TABS[i].equals(tab) ? 0xFF5330B8 : 0xFF655777);
        }
    }

    private View toolsTab() {
        LinearLayout page = column();
        page.addView(Appearance.header(this, "工具"));
        LinearLayout s = scrollContent(page);
        // tools and names are parallel; each id goes to OfflineTools.open and each name becomes
        // the page title.
        String[] tools = { "scan", "subtitles", "image", "pdf", "games" };
        String[] names = { "文档扫描", "视频字幕", "图片工具", "PDF 工具", "小游戏" };
        for (int i = 0; i < tools.length; i++) {
            String tool = tools[i], name = names[i];
            add(s, button(name, 0xFFEDE2FF, () -> openTool(tool, name)), 8);
        }
        return page;
    }

    private void openTool(String tool, String name) {
        WebView view = OfflineTools.open(this, tool);
        LinearLayout page = column();
        page.addView(titled(name, null, null));
        page.addView(view, new LinearLayout.LayoutParams(MATCH, 0, 1));
        showDetail(page);
        // toolPage is set after showDetail because showDetail calls leaveDetail, which clears
        // toolPage; set earlier, it would be wiped.
        toolPage = page;
    }

    private View meTab() {
        LinearLayout page = column();
        page.addView(Appearance.header(this, "我"));
        ProfileMoments.fillMe(this, scrollContent(page));
        return page;
    }

    /** Shows a full-screen page over the tabs, replacing any detail page already shown. */
    void showDetail(View page) {
        // Leaving the previous page first closes its offline tool if it was one, before the new
        // page replaces it.
        leaveDetail();
        detail = page;
        root.removeAllViews();
        root.addView(page, new FrameLayout.LayoutParams(MATCH, MATCH));
    }

    /** Like showDetail, but back runs onBack instead of closing the page. */
    void showDetail(View page, Runnable onBack) {
        showDetail(page);
        // Set after showDetail, which clears backOverride through leaveDetail.
        backOverride = onBack;
    }

    void closeDetail() {
        // When the session has expired, expired has already switched to sign-in, so nothing more
        // is done here.
        if (expired()) return;
        leaveDetail();
        detail = null;
        root.removeAllViews();
        // After sign-out there is no tab layout to return to, so an empty frame stands in until
        // showSignIn replaces it.
        root.addView(loggedIn ? main : new FrameLayout(this), new FrameLayout.LayoutParams(MATCH, MATCH));
        if (!loggedIn) showSignIn();
    }

    private void leaveDetail() {
        backOverride = null;
        if (toolPage != null && toolPage == detail) OfflineTools.close();
        toolPage = null;
    }

    @Override public void onBackPressed() {
        // The override is cleared before it runs, so it fires once and may install a new override.
        if (backOverride != null) { Runnable back = backOverride; backOverride = null; back.run(); return; }
        if (loggedIn && chat.onBack()) return;
        if (detail != null) { closeDetail(); return; }
        // Back from any other tab returns to chat; only back on the chat tab with nothing open
        // leaves the activity.
        if (loggedIn && !"chat".equals(tab)) { showTab("chat"); return; }
        super.onBackPressed();
    }

    void openPerson(String handle) { chat.profile(handle); }

    void showMe() { showTab("me"); }

    JSONObject cachedProfile() { return api.cachedAccount(); }

    void editAvatar() { new ProfilePicture(this).open(); }

    void editNickname(String current) {
        EditText field = input("昵称", false);
        field.setText(current);
        new AlertDialog.Builder(this).setTitle("修改昵称").setView(field)
                .setPositiveButton("保存", (dialog, which) -> {
                    String name = field.getText().toString().trim();
                    if (name.isEmpty()) { toast("昵称不能为空"); return; }
                    api.post("/api/social-profile", json("action", "nickname", "nickname", name), (value, error) -> {
                        if (error != null) { toast(error); return; }
                        toast("昵称已保存");
                        // The me tab is rebuilt only when it is visible with no page over it, so
                        // it picks up the new nickname.
                        if ("me".equals(tab) && detail == null) showTab("me");
                    });
                }).setNegativeButton("取消", null).show();
    }

    View profileSettings() {
        LinearLayout settings = column();
        AccountPages.addWalletRow(this, settings);
        // The balance text comes from the cached account when the tab is built and changes only
        // when the tab is rebuilt.
        add(settings, label(AccountPages.walletSummary(api.cachedAccount()), 13, 0xFF655777, false), 4);
        Appearance.addSetting(this, settings);
        add(settings, button("通知设置", 0xFFFFFDFF, () -> notices.showSettings()), 8);
        add(settings, button("检查更新", 0xFFFFFDFF, () -> updates.check(true)), 8);
        add(settings, button("退出登录", 0xFFFFE6E7, this::logout), 8);
        return settings;
    }

    void avatarChanged() {
        api.refreshAvatar(api.username());
        if ("me".equals(tab) && detail == null) showTab("me");
    }

    /** AppNotices hands in the moments count; chat and contacts counts come from UnreadBadge. */
    void updateNoticeBadges(int count) {
        momentsBadge = count;
        moments.setNoticeCount(count);
        paintTabs();
    }

    void momentsNoticesChanged() { notices.accountChanged(); }

    void openOfficial(String path) {
        // The path is appended to Api.SITE; with no app to open a link, a toast shows instead of a
        // crash.
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Api.SITE + path))); }
        catch (ActivityNotFoundException e) { toast("没有可以打开网页的应用"); }
    }

    // ---- voice input, one SpeechCapture for the activity ----

    void speech(Runnable ready, Consumer<String> done, Consumer<String> error) { speech.start(ready, done, error); }
    void stopSpeech() { speech.stop(); }
    void cancelSpeech() { speech.cancel(); }

    // ---- lifecycle hand-offs ----

    @Override protected void onResume() {
        super.onResume();
        notices.startForeground();
        updates.check(false);
        // expired runs before chat.resume, so a session ended while the app was in the background
        // goes to sign-in instead.
        if (loggedIn && !expired()) chat.resume();
        OfflineTools.resume(this);
    }

    @Override protected void onPause() {
        // Speech is told first so capture stops before the other parts pause.
        speech.background();
        chat.pause();
        notices.stopForeground();
        updates.onBackground();
        super.onPause();
    }

    @Override protected void onDestroy() {
        OfflineTools.close();
        super.onDestroy();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls, such as the one in enter, see this intent.
        setIntent(intent);
        String opened = AppNotices.intentCategory(intent, api);
        if ("moments".equals(opened)) moments.open();
        else if (!opened.isEmpty()) showTab(opened);
    }

    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (focused) speech.focus();
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        // Speech sees only its own request code, while notices is handed every result and does its
        // own filtering.
        if (request == SpeechCapture.PERMISSION) speech.permission();
        notices.onPermissionResult(request);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        // Each handler returns true when the request was its own, which ends the chain;
        // ProfilePicture gets whatever is left.
        if (ChatActions.result(this, request, result, data)) return;
        if (OfflineTools.onActivityResult(this, request, result, data)) return;
        if (moments.result(request, result, data)) return;
        new ProfilePicture(this).result(request, result, data);
    }

    // ---- view helpers shared by the screens ----

    int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_SHORT).show(); }

    void hideKeyboard() {
        View focus = getCurrentFocus();
        // With nothing focused, the decor view's window token is used so the keyboard can still be
        // hidden.
        View target = focus != null ? focus : getWindow().getDecorView();
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(target.getWindowToken(), 0);
    }

    LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    LinearLayout row() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    TextView label(String text, int sp, int color, boolean bold) {
        return Appearance.label(this, text, sp, Appearance.color(this, color), bold);
    }

    void add(LinearLayout parent, View child, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH, WRAP);
        params.topMargin = dp(topDp);
        parent.addView(child, params);
    }

    GradientDrawable card(int fill, int radiusDp, int stroke) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Appearance.color(this, fill));
        shape.setCornerRadius(dp(radiusDp));
        // A stroke of 0 means no border.
        if (stroke != 0) shape.setStroke(dp(1), Appearance.color(this, stroke));
        return shape;
    }

    Drawable actionBg(int fill, int radiusDp, int stroke) {
        return new RippleDrawable(ColorStateList.valueOf(0x335330B8), card(fill, radiusDp, stroke), null);
    }

    TextView button(String text, int fill, Runnable action) {
        TextView button = label(text, 16, 0xFF241935, true);
        button.setGravity(Gravity.CENTER);
        button.setMinHeight(dp(48));
        button.setPadding(dp(14), dp(10), dp(14), dp(10));
        button.setBackground(actionBg(fill, 14, 0xFFE2D6EE));
        button.setFocusable(true);
        Appearance.fixButton(button, fill);
        // A null action gives a button that does nothing; showSignIn passes null and then sets its
        // own click listener, which replaces this one.
        button.setOnClickListener(v -> { if (action != null) action.run(); });
        return button;
    }

    View titled(String title, String actionLabel, Runnable action) {
        return Appearance.header(this, title, true, actionLabel, action);
    }

    /** Adds a scroll view filling the rest of page and returns the padded column inside it. */
    LinearLayout scrollContent(LinearLayout page) {
        ScrollView scroll = new ScrollView(this);
        LinearLayout inner = column();
        inner.setPadding(dp(16), dp(8), dp(16), dp(24));
        scroll.addView(inner, new FrameLayout.LayoutParams(MATCH, WRAP));
        // Zero height with weight 1 makes the scroll view take the space left after the header.
        page.addView(scroll, new LinearLayout.LayoutParams(MATCH, 0, 1));
        return inner;
    }
}
