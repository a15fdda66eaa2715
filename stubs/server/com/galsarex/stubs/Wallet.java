/*
 * Stand-in for the site's coin wallet, a billing service, as WalletTransfer uses it through PUT
 * /api/cloud-session: credit_transfer_capabilities, credit_transfer and credit_transfer_status. It
 * stands unpaid: every account starts with no coins and nothing here credits any (only test code
 * writes Site.Account.balanceQuanta), so a transfer gets the "not enough balance" answer. With
 * coins, a transfer to a mutual friend moves the amount from one balance to the other at once and
 * writes "[转潼币] <amount> 潼币" into the chat thread between the two, with the request_id as the
 * message id. Each request_id is settled once; asking again gives the first answer. The profile's
 * balance_quanta is served by Account's bowen_account.
 */
package com.galsarex.stubs;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class Wallet {
    /** 36,000,000,000,000 quanta per coin, so 360,000,000,000 per hundredth. */
    static final BigInteger CENT = new BigInteger("360000000000");
    /** "sender request_id" -> the final answer given for it, as JSON text. */
    static final Map<String, String> answers = new HashMap<>();
    /** Test switch: the next n answers to credit_transfer or credit_transfer_status are lost (503) after the work is done. */
    public static int lose;

    static void install() {
        Stubs.action("PUT", "app.example", "/api/cloud-session", "credit_transfer_capabilities", r -> {
            if (Site.user(r) == null) r.error(401, "登录已失效，请重新登录。");
            else r.reply(200, new JSONObject().put("enabled", true).put("version", 1));
        });
        Stubs.action("PUT", "app.example", "/api/cloud-session", "credit_transfer", Wallet::transfer);
        Stubs.action("PUT", "app.example", "/api/cloud-session", "credit_transfer_status", r -> {
            Site.Account a = Site.user(r);
            if (a == null) { r.error(401, "登录已失效，请重新登录。"); return; }
            String id = r.json().optJSONObject("args").optString("request_id"), done = answers.get(a.handle + " " + id);
            answer(r, done != null ? new JSONObject(done) : new JSONObject().put("request_id", id).put("status", "unknown"));
        });
        Site.resets.add(() -> { answers.clear(); lose = 0; });
    }

    private static void transfer(Req r) throws Exception {
        Site.Account from = Site.user(r);
        if (from == null) { r.error(401, "登录已失效，请重新登录。"); return; }
        JSONObject in = r.json().optJSONObject("args");
        String id = in.optString("request_id"), amount = in.optString("amount"), key = from.handle + " " + id;
        if (!id.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
            || !amount.matches("(0|[1-9][0-9]{0,4})(\\.[0-9]{1,2})?")) { r.error(400, "转账请求无效。"); return; }
        if (!answers.containsKey(key)) {
            long cents = new BigDecimal(amount).movePointRight(2).longValueExact();
            Site.Account to = Site.accounts.get(in.optString("recipient"));
            BigInteger q = CENT.multiply(BigInteger.valueOf(cents));
            JSONObject out = new JSONObject().put("request_id", id).put("status", "rejected");
            if (cents < 1 || cents > 1_000_000) out.put("error", "请输入 0.01 至 10,000 潼币。");
            else if (to == null || to == from || !Social.friends(from.handle, to.handle)) out.put("error", "只能转给互关好友。");
            else if (from.balanceQuanta.compareTo(q) < 0) out.put("error", "潼币余额不足，没有扣除潼币。");
            else {
                from.balanceQuanta = from.balanceQuanta.subtract(q);
                to.balanceQuanta = to.balanceQuanta.add(q);
                Chat.system(from.handle, to.handle, id, "[转潼币] " + BigDecimal.valueOf(cents, 2).stripTrailingZeros().toPlainString() + " 潼币");
                out.put("status", "sent");
            }
            answers.put(key, out.toString());
        }
        answer(r, new JSONObject(answers.get(key)));
    }

    private static void answer(Req r, JSONObject out) throws Exception {
        if (lose > 0) { lose--; r.reply(503, null); } else r.reply(200, out);
    }
}
