/*
 * Builds the signup page and the wallet page, and turns account JSON into the balance text they
 * show. shownBalance prefers the exact string balance_quanta and falls back to the integer cents
 * read by balance; walletSummary and the wallet page both rely on it. The wallet page draws any
 * cached balance first, then asks the API for the profile. Each reply is applied only while the
 * same user is still logged in and the page is still on screen.
 */
package com.galsarex.toolkit;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigInteger;

import org.json.JSONObject;

final class AccountPages {
    private static final String SIGNUP = "/account.html?view=signup";
    static final String OFFER = "北京时间 2027 年 6 月 30 日（含当天）前注册并完成邮箱验证，赠送 100 潼币和永久会员。";

    private AccountPages() {}

    static void signup(MainActivity a) {
        LinearLayout c = a.column(); c.addView(a.titled("注册", null, null));
        LinearLayout s = a.scrollContent(c); a.add(s, a.label("创建小站账号", 26, -14411467, true), 4);
        TextView offer = a.label(OFFER, 16, -14411467, true); offer.setPadding(a.dp(15), a.dp(13), a.dp(15), a.dp(13));
        offer.setBackground(a.card(-4969, 14, -1911058)); a.add(s, offer, 12);
        a.add(s, a.label("在小站注册并验证邮箱后，回到潼Chat登录。", 14, -10135689, false), 11);
        a.add(s, a.button("去小站注册", -4969, () -> a.openOfficial(SIGNUP)), 14);
        a.add(s, a.button("找回密码", -513, () -> a.openOfficial("/account.html")), 8);
        a.showDetail(c);
    }

    static void addWalletRow(MainActivity a, LinearLayout c) {
        a.add(c, a.button("钱包", -5705, () -> wallet(a)), 8);
    }

    /**
     * Returns a fixed prompt when no balance can be read, so the row label is never null.
     */
    static String walletSummary(JSONObject p) { String shown = shownBalance(p); return shown == null ? "查看潼币余额" : shown; }
    static String shownBalance(JSONObject p) {
        if (p == null) return null;
        Object text = p.opt("balance_quanta");
        // 36000000000000 quanta per coin, shown with up to 12 decimal places
        if (text instanceof String && ((String) text).matches("0|[1-9][0-9]{0,23}")) {
            BigInteger q = new BigInteger((String) text), unit = new BigInteger("36000000000000");
            // The cap equals 10^10 whole coins; larger quanta amounts also fall through to the
            // cents path.
            if (q.compareTo(new BigInteger("360000000000000000000000")) <= 0) {
                BigInteger[] r = q.divideAndRemainder(unit);
                // The remainder is scaled to twelve decimals and floored, e.g. 54000000000000
                // gives whole 1 and remainder 18000000000000, whose fraction is 500000000000; the
                // next line trims that to "5", giving 1.5 coins.
                String small = r[1].multiply(new BigInteger("1000000000000")).divide(unit).toString();
                // Left-pads to exactly twelve digits so zeros right after the point survive, then
                // drops trailing zeros; a zero remainder becomes empty and no point is printed.
                small = ("000000000000".substring(small.length()) + small).replaceFirst("0+$", "");
                // A positive balance smaller than one twelfth-decimal unit would floor to 0, so it
                // gets a "below the smallest shown amount" text instead of a zero.
                if (q.signum() > 0 && r[0].signum() == 0 && small.isEmpty()) return "低于 0.000000000001 潼币";
                return r[0].toString() + (small.isEmpty() ? "" : "." + small) + " 潼币";
            }
        }
        // The cents path is used when quanta is absent, malformed or over the cap.
        Long cents = balance(p);
        return cents != null ? CoinText.amount(cents) + " 潼币" : null;
    }

    static Long balance(JSONObject p) {
        if (p == null) return null;
        JSONObject profile = p.optJSONObject("profile");
        // A top-level balance_cents key wins even when its value is unusable; the nested profile
        // is read only when that key is absent.
        Object value = p.has("balance_cents") ? p.opt("balance_cents") : profile == null ? null : profile.opt("balance_cents");
        // Only Integer or Long values count, so doubles and strings give null.
        if (!(value instanceof Integer) && !(value instanceof Long)) return null;
        long cents = ((Number) value).longValue();
        // Negative values and values above 10^12 cents are treated as unreadable.
        return cents < 0 || cents > 1_000_000_000_000L ? null : cents;
    }

    static void wallet(MainActivity a) {
        // The page is bound to the current username, so it cannot open without one.
        String owner = a.api.username(); if (owner == null || owner.isEmpty()) { a.toast("请先登录，再查看钱包"); return; }
        new WalletPage(a, owner).open();
    }

    private static final class WalletPage {
        /**
         * owner is the username the page was opened for; loading stops overlapping requests; the
         * views are assigned in open and must exist before refresh runs.
         */
        final MainActivity activity; final String owner; LinearLayout page; TextView amount; TextView note; TextView refresh; boolean loading;
        WalletPage(MainActivity a, String u) { activity = a; owner = u; }
        void open() {
            page = activity.column(); page.addView(activity.titled("钱包", null, null)); LinearLayout s = activity.scrollContent(page);
            LinearLayout card = activity.column(); GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{-4179, -1055745, -1582593});
            d.setCornerRadius(activity.dp(19)); d.setStroke(activity.dp(1), -1911058); Appearance.hero(activity, d); card.setBackground(d);
            card.setPadding(activity.dp(16), activity.dp(19), activity.dp(16), activity.dp(19));
            activity.add(card, activity.label("潼币余额", 15, -11325256, true), 0);
            amount = activity.label("—", 31, -14411467, true); amount.setTypeface(Typeface.DEFAULT, Typeface.BOLD); activity.add(card, amount, 8); activity.add(s, card, 0);
            note = activity.label("正在同步余额…", 13, -10135689, false); note.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); activity.add(s, note, 10);
            refresh = activity.button("刷新余额", -513, this::refresh); activity.add(s, refresh, 12);
            // Transfer opens only while the page is current, and it gets refresh as its callback
            // so the balance is reloaded afterwards.
            activity.add(s, activity.button("转潼币", -4969, () -> { if (current()) WalletTransfer.open(activity, this::refresh); }), 8);
            activity.add(s, activity.label("和网页个人中心使用同一个潼币余额。", 13, -10135689, false), 10);
            // A cached balance is shown immediately so the card is not blank while the network
            // request runs.
            String cached = shownBalance(activity.api.cachedAccount()); if (cached != null) amount.setText(cached);
            activity.showDetail(page); refresh();
        }
        /**
         * Replies that arrive after the activity closes, the page detaches, or another user logs
         * in are ignored by every caller of this check.
         */
        boolean current() { return !activity.isFinishing() && !activity.isDestroyed() && page.isAttachedToWindow() && owner.equals(activity.api.username()); }
        void refresh() {
            if (loading || !current()) return; loading = true; refresh.setEnabled(false); note.setText("正在同步余额…");
            // loading is reset before the current check, so it is cleared even when the reply is
            // dropped.
            activity.api.me((profile, e) -> { loading = false; if (!current()) return;
                // An error or an unreadable profile leaves shown null, which falls back to the
                // cached account and then to a dash.
                refresh.setEnabled(true); String shown = e == null ? shownBalance(profile) : null;
                if (shown != null) { amount.setText(shown); note.setText("余额已同步"); }
                else { String cached = shownBalance(activity.api.cachedAccount()); amount.setText(cached == null ? "—" : cached); note.setText(cached == null ? "暂时无法读取余额，请稍后刷新。" : "暂未同步，显示上次读取的余额。"); }
            });
        }
    }
}
