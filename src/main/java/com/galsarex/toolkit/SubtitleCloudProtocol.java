/*
 * The subtitle cloud's wire rules, shared by SubtitleCloudApi and SubtitleCloudBridge: endpoint
 * paths, id and token formats, quanta amounts and their coin text, the batch Plan that quotes and
 * runs follow, and the parsed Quote. Amounts are quanta as decimal strings "0|[1-9][0-9]{0,23}",
 * 36,000,000,000,000 per coin; characters are counted in Unicode code points.
 * Wire (path: asr -> /api/subtitle-asr, translation -> /api/subtitle-translation):
 * - GET app.example <path>?billing=precise&price=site_fixed_v1 ->
 *   {"available":true, "basis":"site_fixed_v1", "units_per_coin":"36000000000000"}
 * - POST toolkit-cloud.example <path>?...&op=quote, body metadata(i): {"tool":"asr",
 *   "counts":[pcm bytes]} or {"tool":"translation", "target":"en", "counts":[chars per text]} ->
 *   {"quote_token":"<seg>.<seg>" ([-_A-Za-z0-9], at most 400), "cap_quanta", "estimate_quanta"
 *   (optional), "valid_seconds":1..3600, "basis", "units_per_coin"}, the token bound to the
 *   X-Toolkit-Request id, tool and counts.
 * - op=run, body raw PCM (asr) or text(i) {"target":"en", "texts":[...]} -> {"basis",
 *   "units_per_coin", "charge_quanta", "balance_quanta" (optional), and "cues":[{"start":ms,
 *   "end":ms, "text"}] (ms from the batch's first sample) or "translations":[one per text]}.
 * - op=status, body {} -> {"settlement_state":"paid|paid_result_expired|released|not_launched|
 *   running", and optional "charge_quanta", "balance_quanta", "cues", "translations"}.
 */
package com.galsarex.toolkit;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class SubtitleCloudProtocol {
    static final String UNITS = "36000000000000";

    private SubtitleCloudProtocol() {
    }

    static String path(String tool) {
        if (!tool(tool)) throw new IllegalArgumentException("Unknown subtitle product");
        return "/api/subtitle-" + tool;
    }

    static boolean uuid(String text) { return AppNotices.validId(text); }

    static boolean quoteToken(String text) {
        return text != null && text.length() <= 400 && text.matches("[-_A-Za-z0-9]+\\.[-_A-Za-z0-9]+");
    }

    static boolean tool(String tool) {
        return "asr".equals(tool) || "translation".equals(tool);
    }

    static boolean supported(JSONObject reply) {
        return reply.optBoolean("available") && "site_fixed_v1".equals(reply.opt("basis"))
                && UNITS.equals(reply.opt("units_per_coin"));
    }

    // Twelve decimals like the wallet; up rounds a cap up so it is never understated.
    static String coins(BigInteger quanta, boolean up) {
        return new BigDecimal(quanta).divide(new BigDecimal(UNITS), 12,
                up ? RoundingMode.CEILING : RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    // Only JSON whole numbers (no strings or fractions) within [min, max].
    static int integer(Object value, int min, int max) {
        if (!(value instanceof Integer || value instanceof Long)) throw new IllegalArgumentException();
        long number = ((Number) value).longValue();
        if (number < min || number > max) throw new IllegalArgumentException();
        return (int) number;
    }

    static BigInteger amount(Object value) {
        if (!(value instanceof String) || !((String) value).matches("0|[1-9][0-9]{0,23}"))
            throw new IllegalArgumentException();
        return new BigInteger((String) value);
    }

    /**
     * counts holds one array per batch, chosen by the page: for asr one even PCM byte count of at
     * most 384,000 (12 s); for translation up to 200 texts' character counts, at most 4,000 in all,
     * so the run body stays under 30,000 bytes even when every character escapes to six. At most 60
     * batches.
     */
    static final class Plan {
        final String tool, target;
        final int[][] batches;

        Plan(String tool, String target, JSONArray counts) throws Exception {
            boolean asr = "asr".equals(tool);
            if (!tool(tool) || counts == null || counts.length() < 1 || counts.length() > 60
                    || !asr && !target.matches("[a-z]{2,3}(?:-[A-Za-z0-9]{2,8})?"))
                throw new IllegalArgumentException();
            this.tool = tool;
            this.target = asr ? "" : target;
            batches = new int[counts.length()][];
            for (int i = 0; i < batches.length; i++) {
                JSONArray row = counts.getJSONArray(i);
                if (row.length() < 1 || row.length() > (asr ? 1 : 200))
                    throw new IllegalArgumentException();
                batches[i] = new int[row.length()];
                int sum = 0;
                for (int j = 0; j < row.length(); j++)
                    sum += batches[i][j] = integer(row.opt(j), asr ? 2 : 1, asr ? 384_000 : 4000);
                if (asr ? sum % 2 != 0 : sum > 4000) throw new IllegalArgumentException();
            }
        }

        JSONObject metadata(int index) throws Exception {
            JSONObject values = new JSONObject().put("tool", tool)
                    .put("counts", new JSONArray(batches[index]));
            return "asr".equals(tool) ? values : values.put("target", target);
        }

        String description() {
            long total = 0, texts = 0;
            for (int[] row : batches) for (int count : row) { total += count; texts++; }
            return "asr".equals(tool)
                    ? String.format(Locale.ROOT, "将把 %.1f 秒音频分 %d 批发送到云端识别。",
                    total / 32000.0, batches.length)
                    : "将把 " + texts + " 条字幕（共 " + total + " 个计费字符）分 " + batches.length
                    + " 批发送到 DeepSeek 云端，译为 " + target + "。";
        }

        // Refuses texts that differ from the quoted counts, so no more is sent than was quoted.
        JSONObject text(int index, JSONArray texts) throws Exception {
            if (texts == null || texts.length() != batches[index].length)
                throw new IllegalArgumentException();
            for (int j = 0; j < texts.length(); j++) {
                Object text = texts.get(j);
                if (!(text instanceof String) || ((String) text).codePointCount(0,
                        ((String) text).length()) != batches[index][j]) throw new IllegalArgumentException();
            }
            return new JSONObject().put("target", target).put("texts", texts);
        }
    }

    static final class Quote {
        final String token;
        final BigInteger cap, estimate;
        final long expires;

        Quote(JSONObject reply, long now) {
            if (!"site_fixed_v1".equals(reply.opt("basis")) || !UNITS.equals(reply.opt("units_per_coin"))
                    || !quoteToken(reply.optString("quote_token")))
                throw new IllegalArgumentException();
            token = reply.optString("quote_token");
            cap = amount(reply.opt("cap_quanta"));
            estimate = reply.isNull("estimate_quanta") ? null : amount(reply.opt("estimate_quanta"));
            expires = now + 1000L * integer(reply.opt("valid_seconds"), 1, 3600);
        }
    }
}
