/*
 * Holds at most one outgoing encrypted photo per account as a JSON file in the no-backup
 * directory, so a pending send survives a restart. put refuses to queue while an earlier entry
 * exists, and read returns the entry or null. complete deletes the entry only when the given id
 * matches its attachment. All three methods are synchronized on the class and go through
 * AtomicFile.
 */
package com.galsarex.toolkit;

import android.content.Context;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class ChatPhotoPending {
    /**
     * A byte cap on the serialized JSON, enforced both when writing and while reading.
     */
    private static final int MAX = 1100000;
    /**
     * The exact key set an entry must have, no more and no fewer.
     */
    private static final String[] ENVELOPE = {
            "thread", "attachment", "recipient_key_id",
            "ephemeral_spki", "iv",
            "ciphertext", "ack_sha256"
    };
    private ChatPhotoPending() {}
    private static File file(Context context, String account) throws Exception {
        if (!LocalPhotoScope.userKey(account)) {
            throw new IllegalArgumentException("Invalid photo sending account");
        }
        return LocalPhotoScope.child(context.getNoBackupFilesDir(),
                "chat-photo-pending-" + LocalPhotoScope.hash("p1:" + account));
    }
    private static boolean valid(JSONObject value) {
        // The count check, together with the loop below, means any extra, missing or non-string
        // key fails, as does an empty string.
        if (value == null || value.length()!=ENVELOPE.length) return false;
        if (!LocalPhotoScope.threadKey(value.optString("thread"))
                || !LocalPhotoScope.threadKey(value.optString("attachment"))
                || !LocalPhotoScope.threadKey(value.optString("recipient_key_id"))) return false;
        for (String name : ENVELOPE) {
            Object part=value.opt(name);
            if (!(part instanceof String) || ((String)part).isEmpty()) return false;
        }
        return true;
    }
    static synchronized JSONObject read(Context context, String account) throws Exception {
        File file=file(context, account); AtomicFile store=new AtomicFile(file);
        // A leftover .bak or .new file counts as present so that AtomicFile can recover it rather
        // than the queue appearing empty.
        if (!file.exists()&&!new File(file.getPath()+".bak").exists()&&
                !new File(file.getPath()+".new").exists()) return null;
        try (FileInputStream in=store.openRead(); ByteArrayOutputStream out=new ByteArrayOutputStream()) {
            byte[] chunk=new byte[4096]; int n;
            while ((n=in.read(chunk))!=-1) {
                // Stops reading once MAX would be exceeded instead of buffering an oversized file.
                if (n<1||out.size()+n>MAX) throw new IllegalStateException("Photo queue over capacity");
                out.write(chunk,0,n);
            }
            JSONObject value=new JSONObject(new String(out.toByteArray(),StandardCharsets.UTF_8));
            if (!valid(value)) throw new IllegalStateException("Photo queue invalid");
            return value;
        }
    }
    static synchronized void put(Context context, String account, JSONObject value) throws Exception {
        // read also throws when a stored entry is corrupt, so put refuses in that case too and
        // never replaces it.
        if (!valid(value) || read(context,account)!=null) {
            throw new IllegalStateException("Resolve prior photo before queueing");
        }
        byte[] bytes=value.toString().getBytes(StandardCharsets.UTF_8);
        if (bytes.length>MAX) throw new IllegalArgumentException("Photo envelope too large");
        AtomicFile store=new AtomicFile(file(context,account));
        FileOutputStream out=store.startWrite();
        try { out.write(bytes); out.getFD().sync(); store.finishWrite(out); }
        catch (Exception e) { store.failWrite(out); throw e; }
    }
    static synchronized void complete(Context context, String account, String id)
            throws Exception {
        JSONObject value=read(context,account);
        // A null or mismatched id leaves the entry in place. A corrupt stored entry makes read
        // throw before anything is deleted.
        if (value!=null && id!=null && id.equals(value.optString("attachment"))) {
            new AtomicFile(file(context,account)).delete();
        }
    }
}
