/*
 * Stand-in for the chat photo relay, POST https://photo-relay.example/api/direct-messages?photo_relay=2,
 * the way ChatPhotoV2 uses it: {"action", "args"} for capabilities, send {thread, attachment, data}
 * and get {thread, attachment}, for the two accounts of a chat thread (Chat's threads). It keeps the
 * JPEG bytes as sent, once per attachment: sending them again in the same thread answers
 * already_anchored, anything else under that attachment gets 409. A new photo also becomes the chat
 * message that shows it, from the sender, with the attachment as its id and "[照片]" as its body; get
 * serves a photo to both accounts of the thread holding that message. Errors carry the {"code"} the
 * client reads.
 */
package com.galsarex.stubs;

import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public final class PhotoRelay {
    /** Attachment (lower case) -> the photo's bytes. */
    public static final Map<String, byte[]> photos = new HashMap<>();
    /** Test switch: the next n answers to send are lost (503) after the photo is stored. */
    public static int lose;

    static void install() {
        Stubs.route("POST", "photo-relay.example", "/api/direct-messages", PhotoRelay::serve);
        Site.resets.add(() -> { photos.clear(); lose = 0; });
    }

    /** The chat thread with this id if the caller is one of its two accounts, else null. */
    static Chat.Thread thread(String id, String me) {
        Chat.Thread t = Chat.threads.get(id.toLowerCase(Locale.ROOT));
        return t == null || !t.a.equals(me) && !t.b.equals(me) ? null : t;
    }

    private static void serve(Req r) throws Exception {
        if (!"2".equals(r.query.get("photo_relay"))) return;
        Site.Account me = Site.user(r);
        if (me == null) { r.reply(401, new JSONObject().put("code", "login")); return; }
        JSONObject in = r.json(), args = in.optJSONObject("args"), ok = new JSONObject().put("status", "ok");
        String action = in.optString("action");
        if ("capabilities".equals(action)) { r.reply(200, ok.put("enabled", true).put("version", 2).put("protocol", "account-private-jpeg-v2")); return; }
        String thread = args.optString("thread"), attachment = args.optString("attachment");
        Chat.Thread t = thread(thread, me.handle);
        if (t == null) { r.reply(403, new JSONObject().put("code", "participant")); return; }
        byte[] stored = photos.get(attachment.toLowerCase(Locale.ROOT));
        boolean here = stored != null && t.messages.stream().anyMatch(m -> m.id.equalsIgnoreCase(attachment));
        if ("send".equals(action)) {
            byte[] jpeg = Base64.getUrlDecoder().decode(args.optString("data"));
            if (jpeg.length > 1 << 20) { r.reply(413, new JSONObject().put("code", "size")); return; }
            if (stored != null && (!here || !Arrays.equals(stored, jpeg))) { r.reply(409, new JSONObject().put("code", "conflict")); return; }
            if (stored == null) { photos.put(attachment.toLowerCase(Locale.ROOT), jpeg); Chat.system(me.handle, t.peer(me.handle), attachment, "[照片]"); }
            if (lose > 0) { lose--; r.reply(503, null); return; }
            r.reply(200, ok.put("attachment", attachment).put("relay_status", stored == null ? "stored" : "already_anchored"));
        } else if ("get".equals(action)) {
            if (!here) { r.reply(404, new JSONObject().put("code", "missing")); return; }
            r.reply(200, ok.put("attachment", attachment).put("thread", thread).put("protocol", "account-private-jpeg-v2")
                .put("mime", "image/jpeg").put("data", Base64.getUrlEncoder().withoutPadding().encodeToString(stored)));
        } else r.reply(400, new JSONObject().put("code", "action"));
    }
}
