/*
 * Posts one action and its arguments as JSON to the fixed relay endpoint. It returns the parsed
 * reply only while the session that started the request is still signed in. The session is checked
 * before the cookie is read, just before the body is written and after the reply is read, so a
 * sign-out mid-request ends in a failure rather than a result. Any reply that is not a confirmed
 * ok surfaces as RelayFailure.
 */
package com.galsarex.toolkit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

final class ChatPhotoRelayApi {
    private static final String SITE="https://toolkit.example";
    private static final String PATH="/api/direct-messages?photo_relay=1";
    /**
     * Byte cap for both the request body and the response, checked before sending and while
     * reading.
     */
    private static final int MAX=1_100_000;
    private static final boolean RELEASE_ENABLED=true;
    private static final HashSet<String> ACTIONS=new HashSet<>(Arrays.asList(
            "capabilities", "key_register", "key_lookup", "send",
            "list", "get", "ack"));

    /**
     * status holds the HTTP status for non-2xx replies, and otherwise a local code: 400 bad action
     * or args, 401 stale session, 413 body too large, 502 oversized or malformed reply.
     */
    static final class RelayFailure extends IOException {
        private static final long serialVersionUID=1L;
        final int status;
        RelayFailure(int status) {
            super("Photo relay request not confirmed");
            this.status=status;
        }
    }

    private ChatPhotoRelayApi() {}

    static JSONObject request(Api api, String username, long generation, String action,
                              JSONObject args) throws Exception {
        // Unknown actions, and args that carry their own action or version key, are refused with
        // 400 before any network use.
        if (!ACTIONS.contains(action) || args == null
                || args.has("action") || args.has("version"))
            throw new RelayFailure(400);
        check(api, username, generation);
        String cookie=api.subtitleCloudCookie(username, generation);
        byte[] body=new JSONObject().put("action", action).put("args", args)
                .toString().getBytes(StandardCharsets.UTF_8);
        if (body.length > MAX) throw new RelayFailure(413);
        HttpsURLConnection c=(HttpsURLConnection)URI.create(SITE+PATH).toURL().openConnection();
        try {
            // Redirects are not followed, so a 3xx reply fails the status check below and the
            // cookie goes only to this endpoint.
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(9000); c.setReadTimeout(17000); c.setUseCaches(false);
            c.setRequestMethod("POST"); c.setDoOutput(true);
            c.setRequestProperty("Cookie", "__Host-app-cloud="+cookie);
            c.setRequestProperty("Origin", SITE);
            c.setRequestProperty("Content-Type", "application/json");
            c.setFixedLengthStreamingMode(body.length);
            check(api, username, generation);
            try (OutputStream out=c.getOutputStream()) { out.write(body); }
            int status=c.getResponseCode();
            if (status < 200 || status >= 300) throw new RelayFailure(status);
            // A length of -1, meaning unknown, passes here; the read loop below enforces the same
            // cap.
            if (c.getContentLength() > MAX) throw new RelayFailure(502);
            JSONObject response;
            try (InputStream in=c.getInputStream();
                 ByteArrayOutputStream text=new ByteArrayOutputStream()) {
                byte[] buffer=new byte[8192];
                for(int r; (r=in.read(buffer)) != -1;) {
                    // Rejects the reply once the total would pass the cap, for example 1,095,000
                    // bytes already read plus another 8,192.
                    if (r < 1 || text.size()+r > MAX) throw new RelayFailure(502);
                    text.write(buffer, 0, r);
                }
                check(api, username, generation);
                try { response=new JSONObject(new String(text.toByteArray(), StandardCharsets.UTF_8)); }
                catch (JSONException e) { throw new RelayFailure(502); }
            }
            if (!"ok".equals(response.optString("status"))) throw new RelayFailure(502);
            // The capabilities reply must state version 1 and the same envelope protocol as
            // ChatPhotoRelayWire, so both ends stop when the formats disagree.
            if ("capabilities".equals(action)
                    && (response.optInt("version", -1) != 1
                    || !ChatPhotoRelayWire.ENVELOPE_VERSION.equals(
                    response.optString("protocol")))) throw new RelayFailure(502);
            return response;
        } finally { c.disconnect(); }
    }

    private static void check(Api api, String username, long generation)
            throws RelayFailure {
        if (api == null || username == null || username.isEmpty()
                || !username.equals(api.username())
                || api.accountGeneration() != generation)
            throw new RelayFailure(401);
    }

    static boolean buildAllowsRelay() { return RELEASE_ENABLED; }
}
