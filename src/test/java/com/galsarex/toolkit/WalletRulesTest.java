/*
 * The amount and balance rules the wallet jobs rest on: CoinText, shownBalance, the transfer
 * form's checks, the site's "not enough balance" answer and a lost answer retried as it was sent.
 */
package com.galsarex.toolkit;

import static com.galsarex.toolkit.MainActivity.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.galsarex.stubs.Site;
import com.galsarex.stubs.Wallet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

@RunWith(ToolkitRunner.class)
public class WalletRulesTest {
    @Test public void coinTextAndShownBalance() {
        // Amounts are in cents. 12345 gives 123.45, and 150 gives 1.5, so trailing zeros after the
        // point are dropped.
        assertEquals("123.45", CoinText.amount(12345));
        assertEquals("1.5", CoinText.amount(150));
        assertThrows(IllegalArgumentException.class, () -> CoinText.amount(-1));
        // One cent past 1,000,000,000,000 is refused, as a negative amount is.
        assertThrows(IllegalArgumentException.class, () -> CoinText.amount(1_000_000_000_001L));
        // 54,000,000,000,000 quanta show as 1.5 coins. So one coin is 36,000,000,000,000 quanta,
        // and 36 quanta is the smallest step shown.
        assertEquals("1.5 潼币", AccountPages.shownBalance(json("balance_quanta", "54000000000000")));
        assertEquals("0.000000000001 潼币", AccountPages.shownBalance(json("balance_quanta", "36")));
        // 35 quanta, below that step, is shown as below it rather than as 0.
        assertEquals("低于 0.000000000001 潼币", AccountPages.shownBalance(json("balance_quanta", "35")));
        assertEquals("0 潼币", AccountPages.shownBalance(json("balance_quanta", "0")));
        // Malformed or over the cap: the cents, top level first, then profile's.
        assertEquals("123.45 潼币", AccountPages.shownBalance(json("balance_quanta", "01", "balance_cents", 12345)));
        // 360,000,000,000,000,000,000,000 quanta is exactly 1,000,000,000,000 cents, so one more
        // quantum is over the cap. With no top-level cents, profile's 50 cents give 0.5.
        assertEquals("0.5 潼币", AccountPages.shownBalance(json("balance_quanta", "360000000000000000000001", "profile", json("balance_cents", 50))));
        // A top-level cents value that is not whole gives null rather than falling through to
        // profile's cents.
        assertNull(AccountPages.shownBalance(json("balance_cents", 1.5, "profile", json("balance_cents", 50))));
        assertNull(AccountPages.balance(json("balance_cents", 1_000_000_000_001L)));
        assertEquals("查看潼币余额", AccountPages.walletSummary(null));
    }

    @Test public void transferAmounts() {
        assertEquals(Long.valueOf(1), WalletTransfer.cents("0.01"));
        assertEquals(Long.valueOf(1250), WalletTransfer.cents("12.5"));
        // Both bounds are inclusive: 0.01 is 1 cent and 10000.00 is 1,000,000.
        assertEquals(Long.valueOf(1_000_000), WalletTransfer.cents("10000.00"));
        // These are refused: zero, over 10,000, a third decimal, a leading zero, no digit before
        // the point, an exponent, and an empty string.
        for (String bad : new String[] {"0", "0.00", "10000.01", "99999.99", "1.234", "01", ".5", "1e3", ""})
            assertNull(bad, WalletTransfer.cents(bad));
    }

    @Test public void transferFormChecksAndSiteAnswers() throws Exception {
        WalletJobsTest.friends("bob");
        Site.Account alice = Site.accounts.get("alice"), bob = Site.accounts.get("bob");
        MainActivity a = Drive.signInAgain("alice", "alice-pass-1");
        WalletJobsTest.openWallet(a);
        Drive.click(a, "转潼币");
        WalletJobsTest.pick("小波  @bob");
        AlertDialog form = WalletJobsTest.amount("1.234");
        assertTrue(WalletJobsTest.in(form, "请输入 0.01 至 10,000 潼币，最多两位小数。") != null);
        // 5 passes the format check, but the form still refuses it as more than the balance.
        WalletJobsTest.amount("5");
        assertTrue(WalletJobsTest.in(form, "余额不足。可以先刷新钱包余额。") != null);
        form.dismiss();
        // Coins the page read are gone by the time the transfer reaches the site.
        alice.balanceQuanta = WalletJobsTest.coins("10");
        Drive.click(a, "刷新余额");
        Drive.until(() -> Drive.shows(a, "10 潼币"));
        // The site now holds 3 while the page still shows 10, so the form lets 5 through and only
        // the site refuses it.
        alice.balanceQuanta = WalletJobsTest.coins("3");
        Drive.click(a, "转潼币");
        WalletJobsTest.pick("小波  @bob");
        WalletJobsTest.send("5", "潼币余额不足，没有扣除潼币。");
        Drive.until(() -> Drive.shows(a, "3 潼币"));
        // The transfer's answer and then its status answer are lost; the retry reuses the request.
        Wallet.lose = 2;
        Drive.click(a, "转潼币");
        WalletJobsTest.pick("小波  @bob");
        WalletJobsTest.send("2", "暂未确认，请重新打开转账查看或按原请求重试");
        Drive.click(a, "转潼币");
        // Reopening the transfer finds the unconfirmed one, and its positive button resends it as
        // it was first sent.
        Drive.until(() -> WalletJobsTest.in(WalletJobsTest.dialog(), "有一笔转账未确认") != null);
        WalletJobsTest.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Drive.until(() -> "转账成功，聊天中可查看记录".equals(ShadowToast.getTextOfLatestToast()));
        // 3 less 2 leaves 1, so the resent transfer was charged once.
        Drive.until(() -> Drive.shows(a, "1 潼币"));
        assertEquals(WalletJobsTest.coins("2"), bob.balanceQuanta);
    }
}
