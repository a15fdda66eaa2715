/*
 * Jobs F1-F7: the offline tools opened from MainActivity's tools tab. The WebView is Robolectric's
 * and runs no page script, so each test plays the page: it loads the page (the client's
 * onPageStarted/onPageFinished), fetches assets through shouldInterceptRequest, and talks on the
 * page's end of each channel OfflineTools creates (ShadowWebView records them in creation order:
 * export, then speech and cloud on the subtitles page, or rank on the games page).
 */
package com.galsarex.toolkit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galsarex.stubs.Site;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(ToolkitRunner.class)
public class ToolsJobsTest {
    /**
     * The only origin tool pages and assets are served from; the last asserts in f1 show other
     * schemes or hosts get 403.
     */
    static final String ORIGIN = "https://toolkit-assets.bowen.invalid/";

    /** Opens a tool from the tools tab and plays its page load; returns the tool's WebView. */
    static WebView open(MainActivity a, String name) {
        // Tab and tool are found by their visible labels, so a renamed label breaks these tests.
        Drive.click(a, "工具");
        Drive.click(a, name);
        // The tool's WebView is the first one found in the activity's view tree.
        WebView w = web(Drive.root(a));
        // Replays the load of the URL the view already has, so the page's channels are posted.
        load(w, w.getUrl());
        return w;
    }

    /**
     * Depth-first search in child order; returns the first WebView found, or null when there is
     * none.
     */
    static WebView web(View v) {
        if (v instanceof WebView) return (WebView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            WebView w = web(((ViewGroup) v).getChildAt(i));
            if (w != null) return w;
        }
        return null;
    }

    static void load(WebView w, String url) {
        // loadUrl runs only for a new URL, so reloading the current page just replays the client's
        // start and finish callbacks.
        if (!url.equals(w.getUrl())) w.loadUrl(url);
        WebViewClient c = shadowOf(w).getWebViewClient();
        c.onPageStarted(w, url, null);
        c.onPageFinished(w, url);
    }

    /** The page's end of the n-th channel posted by the last load, when it posted count channels. */
    static RoboWebMessagePort port(WebView w, int count, int n) {
        java.util.List<RoboWebMessagePort[]> all = shadowOf(w).getCreatedPorts();
        // Each created port is a pair whose index 1 is the page's end; the last count pairs belong
        // to the latest load. For example, port(w, 3, 1) on the subtitles page is speech, the
        // second of export, speech and cloud.
        return all.get(all.size() - count + n)[1];
    }

    static WebResourceResponse fetch(WebView w, String url) {
        // Builds a bare GET for a subresource with no headers and hands it straight to the app's
        // shouldInterceptRequest, so the response is the app's own answer and nothing reaches a
        // network.
        return shadowOf(w).getWebViewClient().shouldInterceptRequest(w, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }

    static int post(RoboWebMessagePort p, Object... kv) {
        // MainActivity.json takes alternating keys and values; the returned id is 0 when the
        // message has none, since optInt falls back to 0.
        JSONObject m = MainActivity.json(kv);
        p.postMessage(new WebMessage(m.toString()));
        return m.optInt("id");
    }

    /** Waits for the first message to the page that carries this id. */
    static JSONObject reply(RoboWebMessagePort p, int id) throws Exception {
        // Matches on the raw text prefix, so a reply must begin with its id key; the trailing
        // comma keeps id 1 from matching a reply to id 10.
        Drive.until(() -> p.getReceivedMessages().stream().anyMatch(s -> s.startsWith("{\"id\":" + id + ",")));
        for (String s : p.getReceivedMessages()) if (s.startsWith("{\"id\":" + id + ",")) return new JSONObject(s);
        return null;
    }

    /**
     * Posts a request and waits for the first message back that carries the same id.
     */
    static JSONObject ask(RoboWebMessagePort p, Object... kv) throws Exception { return reply(p, post(p, kv)); }

    /**
     * Searches the whole list's text, so the wanted text may sit anywhere in any message received
     * so far.
     */
    static void heard(RoboWebMessagePort p, String text) { Drive.until(() -> p.getReceivedMessages().toString().contains(text)); }

    static IntentForResult picker(MainActivity a) {
        Drive.until(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        // Takes the started intent off the shadow's queue, so the next call waits for the next
        // picker.
        return shadowOf(a).getNextStartedActivityForResult();
    }

    /** One second of a 440 Hz tone, 16 kHz s16le. */
    static byte[] tone() {
        // 16,000 samples of 2 bytes each; at 440 Hz a cycle spans about 36.4 samples, and the
        // amplitude 8000 fits in a signed 16-bit sample.
        byte[] pcm = new byte[32000];
        for (int i = 0; i < 16000; i++) {
            int s = (int) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000));
            // Low byte first and then the high byte (s >> 8), which is the little-endian order
            // s16le needs.
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    @Test public void f1EachToolOpensItsPageFromAssets() throws Exception {
        MainActivity a = Drive.signIn("alice", "alice-pass-1");
        // Each row pairs a tool's label on the tools tab with the page file it must open.
        String[][] tools = {{"文档扫描", "document-scan.html"}, {"视频字幕", "video-subtitles.html"},
            {"图片工具", "image-tools.html"}, {"PDF 工具", "pdf-tools.html"}, {"小游戏", "games.html"}};
        WebView w = null;
        for (String[] t : tools) {
            // Goes back to the tools tab before opening the next tool.
            if (w != null) a.onBackPressed();
            w = open(a, t[0]);
            assertEquals(ORIGIN + t[1], w.getUrl());
            WebResourceResponse page = fetch(w, w.getUrl());
            assertEquals(200, page.getStatusCode());
            assertEquals("text/html", page.getMimeType());
            assertEquals("nosniff", page.getResponseHeaders().get("X-Content-Type-Options"));
            // The served page must equal the asset under offline/ byte for byte.
            assertArrayEquals(a.getAssets().open("offline/" + t[1]).readAllBytes(), page.getData().readAllBytes());
        }
        // Reads OfflineTools' private PATHS set by reflection, so every listed asset is checked
        // for a 200 and a MIME type matching its extension (css, html, json, otherwise
        // JavaScript).
        java.lang.reflect.Field listed = OfflineTools.class.getDeclaredField("PATHS");
        listed.setAccessible(true);
        for (Object p : (java.util.Set<?>) listed.get(null)) {
            WebResourceResponse asset = fetch(w, ORIGIN + p);
            assertEquals(p + " is served", 200, asset.getStatusCode());
            assertTrue(p + " has its type", asset.getMimeType().startsWith(p.toString().endsWith("css") ? "text/css"
                : p.toString().endsWith("html") ? "text/html" : p.toString().endsWith("json") ? "application/json" : "text/javascript"));
        }
        // This wasm path under vendor/photo is refused with 403.
        assertEquals(403, fetch(w, ORIGIN + "vendor/photo/selfie_segmentation.wasm").getStatusCode());
        // The same host over http is refused, so the scheme counts as well as the host.
        assertEquals(403, fetch(w, "http://toolkit-assets.bowen.invalid/games.html").getStatusCode());
        // A request to another host's API goes through the same interception and is refused.
        assertEquals(403, fetch(w, "https://app.example/api/game-rank?game=snake").getStatusCode());
    }

    @Test public void f2FileInputGetsThePickedContentUris() throws Exception {
        MainActivity a = Drive.signIn("alice", "alice-pass-1");
        WebView w = open(a, "图片工具");
        Uri[][] got = new Uri[1][];
        ValueCallback<Uri[]> page = value -> got[0] = value;
        // onShowFileChooser must return true, which tells the WebView the app will call the page's
        // callback itself.
        assertTrue(shadowOf(w).getWebChromeClient().onShowFileChooser(w, page, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN_MULTIPLE; }
            public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        }));
        IntentForResult open = picker(a);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.intent.getAction());
        assertEquals("image/*", open.intent.getType());
        assertTrue(open.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // Three picked URIs with a file: URI in the middle.
        ClipData clip = ClipData.newRawUri("", Uri.parse("content://docs/1"));
        clip.addItem(new ClipData.Item(Uri.parse("file:///sdcard/2.jpg")));
        clip.addItem(new ClipData.Item(Uri.parse("content://docs/3")));
        Intent data = new Intent();
        data.setClipData(clip);
        shadowOf(a).receiveResult(open.intent, Activity.RESULT_OK, data);
        // Only the two content URIs reach the page, in their picked order; the file: URI is
        // dropped.
        assertArrayEquals(new Uri[] {Uri.parse("content://docs/1"), Uri.parse("content://docs/3")}, got[0]);
    }

    @Test public void f3ExportIsWrittenChunkByChunk() throws Exception {
        MainActivity a = Drive.signIn("alice", "alice-pass-1");
        WebView w = open(a, "PDF 工具");
        // The PDF tools page posts a single channel, the export one.
        RoboWebMessagePort p = port(w, 1, 0);
        // Seed 7 makes the bytes repeatable; 70,000 bytes splits into a 65,536-byte chunk and a
        // 4,464-byte one.
        byte[] file = new byte[70000];
        new java.util.Random(7).nextBytes(file);
        post(p, "id", 1, "op", "save", "name", "报告.pdf", "size", file.length);
        IntentForResult save = picker(a);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.intent.getAction());
        assertEquals("application/pdf", save.intent.getType());
        // A second save while the first is still waiting for its picker is answered busy at once.
        assertEquals("busy", ask(p, "id", 2, "op", "save", "name", "b.pdf", "size", 5).getString("status"));
        Uri target = Uri.parse("content://docs/out.pdf");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Writes to the target URI then land in out, where the test can read them.
        shadowOf(a.getContentResolver()).registerOutputStream(target, out);
        shadowOf(a).receiveResult(save.intent, Activity.RESULT_OK, new Intent().setData(target));
        Base64.Encoder b64 = Base64.getEncoder();
        // The app asks for each chunk with a part message naming its offset (0, then 65,536), and
        // the test sends that slice only once it has been asked for it.
        for (int offset = 0; offset < file.length; offset += 65536) {
            int at = offset;
            Drive.until(() -> p.getReceivedMessages().toString().contains("\"offset\":" + at));
            byte[] chunk = java.util.Arrays.copyOfRange(file, offset, Math.min(file.length, offset + 65536));
            post(p, "id", 1, "op", "data", "offset", offset, "chunk", b64.encodeToString(chunk));
        }
        heard(p, "{\"id\":1,\"status\":\"done\"}");
        assertArrayEquals(file, out.toByteArray());
        // Cancelling the picker answers the pending save with cancel.
        post(p, "id", 3, "op", "save", "name", "c.pdf", "size", 9);
        shadowOf(a).receiveResult(picker(a).intent, Activity.RESULT_CANCELED, null);
        assertEquals("cancel", reply(p, 3).getString("status"));
        post(p, "id", 4, "op", "save", "name", "d.pdf", "size", 9);
        shadowOf(a).receiveResult(picker(a).intent, Activity.RESULT_OK, new Intent().setData(target));
        heard(p, "{\"id\":4,\"status\":\"part\",\"offset\":0}");
        // The save declared 9 bytes but this chunk carries 8, and the export answers fail.
        post(p, "id", 4, "op", "data", "offset", 0, "chunk", b64.encodeToString(new byte[8]));
        heard(p, "{\"id\":4,\"status\":\"fail\"}");
    }

    @Test public void f4SpeechOnTheSubtitlesPage() throws Exception {
        MainActivity a = Drive.signIn("alice", "alice-pass-1");
        // The subtitles page posts export, speech and cloud; index 1 is speech.
        RoboWebMessagePort speech = port(open(a, "视频字幕"), 3, 1);
        byte[] pcm = tone();
        JSONObject r = ask(speech, "id", 1, "op", "pcm", "pcm", Base64.getEncoder().encodeToString(pcm));
        assertTrue(r.getBoolean("ok"));
        String text = r.getJSONObject("result").getString("text");
        assertFalse(text.isEmpty());
        // The channel's text must equal LocalSpeech.recognize run directly on the same bytes.
        assertEquals(LocalSpeech.recognize(a.getAssets(), pcm), text);
        // 4,000 zero bytes are 2,000 samples, an eighth of a second of silence, and the request is
        // answered with ok false.
        r = ask(speech, "id", 2, "op", "pcm", "pcm", Base64.getEncoder().encodeToString(new byte[4000]));
        assertFalse(r.getBoolean("ok"));
    }

    @Test public void f5GameRankingBoardNoticesAndQueuedScore() throws Exception {
        MainActivity a = Drive.signIn("alice", "alice-pass-1");
        WebView w = open(a, "小游戏");
        // Loading with the game in the query posts the games page's two channels again, export
        // then rank; index 1 is rank.
        load(w, ORIGIN + "games.html?game=snake");
        RoboWebMessagePort rank = port(w, 2, 1);
        post(rank, "id", 1, "op", "start", "game", "snake", "eligible", true);
        post(rank, "id", 1, "op", "end", "game", "snake", "score", 120, "eligible", true);
        // A round runs from a start to an end with the same id; 120 is the first eligible score,
        // so it is a new record.
        heard(rank, "{\"id\":1,\"type\":\"notice\",\"text\":\"新纪录！已更新站内榜：120 分。\",\"changed\":true}");
        post(rank, "id", 2, "op", "start", "game", "snake", "eligible", true);
        post(rank, "id", 2, "op", "end", "game", "snake", "score", 100, "eligible", true);
        // 100 is lower than 120, so the site's best stays at 120.
        heard(rank, "站内最高仍是 120 分。");
        post(rank, "id", 3, "op", "start", "game", "snake", "eligible", false);
        post(rank, "id", 3, "op", "end", "game", "snake", "score", 100, "eligible", false);
        // An ineligible round only counts as a local record.
        heard(rank, "本局只计本机纪录。");
        JSONArray rows = ask(rank, "id", 4, "op", "board", "game", "snake").getJSONArray("rows");
        // The board holds a single row: alice's best eligible score of 120.
        assertEquals(1, rows.length());
        assertEquals(120, rows.getJSONObject(0).getInt("score"));
        assertEquals(Site.accounts.get("alice").nickname, rows.getJSONObject(0).getString("nickname"));
        // A score left queued by an earlier run (its submit never got an answer) goes out on resume.
        String ticket = a.api.post("/api/game-rank", MainActivity.json("action", "start", "game", "snake")).getString("ticket");
        // The queue is one JSON file per user in the no-backup directory.
        File queue = new File(a.getNoBackupFilesDir(), "bowen-game-rank-access/alice.json");
        queue.getParentFile().mkdirs();
        // A single queued entry with the snake game, the ticket, score 300 and the current time.
        Files.writeString(queue.toPath(), new JSONArray().put(MainActivity.json("g", "snake", "t", ticket, "s", 300,
            "at", System.currentTimeMillis())).toString());
        // Pausing and resuming the activity sends the queued score; its notice carries id 0, since
        // no page request asked for it.
        Drive.last.pause().resume();
        heard(rank, "{\"id\":0,\"type\":\"notice\",\"text\":\"新纪录！已更新站内榜：300 分。\",\"changed\":true}");
        // The queue file goes away once the score has been accepted.
        Drive.until(() -> !queue.exists());
    }

    @Test public void f6PaidCloudSubtitles() throws Exception {
        MainActivity a = Drive.signIn("alice", "alice-pass-1");
        // On the subtitles page the third channel, index 2, is the cloud one.
        RoboWebMessagePort cloud = port(open(a, "视频字幕"), 3, 2);
        Drive.last.windowFocusChanged(true);
        JSONObject caps = ask(cloud, "id", 1, "op", "capabilities").getJSONObject("data");
        assertTrue(caps.getBoolean("asr") && caps.getBoolean("translation"));
        String pcm = Base64.getEncoder().encodeToString(tone());
        // alice starts with no coins, so the quote for one batch of 1.0 second can be approved,
        // but running it is refused.
        String grant = approve(cloud, 2, "将把 1.0 秒音频分 1 批发送到云端识别。");
        assertEquals("潼币余额不足。没有继续发送后续批次。",
            ask(cloud, "id", 3, "op", "run", "tool", "asr", "grant", grant, "index", 0, "pcm", pcm).getString("error"));
        // The refused run leaves a receipt in the not_launched state, which receipt_seen
        // acknowledges.
        JSONObject lost = ask(cloud, "id", 4, "op", "recover").getJSONObject("data");
        assertEquals("not_launched", lost.getString("state"));
        assertTrue(ask(cloud, "id", 5, "op", "receipt_seen", "receipt_id", lost.getString("receipt_id")).getBoolean("ok"));
        // 36,000,000,000,000 quanta is one coin, at the rate the quotes state in units_per_coin.
        Site.accounts.get("alice").balanceQuanta = new BigInteger("36000000000000");
        // The estimate 0.000333333333 coins is 12,000,000,000 quanta divided by
        // 36,000,000,000,000, that is 1/3000 of a coin.
        grant = approve(cloud, 6, "预计约 0.000333333333 潼币");
        JSONObject run = ask(cloud, "id", 7, "op", "run", "tool", "asr", "grant", grant, "index", 0, "pcm", pcm).getJSONObject("data");
        // One cue from 0 to 1000, the length of the one-second tone.
        assertEquals("0 1000", run.getJSONArray("cues").getJSONObject(0).getInt("start") + " "
            + run.getJSONArray("cues").getJSONObject(0).getInt("end"));
        assertEquals("12000000000", run.getString("charged_units"));
        // 36,000,000,000,000 minus the 12,000,000,000 charged leaves 35,988,000,000,000 quanta.
        assertEquals("35988000000000", Site.accounts.get("alice").balanceQuanta.toString());
        JSONObject paid = ask(cloud, "id", 8, "op", "recover").getJSONObject("data");
        // After a paid run, recover reports it as paid with the run's receipt until receipt_seen,
        // after which the state is none.
        assertEquals("paid " + run.getString("receipt_id"), paid.getString("state") + " " + paid.getString("receipt_id"));
        assertTrue(ask(cloud, "id", 9, "op", "receipt_seen", "receipt_id", run.getString("receipt_id")).getBoolean("ok"));
        assertEquals("none", ask(cloud, "id", 10, "op", "recover").getJSONObject("data").getString("state"));
    }

    /** Quotes one second of audio, checks the native dialog and agrees; returns the grant. */
    static String approve(RoboWebMessagePort cloud, int id, String shown) throws Exception {
        // Counts hold one batch of 32,000 bytes, which is one second of 16 kHz 16-bit audio.
        post(cloud, "id", id, "op", "quote", "tool", "asr", "counts", new JSONArray().put(new JSONArray().put(32000)));
        Drive.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains(shown));
        // Agreeing in the native dialog is what makes the reply carry a grant.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return reply(cloud, id).getJSONObject("data").getString("grant");
    }

    @Test public void f7LeavingAToolClosesItsSession() throws Exception {
        MainActivity a = Drive.signIn("alice", "alice-pass-1");
        WebView w = open(a, "小游戏");
        RoboWebMessagePort export = port(w, 2, 0);
        // The ‹ button leaves the tool for the tools tab.
        Drive.click(a, "‹");
        assertTrue(shadowOf(w).wasDestroyCalled());
        assertNull(w.getParent());
        // The app's end of the first created channel, the export one, is closed.
        assertTrue(shadowOf(w).getCreatedPorts().get(0)[0].isClosed());
        assertTrue(Drive.shows(a, "小游戏"));
        // A save posted on the closed channel must start no picker and get no reply within 200 ms.
        post(export, "id", 1, "op", "save", "name", "a.png", "size", 5);
        Drive.settle(200);
        assertNull(shadowOf(a).peekNextStartedActivityForResult());
        assertTrue(export.getReceivedMessages().isEmpty());
    }
}
