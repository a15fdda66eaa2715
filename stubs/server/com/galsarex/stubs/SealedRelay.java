/*
 * Stand-in for the end-to-end encrypted photo relay, POST
 * https://toolkit.example/api/direct-messages?photo_relay=1, the way ChatPhotoRelay uses it, for the
 * two accounts of a chat thread (Chat's threads). key_register keeps an account's device key
 * {key_id, spki} and answers the account's stable relay id (owner_id); key_lookup gives the sender
 * its own id and the peer's id and latest key; send keeps the envelope for that key once per
 * attachment (the same fields again answer already_anchored, others get 409) and writes the chat
 * message that shows the photo (id = attachment, body "[照片]"); list and get hand the recipient its
 * envelopes for one key as they were sent; ack deletes one when the SHA-256 of its token equals the
 * ack_sha256 sent with it. It stores and hands back bytes; it never decrypts.
 */
package com.galsarex.stubs;

import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SealedRelay {
    /** Handle -> its relay id, a lowercase UUID. */
    public static final Map<String, String> owners = new HashMap<>();
    /** Handle -> {key_id, spki} of its latest registered device. */
    public static final Map<String, String[]> keys = new HashMap<>();
    /** Attachment -> the fields of its send plus "sender" and "recipient" handles, until acknowledged. */
    public static final Map<String, Map<String, String>> envelopes = new LinkedHashMap<>();
    /** Test switch: the next n answers to send are lost (503) after the envelope is stored. */
    public static int lose;

    static void install() {
        Stubs.route("POST", "toolkit.example", "/api/direct-messages", SealedRelay::serve);
        Site.resets.add(() -> { owners.clear(); keys.clear(); envelopes.clear(); lose = 0; });
    }

    private static String owner(String handle) { return owners.computeIfAbsent(handle, k -> Site.uuid()); }

    private static void serve(Req r) throws Exception {
        if (!"1".equals(r.query.get("photo_relay"))) return;
        Site.Account me = Site.user(r);
        if (me == null) { r.reply(401, null); return; }
        JSONObject in = r.json(), args = in.optJSONObject("args"), ok = new JSONObject().put("status", "ok");
        String action = in.optString("action"), thread = args.optString("thread");
        if ("capabilities".equals(action)) {
            r.reply(200, ok.put("enabled", true).put("version", 1).put("protocol", "p256-hkdf-sha256-aes256gcm-v1"));
        } else if ("key_register".equals(action)) {
            keys.put(me.handle, new String[] {args.getString("key_id"), args.getString("spki")});
            r.reply(200, ok.put("key_id", args.getString("key_id")).put("owner_id", owner(me.handle)));
        } else if ("key_lookup".equals(action) || "send".equals(action)) {
            Chat.Thread t = PhotoRelay.thread(thread, me.handle);
            String peer = t == null ? null : t.peer(me.handle);
            String[] key = peer == null ? null : keys.get(peer);
            if (key == null) { r.reply(peer == null ? 403 : 404, null); return; }
            if ("key_lookup".equals(action)) {
                r.reply(200, ok.put("sender_id", owner(me.handle)).put("recipient_id", owner(peer))
                    .put("recipient_key_id", key[0]).put("recipient_spki", key[1]));
                return;
            }
            Map<String, String> sent = new HashMap<>();
            for (String name : args.keySet()) sent.put(name, args.getString(name));
            sent.put("sender", me.handle); sent.put("recipient", peer);
            String attachment = sent.get("attachment");
            Map<String, String> known = envelopes.get(attachment);
            if (known == null && !key[0].equals(sent.get("recipient_key_id")) || known != null && !known.equals(sent)) { r.reply(409, null); return; }
            if (known == null) { envelopes.put(attachment, sent); Chat.system(me.handle, peer, attachment, "[照片]"); }
            if (lose > 0) { lose--; r.reply(503, null); return; }
            r.reply(200, ok.put("attachment", attachment).put("relay_status", known == null ? "queued" : "already_anchored"));
        } else if ("list".equals(action)) {
            JSONArray items = new JSONArray();
            for (Map<String, String> e : envelopes.values())
                if (mine(e, me.handle, thread, args.optString("key_id"))) items.put(new JSONObject().put("attachment", e.get("attachment")));
            r.reply(200, ok.put("items", items));
        } else if ("get".equals(action) || "ack".equals(action)) {
            String attachment = args.optString("attachment");
            Map<String, String> e = envelopes.get(attachment);
            if (e == null || !mine(e, me.handle, thread, args.optString("key_id"))) { r.reply(404, null); return; }
            if ("get".equals(action)) {
                r.reply(200, ok.put("recipient_id", owner(me.handle)).put("protocol", "p256-hkdf-sha256-aes256gcm-v1")
                    .put("thread", thread).put("attachment", attachment).put("recipient_key_id", e.get("recipient_key_id"))
                    .put("sender_id", owner(e.get("sender"))).put("ephemeral_spki", e.get("ephemeral_spki"))
                    .put("iv", e.get("iv")).put("ciphertext", e.get("ciphertext")));
                return;
            }
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(Base64.getUrlDecoder().decode(args.optString("ack_token")));
            if (!Base64.getUrlEncoder().withoutPadding().encodeToString(hash).equals(e.get("ack_sha256"))) { r.reply(403, null); return; }
            envelopes.remove(attachment);
            r.reply(200, ok.put("attachment", attachment));
        } else r.reply(400, null);
    }

    /** Whether an envelope waits in this thread for this account's device key. */
    private static boolean mine(Map<String, String> e, String me, String thread, String keyId) {
        return e.get("recipient").equals(me) && e.get("thread").equals(thread) && e.get("recipient_key_id").equals(keyId);
    }
}
