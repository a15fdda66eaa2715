/*
 * Runs encrypted photo exchange for one signed-in user in one conversation. Sending exports a
 * local photo, encrypts it for the peer's registered key, links it locally, stores the request as
 * this account's single pending record and only then posts it. Retry reposts that record, and only
 * the relay's matching confirmation removes it. Receiving registers this device's key once, then
 * fetches, decrypts, stores and acknowledges the first queued envelope. Blocking work runs on one
 * executor shared by every instance, and each step rechecks the activity, account, captured
 * session value and lifecycle guard, dropping the outcome silently when any has changed.
 */
package com.galsarex.toolkit;

import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class ChatPhotoRelay {
    /**
     * Delivered on the UI thread through finish. Failures pass a null attachment and status with a
     * message to show; outcomes such as disabled, empty or enable_this_phone pass a status with a
     * null message.
     */
    static interface Result { void done(String attachment, String status, String messageOrNull); }

    /**
     * With a single thread, relay requests, pending-record reads and writes and key loads from all
     * instances run one at a time in submission order. So a pending check followed by a put on
     * this executor cannot interleave with another task.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();

    private final MainActivity app;
    private final String owner, thread;
    private final ChatPhotoLocal.Guard guard;
    /**
     * Session value read at construction. If it changes, every later check fails and requests are
     * refused with status 401, so this instance never acts for a newer session.
     */
    private final long generation;
    /**
     * These flags allow one send or retry and one enable or receive at a time. Each is set before
     * work starts and cleared by finish or by an early return when the scope stopped being
     * current.
     */
    private boolean sending, receiving;

    ChatPhotoRelay(MainActivity activity, String username, String conversation,
                   ChatPhotoLocal.Guard lifecycle) {
        if (activity == null || lifecycle == null
                || !LocalPhotoScope.valid(username, conversation))
            throw new IllegalArgumentException("Invalid chat scope");
        // The conversation id is lower-cased with the root locale so comparisons with pending
        // records and relay replies do not depend on the device language.
        app=activity; owner=username; thread=conversation.toLowerCase(Locale.ROOT);
        guard=lifecycle; generation=activity.api.accountGeneration();
    }

    /**
     * Account-level check that ignores the activity and guard. It is used where work the relay
     * already confirmed should still be recorded while the screen goes away.
     */
    private boolean accountCurrent() {
        return owner.equals(app.api.username())
                && generation==app.api.accountGeneration();
    }
    /**
     * Full check used before starting work and before delivering any result.
     */
    private boolean current() {
        return !app.isDestroyed() && !app.isFinishing() && accountCurrent()
                && guard.active();
    }

    private JSONObject req(String action, JSONObject args) throws Exception {
        // Every request carries the owner and the captured session value, so the API layer rejects
        // it once the session has changed.
        return ChatPhotoRelayApi.request(app.api, owner, generation, action, args);
    }
    private void finish(Result result, boolean sendSide, String attachment,
                        String status, String message) {
        // The flag is cleared on the UI thread before done runs, so the caller may start another
        // operation from inside the callback. The result itself is dropped if the scope is no
        // longer current.
        app.runOnUiThread(() -> {
            if (sendSide) sending=false; else receiving=false;
            if (current()) result.done(attachment, status, message);
        });
    }

    void send(String localPhotoKey, Result result) {
        // Refused calls return with no callback at all, including a second send while one is
        // running.
        if (!current() || sending || !LocalPhotoScope.photoKey(localPhotoKey)) return;
        sending=true;
        ChatPhotoLocal.exportForRelay(app, owner, thread, localPhotoKey, this::current,
                (jpeg, error) -> {
            // Without a current scope the flag is cleared directly, since finish would drop the
            // callback anyway.
            if (!current()) { sending=false; return; }
            if (jpeg == null || error != null) {
                finish(result, true, null, null,
                        error == null ? "无法读取准备发送的照片。" : error);
                return;
            }
            IO.execute(() -> {
                try {
                    // Only one unconfirmed request is kept per account, so a new send is blocked
                    // until retry resolves the old one.
                    if (ChatPhotoPending.read(app, owner) != null) {
                        finish(result, true, null, null,
                                "上次发送还未确认，请先核对或按原请求重试。");
                        return;
                    }
                    JSONObject capability=req("capabilities", new JSONObject());
                    if (!Boolean.TRUE.equals(capability.opt("enabled"))) {
                        finish(result, true, null, null, "加密发图暂未开放。");
                        return;
                    }
                    // If the reply lacks any of the peer fields, getString throws and the flow
                    // ends in the generic failure message below.
                    JSONObject peer=req("key_lookup", new JSONObject().put("thread", thread));
                    // The id is created here and stored inside args, so every retry reposts the
                    // same attachment id.
                    String attachment=UUID.randomUUID().toString();
                    JSONObject args=ChatPhotoRelayWire.sendArgs(thread, attachment,
                            peer.getString("sender_id"), peer.getString("recipient_id"),
                            peer.getString("recipient_key_id"), peer.getString("recipient_spki"),
                            jpeg);
                    // Rechecked after the network round trips and encryption, which may have taken
                    // a while.
                    if (!accountCurrent()) {
                        finish(result, true, null, null, null); return;
                    }
                    // Durable local recovery starts after the encrypted envelope
                    // exists, immediately before the first network send.
                    app.runOnUiThread(() -> {
                        if (!current()) { sending=false; return; }
                        // The outgoing link is made before the pending record is written, so any
                        // stored record already has its local link prepared.
                        ChatPhotoLocal.prepareOutgoing(app, owner, thread, attachment,
                                localPhotoKey, this::current, (photo, localError) -> {
                            if (!current()) { sending=false; return; }
                            if (photo == null || localError != null) {
                                finish(result, true, null, null,
                                        localError == null ? "未能关联本机照片。" : localError);
                                return;
                            }
                            IO.execute(() -> {
                                try {
                                    if (!accountCurrent()) {
                                        finish(result, true, null, null, null); return;
                                    }
                                    // Checked again because another send may have stored a record
                                    // while the link was prepared. The put follows on the same
                                    // single thread.
                                    if (ChatPhotoPending.read(app, owner) != null) {
                                        finish(result, true, null, null,
                                                "已有尚未确认的照片，请按原请求重试。");
                                        return;
                                    }
                                    // From here the encrypted request is durable: if posting fails
                                    // or the app stops, retry reads these exact args.
                                    ChatPhotoPending.put(app, owner, args);
                                    app.runOnUiThread(() -> {
                                        if (!current()) { sending=false; return; }
                                        // Posting hops back through the UI thread so the scope is
                                        // checked once more before the network send.
                                        IO.execute(() -> sendPending(result));
                                    });
                                } catch (Exception e) {
                                    finish(result, true, null, null, "未能准备发送照片。");
                                }
                            });
                        });
                    });
                } catch (Exception e) {
                    // Any failure before the record is stored lands here. The finally zeroes the
                    // plaintext JPEG however the task ends, since later steps only use args, which
                    // hold ciphertext.
                    finish(result, true, null, null, "加密发图未开始或暂不可用。");
                } finally { Arrays.fill(jpeg, (byte)0); }
            });
        });
    }

    void retry(Result result) {
        // Retry shares the send flag, so it cannot overlap a send in progress.
        if (!current() || sending) return;
        sending=true;
        IO.execute(() -> sendPending(result));
    }

    private void sendPending(Result result) {
        try {
            JSONObject args=ChatPhotoPending.read(app, owner);
            // A record made in another conversation is left untouched and reported as nothing to
            // retry here.
            if (args == null || !thread.equals(args.optString("thread"))) {
                finish(result, true, null, null, "本会话没有可重试的照片。");
                return;
            }
            String attachment=args.getString("attachment");
            JSONObject ack=req("send", args);
            String status=ack.optString("relay_status");
            // The reply must echo the same attachment id and report queued or already_anchored.
            // Anything else counts as unconfirmed and leaves the record in place.
            if (!attachment.equals(ack.optString("attachment"))
                    || (!"queued".equals(status) && !"already_anchored".equals(status)))
                throw new IllegalStateException("Unknown relay acknowledgement");
            // Only the relay's exact confirmation clears the local retry record.
            app.runOnUiThread(() -> {
                // This checks the account and activity state but not the guard, and
                // confirmOutgoing gets only accountCurrent. So closing the chat screen does not
                // stop recording a confirmed send.
                if (!accountCurrent() || app.isDestroyed() || app.isFinishing()) {
                    sending=false; return;
                }
                ChatPhotoLocal.confirmOutgoing(app, owner, thread, attachment,
                        this::accountCurrent, (photo, localError) -> {
                    // The relay has the photo but the local link failed. The record stays, so
                    // retrying the same request can complete it.
                    if (photo == null || localError != null) {
                        finish(result, true, null, null,
                                localError == null
                                        ? "服务器已确认，未保存本机关联；可重试原请求。"
                                        : localError);
                        return;
                    }
                    IO.execute(() -> {
                        try {
                            // Clearing the record is the last step. If it fails, the caller still
                            // gets the attachment and status, together with a warning.
                            ChatPhotoPending.complete(app, owner, attachment);
                            finish(result, true, attachment, status, null);
                        } catch (Exception e) {
                            finish(result, true, attachment, status,
                                    "服务器已确认，未能清理本机重试记录。");
                        }
                    });
                });
            });
        } catch (Exception e) {
            // Network, parse and acknowledgement errors all land here with the record kept, since
            // the send may or may not have reached the relay.
            finish(result, true, null, null, "还没确认是否发送成功，可按原请求重试。");
        }
    }

    /**
     * Registers this device's stored public key and remembers the owner id the relay returns,
     * under a preference key of username, colon, key id. Reports disabled or enabled, or a message
     * on failure.
     */
    void enableOnThisPhone(Result result) {
        if (!current() || receiving) return;
        receiving=true;
        IO.execute(() -> {
            try {
                JSONObject cap=req("capabilities", new JSONObject());
                if (!Boolean.TRUE.equals(cap.opt("enabled"))) {
                    finish(result, false, null, "disabled", null);
                    return;
                }
                ChatPhotoKeyVault.DeviceKey key=ChatPhotoKeyVault.load(app, owner);
                JSONObject reg=req("key_register", new JSONObject()
                        .put("key_id", key.id)
                        .put("spki", ChatPhotoRelayWire.encode(
                                key.pair.getPublic().getEncoded())));
                String registeredOwner=reg.getString("owner_id");
                // The relay must echo this device's key id and return a well-formed owner id, or
                // nothing is stored.
                if (!key.id.equals(reg.optString("key_id"))
                        || !LocalPhotoScope.threadKey(registeredOwner)) {
                    throw new IllegalStateException("Different photo key");
                }
                // commit, not apply: receiving requires the stored owner key.
                if (!app.getSharedPreferences("chat_photo_receiving_v1",
                        android.content.Context.MODE_PRIVATE).edit()
                        .putString(owner + ":" + key.id, registeredOwner).commit())
                    throw new IllegalStateException("Could not record receiving device");
                // Reported only after the owner id has been written to storage.
                finish(result, false, null, "enabled", null);
            } catch (Exception e) {
                finish(result, false, null, null, "没能启用本机收图，请稍后重试。");
            }
        });
    }

    /**
     * Handles at most one envelope per call, the first the relay lists; the caller calls again to
     * drain the queue. Statuses are disabled, enable_this_phone and empty, then saved or
     * saved_pending_ack.
     */
    void receiveNext(Result result) {
        if (!current() || receiving) return;
        receiving=true;
        IO.execute(() -> {
            try {
                JSONObject cap=req("capabilities", new JSONObject());
                if (!Boolean.TRUE.equals(cap.opt("enabled"))) {
                    finish(result, false, null, "disabled", null);
                    return;
                }
                // Every queue read uses this device's persistent receiving key.
                ChatPhotoKeyVault.DeviceKey key=ChatPhotoKeyVault.load(app, owner);
                String ownerKey=app.getSharedPreferences("chat_photo_receiving_v1",
                        android.content.Context.MODE_PRIVATE)
                        .getString(owner + ":" + key.id, "");
                // Without a valid stored owner id for this key, enabling has not completed, so the
                // caller is sent to enable this phone first.
                if (!LocalPhotoScope.threadKey(ownerKey)) {
                    finish(result, false, null, "enable_this_phone", null);
                    return;
                }
                JSONArray items=req("list", new JSONObject()
                        .put("thread", thread).put("key_id", key.id)
                        ).getJSONArray("items");
                if (items.length() == 0) {
                    finish(result, false, null, "empty", null);
                    return;
                }
                String attachment=items.getJSONObject(0).getString("attachment");
                JSONObject get=new JSONObject().put("thread", thread)
                        .put("attachment", attachment).put("key_id", key.id);
                // receive checks that the reply names this owner, thread, attachment and key
                // before decrypting, and throws on any mismatch.
                ChatPhotoRelayWire.Received received=ChatPhotoRelayWire.receive(
                        req("get", get), thread, attachment, ownerKey, key.id, key.pair);
                app.runOnUiThread(() -> {
                    // The decrypted photo is zeroed and dropped if the screen or account changed
                    // during the fetch.
                    if (!current()) {
                        Arrays.fill(received.jpeg, (byte)0); receiving=false; return;
                    }
                    ChatPhotoLocal.storeReceived(app, owner, thread, attachment,
                            received.jpeg, this::current, (saved, error) -> {
                        if (!current()) { receiving=false; return; }
                        if (saved == null || error != null) {
                            finish(result, false, null, null,
                                    error == null ? "照片尚未保存。" : error);
                            return;
                        }
                        // The acknowledgement is sent only after the photo is saved locally, so no
                        // photo is acknowledged before it is stored.
                        IO.execute(() -> acknowledge(result, attachment, get,
                                received.ackToken));
                    });
                    Arrays.fill(received.jpeg, (byte)0);
                });
            } catch (Exception e) {
                finish(result, false, null, null, "暂时无法收取照片。");
            }
        });
    }

    /**
     * The photo is already stored here, so every outcome reports the attachment as saved. Only the
     * status tells whether the relay accepted the acknowledgement.
     */
    private void acknowledge(Result result, String attachment, JSONObject get,
                             String ackToken) {
        try {
            // put adds the token to the get request and returns that same object, so the ack
            // repeats the thread, attachment and key id.
            JSONObject args=get.put("ack_token", ackToken);
            JSONObject ack=req("ack", args);
            if (!attachment.equals(ack.optString("attachment")))
                throw new IllegalStateException("Invalid acknowledgement");
            finish(result, false, attachment, "saved", null);
        } catch (ChatPhotoRelayApi.RelayFailure e) {
            // A lost acknowledgement may have deleted the envelope already.
            if (e.status == 404) finish(result, false, attachment, "saved", null);
            else finish(result, false, attachment, "saved_pending_ack", null);
        } catch (Exception e) {
            // Any other error, including a mismatched echo, reports saved_pending_ack with no
            // message.
            finish(result, false, attachment, "saved_pending_ack", null);
        }
    }
}
