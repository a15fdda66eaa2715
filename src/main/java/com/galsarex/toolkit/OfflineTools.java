/*
 * Hosts the offline tool pages in a WebView that serves only a fixed set of bundled assets from a
 * synthetic https origin. It bridges page messages to native file picking, chunked file export,
 * on-device speech recognition and game ranking. open() replaces the single static session and
 * loads the entry page. Each page start bumps pageVersion and drops the old ports, so late
 * callbacks from an earlier page are ignored. When the entry page finishes loading, message
 * channels are posted to it. The hosting activity must forward onActivityResult and call close()
 * to release the WebView.
 */
package com.galsarex.toolkit;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * UI-thread state, except the volatile fields and Export.out, which worker lambdas on the exporter
 * and speech threads also read or set.
 */
final class OfflineTools {
    /**
     * Callback through which a bridge hands over the raw string data of an accepted page message.
     */
    private interface Receiver {
        void receive(String data);
    }

    /**
     * Under the reserved .invalid top-level domain the name never resolves. Every request to it is
     * answered by shouldInterceptRequest from bundled assets or with a 403.
     */
    private static final String HOST = "toolkit-assets.bowen.invalid";
    private static final String ORIGIN = "https://" + HOST;
    /**
     * Request codes that onActivityResult claims; OPEN is the file chooser and SAVE is the export
     * destination picker.
     */
    private static final int OPEN = 28331;
    private static final int SAVE = 28332;
    /**
     * 240 << 20 is 251,658,240 bytes, the largest size a save request may declare.
     */
    private static final int MAX_SAVE = 240 << 20;
    /**
     * 65,536 bytes per export chunk. As base64 that is 87,384 characters, which fits under the
     * 88,000-character chunk cap.
     */
    private static final int PART = 64 << 10;
    /**
     * 608,000 bytes of PCM encode to exactly 810,668 base64 characters, the string limit used in
     * speechMessage.
     */
    private static final int MAX_PCM = 608000;
    /**
     * Relative paths under assets/offline that may be served. Any other path gets a 403 response.
     */
    private static final Set<String> PATHS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "image-tools.html", "image-tools.css", "image-tools.js",
            "pdf-tools.html", "pdf-tools.js", "document-scan.html", "document-scan.css", "document-scan.js", "scan-engine.js", "games.html", "arcade/native-ranking.js", "arcade/arcade.css", "arcade/play.js", "arcade/snake.js", "arcade/blocks.js", "arcade/bricks.js", "arcade/merge.js",
            "video-subtitles.html", "subtitle-tools.js", "subtitle-tools.css", "subtitle-native-asr.js", "subtitle-audio.js", "subtitle-render.js",
            "site-theme.css", "site-theme.js", "offline-shell.css", "offline-export.js",
            "vendor/pdf-lib-1.17.1.min.js", "vendor/subtitle-media/mediabunny.min.mjs",
            "vendor/photo/model-assets.json",
            "vendor/photo/selfie_segmentation.js",
            "vendor/photo/selfie_segmentation_solution_wasm_bin.js")));
    /**
     * The one live instance; open() and close() replace or clear it, and static entry points reach
     * the page through it.
     */
    private static OfflineTools session;

    private final MainActivity host;
    private final String entry;
    private final WebView view;
    private final GameRankQueue ranking;
    /**
     * Single thread, so chunk writes and stream closes run in submission order and a close queued
     * after a write never overtakes it.
     */
    private final ExecutorService exporter = Executors.newSingleThreadExecutor();
    /**
     * Single thread, so at most one recognition runs at a time; shutdownNow in close() interrupts
     * it.
     */
    private final ExecutorService speech = Executors.newSingleThreadExecutor();
    private GameRankQueue.Round round;
    private ValueCallback<Uri[]> input;
    private WebMessagePort exportPort, speechPort, rankPort;
    /**
     * pageVersion increases on every page start; callbacks capture it and drop their result if it
     * has changed. roundId is the last accepted start id.
     */
    private int pageVersion, roundId;
    /**
     * Id of the recognition in progress, or 0 when idle; checked from the speech thread, hence
     * volatile.
     */
    private volatile int activeSpeech;
    /**
     * The single save in progress, or null; a second save request is answered "busy".
     */
    private volatile Export export;
    private volatile boolean closed;

    private OfflineTools(MainActivity host, String entry) {
        this.host = host;
        this.entry = entry;
        view = new WebView(host);
        // Only the games page gets a ranking queue. rankPort, rankMessage and resume() all treat
        // null as "no ranking".
        ranking = entry.equals("games.html") ? new GameRankQueue(host) : null;
        WebSettings s = view.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(true);
        // setSafeBrowsingEnabled exists only from API 26.
        if (Build.VERSION.SDK_INT >= 26) s.setSafeBrowsingEnabled(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setSupportMultipleWindows(false);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        // Appends a client token to the user agent; the subtitles page gets an extra speech token.
        s.setUserAgentString(s.getUserAgentString() + " BowenOfflineTools/2"
                + (entry.equals("video-subtitles.html") ? " BowenToolkitNativeASR/1" : ""));
        CookieManager.getInstance().setAcceptThirdPartyCookies(view, false);
        view.setWebViewClient(new WebViewClient() {
            // Returning true cancels navigation, so only a main-frame load of the entry page's own
            // path is allowed to proceed.
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                return !r.isForMainFrame() || !entry.equals(path(r.getUrl()));
            }

            @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
                String p = path(r.getUrl());
                // Only GET requests for a listed path pass, and a main-frame request must be for
                // the entry page itself.
                if (!"GET".equals(r.getMethod()) || p == null || !PATHS.contains(p)
                        || (r.isForMainFrame() && !entry.equals(p))) return denied();
                try {
                    // Streams the asset with a type taken from its extension and a nosniff header.
                    // A listed but missing asset falls into the IOException branch and returns
                    // 403.
                    return new WebResourceResponse(contentType(p), "UTF-8", 200, "OK",
                            Collections.singletonMap("X-Content-Type-Options", "nosniff"),
                            host.getAssets().open("offline/" + p));
                } catch (java.io.IOException ignored) {
                    return denied();
                }
            }

            @Override public void onReceivedSslError(WebView v, SslErrorHandler handler, SslError error) {
                // Every TLS error cancels the load rather than proceeding.
                handler.cancel();
            }

            @Override public void onPageStarted(WebView v, String url, Bitmap icon) {
                // A new page start invalidates everything bound to the previous page.
                resetPage();
            }

            @Override public void onPageFinished(WebView v, String url) {
                // Bridges are created once per page load. The exportPort null check stops repeat
                // finish events from posting duplicate channels, and the URL comparison ignores
                // events for a page already replaced.
                if (!closed && entry.equals(pagePath(url)) && url.equals(view.getUrl()) && exportPort == null) {
                    exportPort = bridge("bowen-offline-export-v1", OfflineTools.this::exportMessage);
                    if (entry.equals("video-subtitles.html")) {
                        speechPort = bridge("bowen-subtitle-asr-v1", OfflineTools.this::speechMessage);
                        SubtitleCloudPatch.bind(host, view);
                    }
                    if (ranking != null) {
                        rankPort = bridge("bowen-arcade-rank-v1", OfflineTools.this::rankMessage);
                    }
                }
            }
        });
        view.setWebChromeClient(new WebChromeClient() {
            // Camera, microphone and other page permission requests are always refused.
            @Override public void onPermissionRequest(PermissionRequest request) { request.deny(); }

            @Override public boolean onShowFileChooser(WebView w, ValueCallback<Uri[]> callback,
                                                       FileChooserParams params) {
                // A chooser from a closed session or a foreign page is answered with null so the
                // page is not left waiting.
                if (closed || w != view || !entry.equals(pagePath(w.getUrl()))) {
                    callback.onReceiveValue(null);
                    return true;
                }
                // Any earlier unanswered chooser is completed with null before the new callback is
                // stored.
                resolveInput(null);
                input = callback;
                Intent open = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
                String[] accepted = params.getAcceptTypes();
                String text = accepted == null ? "" : Arrays.toString(accepted).toLowerCase(Locale.ROOT);
                if (text.contains("video")) open.setType("video/*");
                else if (text.contains("image") || text.contains(".jpg")) open.setType("image/*");
                else if (text.contains("pdf")) open.setType("application/pdf");
                else open.setType("*/*");
                try {
                    host.startActivityForResult(open, OPEN);
                } catch (RuntimeException ignored) {
                    resolveInput(null);
                    toast("无法打开系统文件选择器。");
                }
                return true;
            }
        });
    }

    /**
     * Maps a tool key to its entry page, closing any existing session first. It returns the new
     * WebView for the caller to attach.
     */
    static WebView open(MainActivity host, String tool) {
        String page;
        switch (tool) {
            case "scan": page = "document-scan.html"; break;
            case "subtitles": page = "video-subtitles.html"; break;
            case "image": page = "image-tools.html"; break;
            case "pdf": page = "pdf-tools.html"; break;
            case "games": page = "games.html"; break;
            default: throw new IllegalArgumentException("Unknown local tool");
        }
        close();
        session = new OfflineTools(host, page);
        session.view.loadUrl(ORIGIN + "/" + page);
        return session.view;
    }

    static void resume() {
        OfflineTools tools = session;
        if (tools == null || tools.closed || tools.ranking == null) return;
        int version = tools.pageVersion;
        // Flushes the pending ranking queue to the current page as notices with id 0.
        tools.ranking.resume((message, recorded) -> tools.rankNotice(version, 0, message, recorded));
    }

    static void resume(MainActivity host) {
        OfflineTools tools = session;
        if (tools != null && tools.host == host && tools.ranking != null) {
            resume();
            return;
        }
        // Without a matching games session, a signed-in user's queue is still resumed through a
        // fresh GameRankQueue with no listener.
        if (host.api != null && host.api.signedIn()) new GameRankQueue(host).resume(null);
    }

    static void close() {
        OfflineTools tools = session;
        session = null;
        if (tools == null) return;
        // closed is set first so in-flight callbacks and worker results bail out.
        tools.closed = true;
        tools.resolveInput(null);
        // resetPage queues closing the export stream before exporter.shutdown, which still runs
        // already queued tasks.
        tools.resetPage();
        tools.exporter.shutdown();
        // shutdownNow interrupts a running recognition instead of waiting for it.
        tools.speech.shutdownNow();
        tools.view.stopLoading();
        if (tools.view.getParent() instanceof ViewGroup) {
            ((ViewGroup) tools.view.getParent()).removeView(tools.view);
        }
        tools.view.destroy();
    }

    /**
     * Returns true for both request codes even when no matching session exists, so the result is
     * treated as handled.
     */
    static boolean onActivityResult(MainActivity host, int request, int result, Intent data) {
        if (request != OPEN && request != SAVE) return false;
        OfflineTools tools = session;
        if (tools != null && tools.host == host) {
            if (request == OPEN) tools.selected(result, data);
            else tools.saveSelected(result, data);
        }
        return true;
    }

    /**
     * Keeps port 0 for receiving and transfers port 1 to the page, targeted at ORIGIN. Messages
     * are dropped once the session closes, the page version changes or the view leaves the entry
     * page.
     */
    private WebMessagePort bridge(String type, Receiver receiver) {
        WebMessagePort[] ports = view.createWebMessageChannel();
        int version = pageVersion;
        ports[0].setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
            @Override public void onMessage(WebMessagePort port, WebMessage message) {
                if (closed || pageVersion != version || !entry.equals(pagePath(view.getUrl()))) return;
                receiver.receive(message.getData());
            }
        });
        view.postWebMessage(new WebMessage(type, new WebMessagePort[]{ports[1]}), Uri.parse(ORIGIN));
        return ports[0];
    }

    /**
     * Invalidates the current page: it bumps the version, stops speech tracking, closes ports,
     * clears ranking state and abandons any export.
     */
    private void resetPage() {
        SubtitleCloudPatch.close(view);
        ++pageVersion;
        activeSpeech = 0;
        closePort(exportPort);
        closePort(speechPort);
        closePort(rankPort);
        exportPort = null;
        speechPort = null;
        rankPort = null;
        round = null;
        roundId = 0;
        Export old = export;
        export = null;
        // Closing runs on the exporter so it follows any write already queued and stays off the UI
        // thread.
        if (old != null) exporter.execute(() -> closeOutput(old));
    }

    private static void closePort(WebMessagePort port) {
        if (port != null) {
            try { port.close(); } catch (IllegalStateException ignored) {}
        }
    }

    private static void closeOutput(Export value) {
        // out is nulled even when close throws, so a stream is never closed twice.
        if (value.out != null) try { value.out.close(); } catch (java.io.IOException ignored) {} finally {
            value.out = null;
        }
    }

    private static String path(Uri uri) {
        if (uri == null || !"https".equals(uri.getScheme()) || !HOST.equals(uri.getHost())
                || uri.getPort() != -1 || uri.getUserInfo() != null) return null;
        String p = uri.getEncodedPath();
        return p == null || !p.startsWith("/") ? null : p.substring(1);
    }

    private static String pagePath(String url) {
        return url == null ? null : path(Uri.parse(url));
    }

    /**
     * Empty 403 body used for every refused request.
     */
    private static WebResourceResponse denied() {
        return new WebResourceResponse("text/plain", "UTF-8", 403, "Blocked",
                Collections.<String, String>emptyMap(), new ByteArrayInputStream(new byte[0]));
    }

    /**
     * Every listed path ends in .js, .mjs, .css, .json or .html, so the fallback only applies to
     * .html.
     */
    private static String contentType(String p) {
        if (p.endsWith(".js") || p.endsWith(".mjs")) return "text/javascript";
        if (p.endsWith(".css")) return "text/css";
        if (p.endsWith(".json")) return "application/json";
        return "text/html";
    }

    private void toast(String value) {
        Toast.makeText(host, value, Toast.LENGTH_SHORT).show();
    }

    /**
     * The field is cleared before the callback runs, so each callback fires at most once and a
     * re-entrant call does nothing.
     */
    private void resolveInput(Uri[] value) {
        ValueCallback<Uri[]> callback = input;
        if (callback == null) return;
        input = null;
        callback.onReceiveValue(value);
    }

    /**
     * Takes at most 30 picked items and keeps only content URIs; an empty result is reported as
     * null.
     */
    private void selected(int result, Intent data) {
        if (result != Activity.RESULT_OK || data == null) {
            resolveInput(null);
            return;
        }
        ArrayList<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            int max = Math.min(clip.getItemCount(), 30);
            for (int i = 0; i < max; ++i) add(uris, clip.getItemAt(i).getUri());
        } else add(uris, data.getData());
        resolveInput(uris.isEmpty() ? null : uris.toArray(new Uri[0]));
    }

    private static void add(ArrayList<Uri> uris, Uri uri) {
        if (uri != null && "content".equals(uri.getScheme())) uris.add(uri);
    }

    /**
     * A null type makes exportMessage reject the save.
     */
    private static String outputType(String name) {
        int dot = name.lastIndexOf('.');
        String extension = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
        switch (extension) {
            case "srt": case "ass": return "text/plain";
            case "mp4": return "video/mp4";
            case "webm": return "video/webm";
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "webp": return "image/webp";
            case "pdf": return "application/pdf";
            case "zip": return "application/zip";
            default: return null;
        }
    }

    private void exportMessage(String raw) {
        // 90,000 characters fits a full 87,384-character chunk plus its JSON envelope.
        if (raw == null || raw.length() > 90000) return;
        JSONObject message;
        try { message = new JSONObject(raw); } catch (Exception ignored) { return; }
        int id = message.optInt("id", -1);
        if (id < 1) return;
        String op = message.optString("op");
        if ("save".equals(op)) {
            if (export != null) { postExport(id, "busy", -1); return; }
            int size = message.optInt("size", 0);
            // Backslashes, slashes, colons and control characters become underscores, so the name
            // cannot carry a path.
            String name = message.optString("name").replace('\\', '_').replaceAll("[/:\\p{Cntrl}]", "_").trim();
            // Long names keep their start and their end, so the extension survives. A
            // 150-character name becomes 96 + 12 = 108 characters.
            if (name.length() > 120) name = name.substring(0, 96) + name.substring(name.length() - 12);
            String type = outputType(name);
            if (size < 1 || size > MAX_SAVE || type == null) { postExport(id, "fail", -1); return; }
            // Registered before the picker opens, so saveSelected finds it when the result
            // arrives.
            export = new Export(id, size);
            try {
                host.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType(type)
                        .putExtra(Intent.EXTRA_TITLE, name), SAVE);
            } catch (RuntimeException ignored) { finish(export, "fail"); }
            return;
        }
        Export current = export;
        if (current == null || current.id != id) return;
        if ("error".equals(op)) finish(current, "fail");
        else if ("data".equals(op) && !current.writing && current.out != null
                && message.optInt("offset", -1) == current.offset) {
            String chunk = message.optString("chunk");
            // Larger than the base64 of one full part, so the chunk cannot be valid.
            if (chunk.length() > 88000) { finish(current, "fail"); return; }
            current.writing = true;
            exporter.execute(() -> {
                boolean success;
                int bytes = 0;
                try {
                    byte[] data = Base64.decode(chunk, Base64.NO_WRAP);
                    // Every chunk must be exactly PART bytes except the last, which is the
                    // remainder. A 150,000-byte file goes as 65,536, 65,536 and 18,928.
                    if (data.length != Math.min(PART, current.size - current.offset)) throw new java.io.IOException();
                    current.out.write(data);
                    bytes = data.length;
                    // The stream is closed on the worker as soon as the last byte is written.
                    if (current.offset + bytes == current.size) { current.out.close(); current.out = null; }
                    success = true;
                } catch (java.io.IOException | IllegalArgumentException ignored) { success = false; }
                final boolean ok = success;
                final int written = bytes;
                // Bookkeeping returns to the UI thread. The result is dropped if the session
                // closed or this export was replaced meanwhile.
                host.runOnUiThread(() -> {
                    if (closed || export != current) return;
                    current.writing = false;
                    if (!ok) finish(current, "fail");
                    else {
                        current.offset += written;
                        if (current.offset == current.size) finish(current, "done");
                        else postExport(current.id, "part", current.offset);
                    }
                });
            });
        }
    }

    private void saveSelected(int result, Intent data) {
        Export current = export;
        if (current == null) return;
        Uri uri = data == null ? null : data.getData();
        if (result != Activity.RESULT_OK || uri == null || !"content".equals(uri.getScheme())) {
            finish(current, "cancel");
            return;
        }
        exporter.execute(() -> {
            // "wt" opens for writing with truncation. A failure leaves out null, which is reported
            // as "fail".
            try { current.out = host.getContentResolver().openOutputStream(uri, "wt"); }
            catch (java.io.IOException | RuntimeException ignored) {}
            host.runOnUiThread(() -> {
                if (closed || export != current) return;
                if (current.out == null) finish(current, "fail");
                else postExport(current.id, "part", 0);
            });
        });
    }

    /**
     * Ignores exports that are no longer current, so each export reports exactly one final status.
     */
    private void finish(Export current, String status) {
        if (current == null || export != current) return;
        export = null;
        exporter.execute(() -> closeOutput(current));
        postExport(current.id, status, -1);
    }

    private void postExport(int id, String status, int offset) {
        JSONObject out = new JSONObject();
        try {
            out.put("id", id).put("status", status);
            // A negative offset means the status carries no offset.
            if (offset >= 0) out.put("offset", offset);
        } catch (Exception ignored) { return; }
        post(exportPort, out);
    }

    private void rankMessage(String raw) {
        // Any message on the ranking channel is capped at 500 characters.
        if (ranking == null || raw == null || raw.length() > 500) return;
        JSONObject message;
        try { message = new JSONObject(raw); } catch (Exception ignored) { return; }
        String op = message.optString("op"), game = message.optString("game");
        int id = message.optInt("id", -1), version = pageVersion;
        if (op.equals("resume")) {
            // Pending notices go out with id 0 and the version captured now.
            ranking.resume((text, recorded) -> rankNotice(version, 0, text, recorded));
            return;
        }
        if (id < 1 || !GameRankQueue.known(game)) return;
        if (op.equals("board")) {
            // A board request from a signed-out user gets an error text instead of rows.
            if (!host.api.signedIn()) {
                rankBoard(version, id, null, "登录后可查看站内榜。");
                return;
            }
            String account = host.api.username();
            host.api.get("/api/game-rank?game=" + game, (data, error) -> {
                // A reply that arrives after the signed-in account changed is discarded.
                if (!account.equals(host.api.username())) return;
                rankBoard(version, id, data == null ? null : data.optJSONArray("rows"), error);
            });
            return;
        }
        Uri page = Uri.parse(view.getUrl());
        // The expected game comes from the page URL's query. assist=play maps to "thunder";
        // otherwise the game parameter is used.
        String expected = "play".equals(page.getQueryParameter("assist")) ? "thunder" : page.getQueryParameter("game");
        if (!game.equals(expected)) return;
        if (op.equals("start")) {
            // Start ids must increase, so repeated or older starts are ignored.
            if (id <= roundId) return;
            roundId = id;
            round = ranking.start(game, message.optBoolean("eligible", true));
        } else if (op.equals("end")) {
            // An end must match the latest start's id and game.
            if (id != roundId || round == null || !game.equals(round.game)) return;
            Object scoreValue = message.opt("score");
            if (!(scoreValue instanceof Number)) return;
            double value = ((Number) scoreValue).doubleValue();
            // The score must be a finite whole number: 12.0 passes, while 12.5 and NaN fail.
            // Values beyond int range change when cast and are rejected too.
            if (!Double.isFinite(value) || value != (int) value) return;
            ranking.finish(round, (int) value, message.optBoolean("eligible", true),
                    (text, recorded) -> rankNotice(version, id, text, recorded));
        }
    }

    /**
     * Sends at most 20 rows; a missing rank defaults to its position + 1. A null source is sent as
     * an error.
     */
    private void rankBoard(int version, int id, JSONArray source, String failure) {
        if (closed || version != pageVersion) return;
        try {
            JSONArray rows = new JSONArray();
            if (source != null) {
                for (int i = 0; i < Math.min(20, source.length()); ++i) {
                    JSONObject row = source.optJSONObject(i);
                    if (row != null) rows.put(new JSONObject().put("rank", row.optInt("rank", i + 1))
                            .put("nickname", row.optString("nickname"))
                            .put("score", row.optInt("score")));
                }
            }
            JSONObject out = new JSONObject().put("id", id).put("type", "board");
            if (source == null) out.put("error", failure != null ? failure : "暂时无法加载榜单。");
            else out.put("rows", rows);
            post(rankPort, out);
        } catch (Exception ignored) {}
    }

    /**
     * Dropped when the session closed or the page changed since the request was made.
     */
    private void rankNotice(int version, int id, String text, boolean recorded) {
        if (closed || version != pageVersion) return;
        try {
            post(rankPort, new JSONObject().put("id", id).put("type", "notice")
                    .put("text", text).put("changed", recorded));
        } catch (Exception ignored) {}
    }

    private void speechMessage(String raw) {
        // The 820,000-character cap leaves room around the largest allowed pcm field.
        if (raw == null || raw.length() > 820000) return;
        JSONObject message;
        try { message = new JSONObject(raw); } catch (Exception ignored) { return; }
        int id = message.optInt("id", -1);
        if (id < 1) return;
        String op = message.optString("op");
        if (op.equals("cancel")) {
            // Cancelling only clears a matching id. The worker then sees the mismatch and its
            // result is never sent.
            if (activeSpeech == id) activeSpeech = 0;
            return;
        }
        if (op.equals("warm")) {
            // A warm request is answered at once with success and empty text.
            sendSpeech(id, true, "");
            return;
        }
        // Unknown ops and a second pcm while one is running fail immediately.
        if (!op.equals("pcm") || activeSpeech != 0) {
            sendSpeech(id, false, "");
            return;
        }
        String encoded = message.optString("pcm");
        if (encoded.isEmpty() || encoded.length() > 810668) {
            sendSpeech(id, false, "");
            return;
        }
        activeSpeech = id;
        int version = pageVersion;
        speech.execute(() -> {
            boolean success;
            String text = "";
            try {
                byte[] pcm = Base64.decode(encoded, Base64.NO_WRAP);
                // Checks again on the worker, since a cancel or close may have come while the task
                // was queued. The PCM must be 8,000 to 608,000 bytes long and even in length.
                if (!closed && activeSpeech == id && pcm.length >= 8000 && pcm.length <= MAX_PCM
                        && pcm.length % 2 == 0) {
                    text = LocalSpeech.recognize(host.getAssets(), pcm);
                    success = true;
                } else {
                    success = false;
                }
            } catch (Exception | LinkageError ignored) { success = false; }
            String recognized = text;
            final boolean ok = success;
            host.runOnUiThread(() -> {
                // The result is delivered only to the same page and the same still-active id.
                if (closed || version != pageVersion || activeSpeech != id) return;
                activeSpeech = 0;
                sendSpeech(id, ok, recognized);
            });
        });
    }

    /**
     * The reply always carries text plus empty times and tokens arrays.
     */
    private void sendSpeech(int id, boolean ok, String text) {
        try {
            post(speechPort, new JSONObject().put("id", id).put("ok", ok)
                    .put("result", new JSONObject().put("text", text)
                            .put("times", new JSONArray()).put("tokens", new JSONArray())));
        } catch (Exception ignored) {}
    }

    /**
     * A missing port is skipped, and a closed port's IllegalStateException is swallowed.
     */
    private static void post(WebMessagePort port, JSONObject value) {
        if (port != null) try { port.postMessage(new WebMessage(value.toString())); } catch (IllegalStateException ignored) {}
    }

    /**
     * State of one save. The offset advances on the UI thread only after a successful write, and
     * writing blocks a second chunk until then.
     */
    private static final class Export {
        final int id, size;
        int offset;
        java.io.OutputStream out;
        boolean writing;

        Export(int id, int size) {
            this.id = id;
            this.size = size;
        }
    }
}
