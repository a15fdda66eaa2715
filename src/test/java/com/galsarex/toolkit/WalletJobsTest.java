/*
 * One short test per wallet job (E1-E2 of the jobs list), each through MainActivity against the
 * stand-in site; the tests credit the coins, as only test code may, by writing the stub's balance.
 */
package com.galsarex.toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galsarex.stubs.Site;
import com.galsarex.stubs.Social;
import com.galsarex.stubs.Stubs;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(ToolkitRunner.class)
public class WalletJobsTest {
    /**
     * For example, "12.5" becomes 450,000,000,000,000 quanta; toBigIntegerExact throws if a
     * fraction of a quantum would be left.
     */
    static BigInteger coins(String n) { return new BigDecimal(n).multiply(new BigDecimal("36000000000000")).toBigIntegerExact(); }

    /** A fresh site where alice and each named account follow each other; a missing account is made. */
    static void friends(String... names) throws Exception {
        // Resetting the site drops any earlier state, so a test that calls this must sign in
        // again.
        Stubs.reset();
        for (String n : names) {
            Site.Account f = Site.accounts.computeIfAbsent(n, k -> new Site.Account());
            // Only a newly made account takes the name as its handle and nickname; an existing
            // one, such as bob, keeps its own.
            if (f.handle == null) { f.handle = n; f.nickname = n; }
            Social.follow("alice", n);
            Social.follow(n, "alice");
        }
    }

    static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    static View in(AlertDialog d, String text) {
        List<TextView> found = Drive.all(d.getWindow().getDecorView(), text);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Picks the entry of the latest list dialog once it lists the text. */
    static void pick(String text) {
        // Waits until the latest dialog is a list that holds the text, then clicks that entry by
        // its index.
        Drive.until(() -> dialog() != null && dialog().getListView() != null && Arrays.asList(shadowOf(dialog()).getItems()).contains(text));
        shadowOf(dialog()).clickOnItem(Arrays.asList(shadowOf(dialog()).getItems()).indexOf(text));
    }

    /** Types the amount into the open transfer form and presses 下一步; returns the form. */
    static AlertDialog amount(String value) {
        // The form is found by the text 潼币金额 on one of its text views.
        Drive.until(() -> dialog() != null && dialog().isShowing() && in(dialog(), "潼币金额") != null);
        AlertDialog form = dialog();
        ((EditText) in(form, "潼币金额")).setText(value);
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Drive.settle(50);
        return form;
    }

    /** Sends the amount through the form and its confirmation, and waits for the answer's toast. */
    static void send(String value, String toast) {
        AlertDialog form = amount(value);
        // The confirmation is a dialog other than the form, shown with the text 确认转出.
        Drive.until(() -> dialog() != form && in(dialog(), "确认转出") != null);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Drive.until(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Waits for the text while the chat's timed polls run. */
    static void polled(MainActivity a, String text) {
        // Each wait advances the main looper by one second, so the chat's scheduled polls get to
        // run.
        Drive.until(() -> { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); return Drive.shows(a, text); });
    }

    static void openChat(MainActivity a, String name) {
        polled(a, name);
        View row = Drive.find(a, name);
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
    }

    static void openWallet(MainActivity a) {
        Drive.click(a, "我");
        Drive.click(a, "钱包");
        // The page counts as open once it shows 余额已同步.
        Drive.until(() -> Drive.shows(a, "余额已同步"));
    }

    @Test public void e1WalletPageShowsAndRefreshesTheBalance() throws Exception {
        MainActivity a = Drive.signIn("alice", "alice-pass-1");
        Drive.click(a, "我");
        // Before any credit, the 我 tab shows 0 coins.
        assertTrue(Drive.shows(a, "0 潼币"));
        openWallet(a);
        Site.accounts.get("alice").balanceQuanta = coins("12.5");
        Drive.click(a, "刷新余额");
        Drive.until(() -> Drive.shows(a, "12.5 潼币") && Drive.shows(a, "余额已同步"));
    }

    @Test public void e2TransfersFromTheWalletAndTheChatTray() throws Exception {
        // 21 friends a10 to a30 plus bob make 22, more than one page of the friend list, so bob is
        // reached only after 加载更多好友.
        String[] names = new String[22];
        for (int i = 0; i < 21; i++) names[i] = "a" + (10 + i);
        names[21] = "bob";
        friends(names);
        Site.Account alice = Site.accounts.get("alice"), bob = Site.accounts.get("bob");
        alice.balanceQuanta = coins("100");
        // friends reset the site, so alice signs in again.
        MainActivity a = Drive.signInAgain("alice", "alice-pass-1");
        openWallet(a);
        Drive.click(a, "转潼币");
        pick("加载更多好友");
        pick("小波  @bob");
        send("5", "转账成功，聊天中可查看记录");
        // 100 - 5 leaves 95 coins.
        Drive.until(() -> Drive.shows(a, "95 潼币"));
        assertEquals(coins("5"), bob.balanceQuanta);
        a.onBackPressed();
        Drive.tab(a, "chat");
        openChat(a, "小波");
        polled(a, "潼币转账\n转出 5 潼币");
        ArrayList<View> tile = new ArrayList<>();
        // The chat tray tiles are found by content description, not by visible text.
        Drive.root(a).findViewsWithText(tile, "展开聊天工具", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        tile.get(0).performClick();
        tile.clear();
        Drive.root(a).findViewsWithText(tile, "转潼币", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        tile.get(0).performClick();
        send("2.5", "转账成功，聊天中可查看记录");
        polled(a, "潼币转账\n转出 2.5 潼币");
        // After 5 and 2.5, alice has 92.5 coins and bob 7.5.
        assertEquals(coins("92.5"), alice.balanceQuanta);
        assertEquals(coins("7.5"), bob.balanceQuanta);
        Drive.signOut(a);
        MainActivity b = Drive.signInAgain("bob", "bob-pass-2");
        openChat(b, "爱丽丝");
        // bob sees both transfers in the same chat as received.
        polled(b, "潼币转账\n收到 2.5 潼币");
        assertTrue(Drive.shows(b, "潼币转账\n收到 5 潼币"));
    }
}
