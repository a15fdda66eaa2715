/*
 * Stand-in for the paid cloud subtitles: the capability probe on app.example (GET /api/subtitle-asr
 * and /api/subtitle-translation) and the billing service at toolkit-cloud.example (POST the same
 * paths with op=quote|run|status). A quote prices the counts it is given (recognition 375,000 quanta
 * per PCM byte, translation 360,000,000 per character) and binds its token to the account, the
 * X-Toolkit-Request id, the tool and the counts. A run charges that price from the account's balance
 * and answers 402 when the balance is short; every account starts with none, and only test code
 * credits it (Site.Account.balanceQuanta). A run is answered once per request id and repeated as is.
 * Its results are a plain stand-in for the speech and translation services, computed from the input:
 * each voiced stretch of the audio (10 ms frames whose level reaches 2% of full scale) becomes a
 * cue {start, end} in ms from the batch start, with its pitch as the text; a translation is the
 * text marked with the target language.
 */
package com.galsarex.stubs;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class Cloud {
    private static final String UNITS = "36000000000000", BASIS = "site_fixed_v1";
    private static final Map<String, BigInteger> PRICE = Map.of(
        "asr", BigInteger.valueOf(375_000), "translation", BigInteger.valueOf(360_000_000));

    static final class Quote {
        String handle, job, tool, target;
        JSONArray counts;
        BigInteger charge;
        long expires;
        /** The run's answer, once it ran. */
        JSONObject done;
    }

    /** Quote token -> quote. */
    static final Map<String, Quote> quotes = new HashMap<>();

    static void install() {
        for (String tool : PRICE.keySet()) {
            Stubs.route("GET", "app.example", "/api/subtitle-" + tool, r -> {
                if (Site.user(r) == null) { r.error(401, "请重新登录。"); return; }
                r.reply(200, new JSONObject().put("available", "precise".equals(r.query.get("billing"))
                    && BASIS.equals(r.query.get("price"))).put("basis", BASIS).put("units_per_coin", UNITS));
            });
            Stubs.route("POST", "toolkit-cloud.example", "/api/subtitle-" + tool, r -> cloud(r, tool));
        }
        Site.resets.add(quotes::clear);
    }

    private static void cloud(Req r, String tool) throws Exception {
        Site.Account a = Site.user(r);
        String op = r.query.get("op"), job = r.header("X-Toolkit-Request");
        if (a == null) { r.error(401, "请重新登录。"); return; }
        if (!"precise".equals(r.header("X-Toolkit-Billing")) || !BASIS.equals(r.query.get("price")) || job == null) {
            r.error(400, "请求无效。");
            return;
        }
        if ("quote".equals(op)) { quote(r, a, tool, job); return; }
        Quote q = quotes.get(r.header("X-Toolkit-Quote"));
        if (q == null || !q.handle.equals(a.handle) || !q.job.equals(job) || !q.tool.equals(tool)) {
            r.error(404, "没有这项任务。");
            return;
        }
        if ("status".equals(op)) {
            JSONObject out = q.done == null ? new JSONObject().put("settlement_state", "not_launched")
                : new JSONObject(q.done.toString()).put("settlement_state", "paid");
            r.reply(200, out.put("balance_quanta", a.balanceQuanta.toString()));
        } else if (!"run".equals(op)) r.error(400, "请求无效。");
        else if (q.done != null) r.reply(200, q.done);
        else if (q.expires < System.currentTimeMillis()) r.error(410, "估价已过期。");
        else run(r, a, q);
    }

    private static void quote(Req r, Site.Account a, String tool, String job) throws Exception {
        JSONObject b = r.json();
        JSONArray counts = b.optJSONArray("counts");
        long units = 0;
        for (int i = 0; counts != null && i < counts.length(); i++) units += Math.max(0, counts.optInt(i));
        if (!tool.equals(b.optString("tool")) || units < 1 || "asr".equals(tool) && (counts.length() != 1 || units % 2 != 0)) {
            r.error(400, "请求无效。");
            return;
        }
        Quote q = new Quote();
        q.handle = a.handle; q.job = job; q.tool = tool; q.target = b.optString("target"); q.counts = counts;
        q.charge = PRICE.get(tool).multiply(BigInteger.valueOf(units));
        q.expires = System.currentTimeMillis() + 600_000;
        String token = "q." + Site.token();
        quotes.put(token, q);
        r.reply(200, new JSONObject().put("quote_token", token).put("cap_quanta", q.charge.toString())
            .put("estimate_quanta", q.charge.toString()).put("valid_seconds", 600)
            .put("basis", BASIS).put("units_per_coin", UNITS));
    }

    private static void run(Req r, Site.Account a, Quote q) throws Exception {
        JSONArray result = "asr".equals(q.tool) ? cues(r.body, q.counts.getInt(0)) : translations(r, q);
        if (result == null) { r.error(400, "与估价不符。"); return; }
        if (a.balanceQuanta.compareTo(q.charge) < 0) { r.error(402, "潼币余额不足。"); return; }
        a.balanceQuanta = a.balanceQuanta.subtract(q.charge);
        q.done = new JSONObject().put("basis", BASIS).put("units_per_coin", UNITS)
            .put("charge_quanta", q.charge.toString()).put("asr".equals(q.tool) ? "cues" : "translations", result);
        r.reply(200, new JSONObject(q.done.toString()).put("balance_quanta", a.balanceQuanta.toString()));
    }

    /** Voiced stretches of 16 kHz s16le audio as cues; null when the length differs from the quote. */
    private static JSONArray cues(byte[] pcm, int quoted) throws Exception {
        if (pcm.length != quoted) return null;
        JSONArray out = new JSONArray();
        int from = -1, crossings = 0, frames = pcm.length / 320;
        for (int f = 0; f <= frames; f++) {
            double sum = 0;
            int c = 0;
            for (int i = f * 160; f < frames && i < f * 160 + 160; i++) {
                sum += (double) sample(pcm, i) * sample(pcm, i);
                if (i > f * 160 && (sample(pcm, i) >= 0) != (sample(pcm, i - 1) >= 0)) c++;
            }
            if (f < frames && Math.sqrt(sum / 160) >= 655) {
                if (from < 0) { from = f; crossings = 0; }
                crossings += c;
            } else if (from >= 0) {
                out.put(new JSONObject().put("start", from * 10).put("end", f * 10)
                    .put("text", "声音约 " + crossings * 50 / (f - from) + " Hz"));
                from = -1;
            }
        }
        return out;
    }

    private static int sample(byte[] pcm, int i) { return (short) ((pcm[2 * i] & 255) | pcm[2 * i + 1] << 8); }

    /** Each text marked with the target; null when the texts differ from the quoted counts. */
    private static JSONArray translations(Req r, Quote q) throws Exception {
        JSONArray texts = r.json().optJSONArray("texts"), out = new JSONArray();
        if (texts == null || texts.length() != q.counts.length()) return null;
        for (int i = 0; i < texts.length(); i++) {
            String t = texts.optString(i);
            if (t.codePointCount(0, t.length()) != q.counts.getInt(i)) return null;
            out.put("[" + q.target + "] " + t);
        }
        return out;
    }
}
