/*
 * One short test per account job (A1-A7 of the jobs list), each through MainActivity against the
 * stand-in site of stubs/server.
 */
package com.galsarex.toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;
import android.widget.ListView;

import com.galsarex.stubs.Site;
import com.galsarex.stubs.Stubs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;

@RunWith(ToolkitRunner.class)
public class AccountJobsTest {
    @Test public void startShowsSignInThenRestoresTheSavedSession() throws Exception {
        Stubs.reset();
        MainActivity first = Drive.start();
        assertFalse(first.loggedIn());
        assertTrue(Drive.shows(first, "账号 ID 或邮箱"));
        Drive.signInAgain("alice", "alice-pass-1");
        MainActivity restarted = Drive.start();
        assertTrue(restarted.loggedIn());
        Drive.settle(300);
        assertTrue(Drive.shows(restarted, "通讯录"));
        assertFalse(Drive.shows(restarted, "账号 ID 或邮箱"));
    }

    @Test public void handleSignInAndItsMessages() throws Exception {
        Stubs.reset();
        MainActivity b = Drive.start();
        Drive.type(b, "账号 ID 或邮箱", "alice");
        Drive.click(b, "登录", 1);
        Drive.until(() -> "请填写账号和密码。".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Drive.shows(b, "请填写账号和密码。"));
        Drive.type(b, "密码", "wrong-pass");
        Drive.click(b, "登录", 1);
        Drive.until(() -> !"请填写账号和密码。".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(b.loggedIn());
        MainActivity a = Drive.signInAgain("@Alice", "alice-pass-1");
        assertEquals("alice", a.api.username());
    }

    @Test public void emailSignInExchangesTheTokenForASession() throws Exception {
        Stubs.reset();
        MainActivity c = Drive.start();
        Drive.type(c, "账号 ID 或邮箱", "carol@mail.example");
        Drive.type(c, "密码", "carol-pass-3");
        Drive.click(c, "登录", 1);
        Drive.until(() -> "请先完成邮箱验证。".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(c.loggedIn());
        MainActivity a = Drive.signInAgain("bob@mail.example", "bob-pass-2");
        assertEquals("bob", a.api.username());
    }

    @Test public void sessionRefreshesNearExpiryAndAfterA401() throws Exception {
        Stubs.reset();
        Site.tokenSeconds = 20;
        MainActivity a = Drive.signInAgain("alice@mail.example", "alice-pass-1");
        HashSet<String> before = new HashSet<>(Site.refreshes.keySet());
        Site.tokenSeconds = 3600;
        assertEquals("alice", a.api.me().getString("username"));
        assertNotEquals(before, Site.refreshes.keySet());
        HashSet<String> second = new HashSet<>(Site.refreshes.keySet());
        Site.sessions.clear();
        assertEquals("alice", a.api.me().getString("username"));
        assertNotEquals(second, Site.refreshes.keySet());
        assertTrue(a.loggedIn());
    }

    @Test public void signOutReturnsToSignIn() throws Exception {
        MainActivity a = Drive.signIn("alice", "alice-pass-1");
        Drive.click(a, "我");
        Drive.click(a, "退出登录");
        Drive.until(() -> Drive.shows(a, "账号 ID 或邮箱"));
        assertFalse(a.loggedIn());
        assertEquals("", a.api.username());
        Drive.settle(300);
        assertTrue(Site.sessions.isEmpty());
    }

    @Test public void sessionEndedBySiteReturnsToSignIn() throws Exception {
        MainActivity a = Drive.signIn("alice", "alice-pass-1");
        WalletJobsTest.openWallet(a);
        synchronized (Site.class) { Site.sessions.clear(); Site.refreshes.clear(); }
        Drive.click(a, "刷新余额");
        Drive.until(() -> !a.api.signedIn());
        a.onBackPressed();
        assertFalse(a.loggedIn());
        assertTrue(Drive.shows(a, "账号 ID 或邮箱"));
        assertEquals("登录已过期，请重新登录。", ShadowToast.getTextOfLatestToast());
    }

    @Test public void signUpOpensTheSitePage() {
        MainActivity a = Drive.start();
        Drive.click(a, "注册 / 找回密码");
        Drive.click(a, "去小站注册");
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://app.example/account.html?view=signup", opened.getDataString());
    }

    @Test public void appearanceChoiceIsSavedAndApplied() throws Exception {
        MainActivity a = Drive.signIn("alice", "alice-pass-1");
        Drive.click(a, "我");
        Drive.until(() -> Drive.shows(a, "外观 · 跟随系统"));
        Drive.click(a, "外观 · 跟随系统");
        ListView choices = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        choices.performItemClick(choices.getChildAt(2), 2, 2);
        MainActivity dark = Drive.start();
        assertEquals(2, Appearance.mode(dark));
        assertTrue(Appearance.dark(dark));
        Drive.click(dark, "我");
        RippleDrawable wallet = (RippleDrawable) Drive.all(Drive.root(dark), "钱包").get(1).getBackground();
        assertEquals(0xFF514329, ((GradientDrawable) wallet.getDrawable(0)).getColor().getDefaultColor());
        Drive.click(dark, "钱包");
        GradientDrawable card = (GradientDrawable) ((View) Drive.find(dark, "潼币余额").getParent()).getBackground();
        assertEquals(0xFF4A3A2E, card.getColors()[0]);
    }
}
