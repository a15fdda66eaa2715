/*
 * Rules the offline tools rest on: the export's name and size checks, the game score and ticket
 * rules (app and site), and SubtitleCloudProtocol's plans and quotes.
 */
package com.galsarex.toolkit;

import static com.galsarex.toolkit.ToolsJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import java.math.BigInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.fakes.RoboWebMessagePort;

@RunWith(ToolkitRunner.class)
public class ToolsRulesTest {
    @Test public void exportNameAndSizeChecks() throws Exception {
        MainActivity a = Drive.signIn("alice", "alice-pass-1");
        // The image tools page posts a single channel, the export one.
        RoboWebMessagePort p = port(open(a, "图片工具"), 1, 0);
        // 140 characters plus "-end.png" make 148; the expected title keeps the first 96 and the
        // last 12, giving 108 with the extension intact.
        String longName = "长".repeat(140) + "-end.png";
        // Slash, colon and backslash each become an underscore; the MIME type follows the
        // extension, and an upper-case ZIP still maps to application/zip.
        String[][] opened = {{"a/b:c\\d.jpg", "a_b_c_d.jpg", "image/jpeg"},
            {longName, longName.substring(0, 96) + longName.substring(136), "image/png"}, {"x.ZIP", "x.ZIP", "application/zip"}};
        int id = 0;
        for (String[] c : opened) {
            // 240 << 20 is 251,658,240 bytes, the largest size accepted.
            post(p, "id", ++id, "op", "save", "name", c[0], "size", 240 << 20);
            Intent save = picker(a).intent;
            assertEquals(c[1], save.getStringExtra(Intent.EXTRA_TITLE));
            assertEquals(c[2], save.getType());
            shadowOf(a).receiveResult(save, Activity.RESULT_CANCELED, null);
            assertEquals("cancel", reply(p, id).getString("status"));
        }
        // Refused: size 0, one byte over 240 MiB, an .exe extension and a name with no dot.
        Object[][] refused = {{"a.png", 0}, {"a.png", (240 << 20) + 1}, {"a.exe", 5}, {"png", 5}};
        for (Object[] c : refused)
            assertEquals("fail", ask(p, "id", ++id, "op", "save", "name", c[0], "size", c[1]).getString("status"));
        // The refused saves are answered fail without any picker being opened.
        assertNull(shadowOf(a).peekNextStartedActivityForResult());
    }

    @Test public void scoreAndTicketRules() throws Exception {
        // Scores that pass: snake 2860, merge 8 and bricks 1,000,000.
        assertTrue(GameRankQueue.validScore("snake", 2860) && GameRankQueue.validScore("merge", 8)
            && GameRankQueue.validScore("bricks", 1_000_000));
        // Scores that fail: snake 2861, bricks 25, merge 6, thunder 0, and chess, which is not a
        // listed game.
        assertFalse(GameRankQueue.validScore("snake", 2861) || GameRankQueue.validScore("bricks", 25)
            || GameRankQueue.validScore("merge", 6) || GameRankQueue.validScore("thunder", 0)
            || GameRankQueue.validScore("chess", 5));
        // A ticket has exactly one dot and uses letters, digits, hyphens and underscores; a space
        // fails, and so does a ticket of 401 characters.
        assertTrue(GameRankQueue.ticket("snake.Ab-_9"));
        assertFalse(GameRankQueue.ticket("nodot") || GameRankQueue.ticket("a.b.c") || GameRankQueue.ticket("a.b c")
            || GameRankQueue.ticket("a." + "b".repeat(399)));
        // The page's end message counts only as a whole number for the round it started.
        WebView w = open(Drive.signIn("alice", "alice-pass-1"), "小游戏");
        load(w, ORIGIN + "games.html?game=bricks");
        RoboWebMessagePort rank = port(w, 2, 1);
        post(rank, "id", 1, "op", "start", "game", "bricks", "eligible", true);
        // 12.5 is not a whole number, so this end is ignored.
        post(rank, "id", 1, "op", "end", "game", "bricks", "score", 12.5, "eligible", true);
        // Id 2 never started a round, so this end is ignored too.
        post(rank, "id", 2, "op", "end", "game", "bricks", "score", 20, "eligible", true);
        post(rank, "id", 1, "op", "end", "game", "bricks", "score", 30, "eligible", true);
        heard(rank, "新纪录！已更新站内榜：30 分。");
        // The page gets exactly two messages in all, the notice being one of them.
        assertEquals(2, rank.getReceivedMessages().size());
    }

    @Test public void cloudPlansAndQuotes() throws Exception {
        SubtitleCloudProtocol.Plan asr = plan("asr", "", "[[384000],[2]]");
        // 384,000 bytes at 32,000 bytes a second make 12.0 seconds, spread over the 2 batches.
        assertEquals("将把 12.0 秒音频分 2 批发送到云端识别。", asr.description());
        // metadata(1) describes batch 1 alone, with its count of 2.
        assertEquals("{\"tool\":\"asr\",\"counts\":[2]}", asr.metadata(1).toString());
        SubtitleCloudProtocol.Plan tr = plan("translation", "en", "[[2,3]]");
        // Counts [2, 3] match "你好" (2 characters) and "谢谢你" (3 characters).
        assertEquals("{\"target\":\"en\",\"texts\":[\"你好\",\"谢谢你\"]}", tr.text(0, new JSONArray("[\"你好\",\"谢谢你\"]")).toString());
        // Refused texts: lengths 2 and 2 against 2 and 3, too few texts, and a number in place of
        // a string.
        for (String bad : new String[] {"[\"你好\",\"谢谢\"]", "[\"你好\"]", "[\"你好\",3]"})
            assertThrows(Exception.class, () -> tr.text(0, new JSONArray(bad)));
        // Refused plans: odd or oversized byte counts, two counts in an asr batch, no batches, a
        // string or a fraction in place of a count, an unknown tool, an upper-case target, a
        // 4,000-character text and 61 batches.
        String[][] refused = {{"asr", "", "[[3]]"}, {"asr", "", "[[384002]]"}, {"asr", "", "[[2,2]]"}, {"asr", "", "[]"},
            {"asr", "", "[[\"2\"]]"}, {"asr", "", "[[2.5]]"}, {"ocr", "", "[[2]]"}, {"translation", "EN", "[[2]]"},
            {"translation", "en", "[[4000,1]]"}, {"asr", "", "[" + "[2],".repeat(60) + "[2]]"}};
        for (String[] c : refused) assertThrows(c[2], Exception.class, () -> plan(c[0], c[1], c[2]));
        // Expiry is the given time plus valid_seconds in milliseconds: 1000 + 60 × 1000 = 61000;
        // the estimate is null because the JSON has none.
        SubtitleCloudProtocol.Quote q = new SubtitleCloudProtocol.Quote(quote("q.A-_1", "\"7\"", 60), 1000);
        assertEquals("q.A-_1 7 null 61000", q.token + " " + q.cap + " " + q.estimate + " " + q.expires);
        // Refused quotes: a token with no dot, a cap given as a number, a cap with a leading zero,
        // zero seconds of validity, and units_per_coin replaced with a number.
        for (JSONObject bad : new JSONObject[] {quote("q", "\"7\"", 60), quote("q.1", "7", 60), quote("q.1", "\"07\"", 60),
            quote("q.1", "\"7\"", 0), quote("q.1", "\"7\"", 60).put("units_per_coin", 36000000000000L)})
            assertThrows(Exception.class, () -> new SubtitleCloudProtocol.Quote(bad, 0));
        // One quantum is 1/36,000,000,000,000 of a coin: with true it shows as the smallest
        // 12-decimal amount, with false as 0.
        assertEquals("0.000000000001 0", SubtitleCloudProtocol.coins(BigInteger.ONE, true) + " " + SubtitleCloudProtocol.coins(BigInteger.ONE, false));
    }

    static SubtitleCloudProtocol.Plan plan(String tool, String target, String counts) throws Exception {
        return new SubtitleCloudProtocol.Plan(tool, target, new JSONArray(counts));
    }

    static JSONObject quote(String token, String cap, int seconds) throws Exception {
        return new JSONObject("{\"quote_token\":\"" + token + "\",\"cap_quanta\":" + cap + ",\"valid_seconds\":" + seconds
            + ",\"basis\":\"site_fixed_v1\",\"units_per_coin\":\"36000000000000\"}");
    }
}
