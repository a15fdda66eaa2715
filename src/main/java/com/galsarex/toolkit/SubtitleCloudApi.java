/*
 * Sends subtitle cloud requests for a signed-in account: a capability lookup, a price quote, an
 * audio run and a status poll. The public methods check token formats with SubtitleCloudProtocol
 * and hand off to preciseSubtitle. That method builds a POST to one fixed HTTPS host with the
 * session cookie and request headers, writes a size-checked body and reads a size-capped JSON
 * reply. The caller passes the account and session generation it started with, and requireAccount
 * rechecks them before and after each network step, so a sign-out or session change mid-request
 * ends in a 401 Failure instead of returned data. Run and status also need a quote token that
 * quoteToken accepts.
 */
package com.galsarex.toolkit;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class SubtitleCloudApi {
    private static final String SITE = "https://toolkit-cloud.example";
    private static final String COOKIE = "__Host-toolkit-cloud";

    private SubtitleCloudApi() {
    }

    /**
     * Goes through api.get rather than preciseSubtitle, so none of the cookie, header or size
     * limits below apply; the account is checked on both sides of the call.
     */
    static JSONObject capabilities(Api api, String productId, String account, long generation)
            throws Exception {
        requireAccount(api, account, generation);
        JSONObject value = api.get(
                SubtitleCloudProtocol.path(productId) + "?billing=precise&price=site_fixed_v1");
        requireAccount(api, account, generation);
        return value;
    }

    static JSONObject quote(
            Api api,
            String productId,
            JSONObject values,
            String operationId,
            String account,
            long generation
    ) throws Exception {
        // A malformed operation id is refused before any network work, with the same 503 message
        // as an unavailable service.
        if (!SubtitleCloudProtocol.uuid(operationId)) {
            throw new Api.Failure(503, "云端字幕暂未开放。");
        }
        // The quote values become the UTF-8 JSON body; the quote token is null because the quote
        // operation never sends that header.
        return preciseSubtitle(
                api,
                productId,
                values.toString().getBytes(StandardCharsets.UTF_8),
                null,
                operationId,
                "quote",
                account,
                generation
        );
    }

    static JSONObject run(
            Api api,
            String productId,
            byte[] audio,
            String quote,
            String operationId,
            String account,
            long generation
    ) throws Exception {
        // Both the quote token and the operation id must be well formed before audio is uploaded.
        if (!SubtitleCloudProtocol.quoteToken(quote) || !SubtitleCloudProtocol.uuid(operationId)) {
            throw new Api.Failure(503, "云端字幕暂未开放。");
        }
        return preciseSubtitle(api, productId, audio, quote, operationId, "run",
                account, generation);
    }

    static JSONObject status(
            Api api,
            String productId,
            String quote,
            String operationId,
            String account,
            long generation
    ) throws Exception {
        if (!SubtitleCloudProtocol.quoteToken(quote) || !SubtitleCloudProtocol.uuid(operationId)) {
            throw new Api.Failure(503, "云端字幕暂未开放。");
        }
        // Sends a literal two-byte "{}" because preciseSubtitle rejects empty bodies.
        return preciseSubtitle(api, productId, new byte[]{'{', '}'}, quote, operationId,
                "status", account, generation);
    }

    // Fails when the signed-in account or cloud session changed since the request began.
    private static void requireAccount(Api api, String account, long generation)
            throws Exception {
        // The session counter is compared first, then sign-in state, then the username; account
        // must be non-null here.
        if (api.accountGeneration() != generation
                || !api.signedIn() || !account.equals(api.username())) {
            throw new Api.Failure(401, "账号已变更。");
        }
    }

    private static JSONObject preciseSubtitle(
            Api api,
            String productId,
            byte[] body,
            String quote,
            String operationId,
            String operation,
            String account,
            long generation
    ) throws Exception {
        // The cookie is looked up for the same account and generation that later checks compare
        // against.
        String cookie = api.subtitleCloudCookie(account, generation);
        // Only a run of the asr product is treated as raw audio; every other call sends JSON.
        boolean audio = "run".equals(operation) && "asr".equals(productId);
        // Audio may be up to 384,000 bytes and JSON up to 30,000; a 1,001-byte audio body fails
        // the even-length check and a 30,001-byte JSON body fails the size check, both with 413.
        int maxBody = audio ? 384_000 : 30_000;
        // Raw audio uploads must have an even byte count.
        if (body == null || body.length < 1 || body.length > maxBody
                || (audio && body.length % 2 != 0)) {
            throw new Api.Failure(413, "本批字幕超出处理范围。");
        }
        // Only the path comes from productId; the host, scheme and query are fixed here.
        URI endpoint = URI.create(SITE
                + SubtitleCloudProtocol.path(productId)
                + "?billing=precise&price=site_fixed_v1&op=" + operation);
        // Rejects any URI whose scheme is not https, whose host differs from SITE's, or that
        // carries user info, an explicit port or a fragment, so a path that changed the authority
        // ends in a 400 before connecting.
        if (!"https".equals(endpoint.getScheme())
                || !SITE.equals("https://" + endpoint.getHost())
                || endpoint.getUserInfo() != null
                || endpoint.getPort() != -1
                || endpoint.getFragment() != null) {
            throw new Api.Failure(400, "云端字幕地址无效。");
        }
        HttpsURLConnection http =
                (HttpsURLConnection) endpoint.toURL().openConnection();
        try {
            // Redirects are not followed; a 3xx status is turned into a 503 below.
            http.setInstanceFollowRedirects(false);
            http.setConnectTimeout(9000);
            // Run waits up to 65 s for a reply, while quote and status give up after 16 s.
            http.setReadTimeout("run".equals(operation) ? 65000 : 16000);
            http.setUseCaches(false);
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            http.setRequestProperty("Cookie", COOKIE + "=" + cookie);
            http.setRequestProperty("Origin", SITE);
            http.setRequestProperty("X-Toolkit-Billing", "precise");
            http.setRequestProperty("Content-Type",
                    audio ? "application/octet-stream" : "application/json");
            http.setRequestProperty("X-Toolkit-Request", operationId);
            // Quote calls carry no quote token, so the header is set only for run and status.
            if (!"quote".equals(operation)) {
                http.setRequestProperty("X-Toolkit-Quote", quote);
            }
            // The body length is known in advance, so it is streamed with a fixed Content-Length
            // instead of being buffered.
            http.setFixedLengthStreamingMode(body.length);
            // Last check before any bytes leave, so a session change after the cookie lookup stops
            // the upload.
            requireAccount(api, account, generation);
            try (OutputStream output = http.getOutputStream()) {
                output.write(body);
            }
            // This call completes the request and reads the status line.
            int status = http.getResponseCode();
            if (status >= 300 && status < 400) {
                throw new Api.Failure(503, "未跟随云端字幕跳转。");
            }
            // Any other non-2xx status becomes a Failure that carries the server's own code.
            if (status < 200 || status >= 300) {
                throw new Api.Failure(status, "云端字幕未确认。");
            }
            requireAccount(api, account, generation);
            // A declared length over 512,000 fails at once; an unknown length (-1) passes and is
            // capped while reading.
            if (http.getContentLength() > 512_000) {
                throw new Api.Failure(503, "云端字幕结果过大。");
            }
            try (InputStream input = http.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // The cap counts bytes already buffered plus the new chunk: 510,000 buffered
                    // plus a 4,096-byte read is 514,096, which fails before it is written.
                    if (output.size() + count > 512_000) {
                        throw new Api.Failure(503, "云端字幕结果过大。");
                    }
                    output.write(buffer, 0, count);
                }
                // Rechecked once the whole reply is in memory; a reply that is not a JSON object
                // makes the constructor throw.
                requireAccount(api, account, generation);
                return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally {
            // Runs on every path, including the Failures thrown inside the try.
            http.disconnect();
        }
    }
}
