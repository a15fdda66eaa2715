/*
 * Test helper that drives the app as a person would: starts MainActivity in Robolectric, signs in
 * through the sign-in screen, waits for replies from the stand-in servers while the main looper
 * runs, and finds and clicks views by their text.
 */
package com.galsarex.toolkit;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.galsarex.stubs.Stubs;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

final class Drive {
    private Drive() {}

    /** The controller of the activity last launched, to pause and resume it. */
    static ActivityController<MainActivity> last;

    /**
     * Starts the activity in a fresh process: the shared Api of an earlier test is dropped, and so
     * is a notices poll that test left in flight (its reply went with that test's looper).
     */
    static ActivityController<MainActivity> launch() {
        set("processApi", null);
        set("polling", false);
        return last = Robolectric.buildActivity(MainActivity.class).setup().visible();
    }

    /** Whether a notices poll is in flight: a poll asked for meanwhile joins it and gets its answer. */
    static boolean polling() { return (Boolean) get("polling"); }

    private static Object get(String name) {
        try {
            java.lang.reflect.Field field = AppNotices.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    private static void set(String name, Object value) {
        try {
            java.lang.reflect.Field field = AppNotices.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    static MainActivity start() { return launch().get(); }

    /** Resets the site, then signs in with the handle or email from the sign-in screen. */
    static MainActivity signIn(String user, String password) throws Exception {
        Stubs.reset();
        return signInAgain(user, password);
    }

    /**
     * Signs in without resetting the site's state (a second account of the same run). When the
     * connection fails, the button is tapped once more, as a person would.
     */
    static MainActivity signInAgain(String user, String password) {
        MainActivity a = start();
        type(a, "账号 ID 或邮箱", user);
        type(a, "密码", password);
        click(a, "登录", 1);
        until(() -> a.loggedIn() || shows(a, OFFLINE));
        if (!a.loggedIn()) { click(a, "登录", 1); until(a::loggedIn); }
        return a;
    }

    /** What the app shows when a request fails without an answer from the server. */
    static final String OFFLINE = "暂时无法连接，请检查网络后重试。";

    /**
     * Runs the main looper until the condition holds, letting network threads answer. It waits
     * longer than the app's 26 s read timeout, so a request that gets no answer ends first.
     */
    static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 40_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting; the screen shows " + texts());
            try { Thread.sleep(15); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Lets queued work and replies run for a while. */
    static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(15); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View root(MainActivity a) { return a.getWindow().getDecorView(); }

    /** The texts of the last launched activity's screen, for a failure's message. */
    private static List<String> texts() {
        List<String> found = new ArrayList<>();
        if (last != null) for (TextView t : all(root(last.get()), null)) found.add(t.getText().toString());
        return found;
    }

    /** Every shown TextView whose text (or hint) is exactly the given text; null: every one with text. */
    static List<TextView> all(View root, String text) {
        List<TextView> found = new ArrayList<>();
        collect(root, text, found);
        return found;
    }

    private static void collect(View view, String text, List<TextView> found) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView t = (TextView) view;
            if (text == null && t.length() > 0 || text != null && (text.equals(t.getText().toString())
                    || t.getHint() != null && text.equals(t.getHint().toString()))) found.add(t);
        }
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            collect(((ViewGroup) view).getChildAt(i), text, found);
    }

    static TextView find(MainActivity a, String text) {
        List<TextView> found = all(root(a), text);
        assertNotNull("no view shows " + text, found.isEmpty() ? null : found);
        return found.get(0);
    }

    static boolean shows(MainActivity a, String text) { return !all(root(a), text).isEmpty(); }

    /** Clicks the n-th (0-based) view showing the text. */
    static void click(MainActivity a, String text, int index) {
        List<TextView> found = all(root(a), text);
        if (found.size() <= index) fail("no view " + index + " shows " + text);
        found.get(index).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(MainActivity a, String text) { click(a, text, 0); }

    /** Signs the account out from the me page's settings row and waits for the sign-in screen. */
    static void signOut(MainActivity a) {
        tab(a, "me");
        click(a, "退出登录");
        until(() -> shows(a, "账号 ID 或邮箱"));
    }

    /**
     * Clicks a bottom tab by its name (chat, contacts, moments, tools, me), whatever badge it
     * shows, going back from detail pages first as a person would.
     */
    static void tab(MainActivity a, String name) {
        for (int i = 0; i < 5 && root(a).findViewWithTag(name) == null; i++) a.onBackPressed();
        root(a).findViewWithTag(name).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(MainActivity a, String hint, String value) {
        ((EditText) find(a, hint)).setText(value);
    }

    /**
     * Posts as another account through an Api of its own, signed in and out around the call (so
     * use it before the activity signs in: it shares the phone's saved session).
     */
    static org.json.JSONObject as(String user, String password, String path, org.json.JSONObject body) throws Exception {
        Api other = new Api(org.robolectric.RuntimeEnvironment.getApplication());
        other.login(user, password);
        try { return other.post(path, body); } finally { other.logout(null); }
    }
}
