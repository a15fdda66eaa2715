/*
 * Converts between a JPEG and the relay's JSON envelope fields. sendArgs puts a random 32-byte
 * secret in front of the photo and seals both with ChatPhotoCipher, bound to the thread,
 * attachment, sender, recipient and key id. It then splits the sealed blob into ephemeral key, IV
 * and ciphertext fields, sending the secret only as its SHA-256. receive checks that the reply
 * matches the expected recipient, protocol, thread, attachment and key, rebuilds the same blob
 * layout and decrypts. It returns the JPEG plus the secret, encoded as the ack token. All Base64
 * is URL-safe, unpadded and unwrapped, and decoding accepts only canonical text.
 */
package com.galsarex.toolkit;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import org.json.JSONObject;

final class ChatPhotoRelayWire {
    static final class Received {
        final byte[] jpeg; final String ackToken;
        Received(byte[] j, String t) { jpeg=j; ackToken=t; }
    }

    static final String ENVELOPE_VERSION="p256-hkdf-sha256-aes256gcm-v1";
    private static final int FLAGS=Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
    private static final SecureRandom RNG=new SecureRandom();

    private ChatPhotoRelayWire() {}

    static JSONObject sendArgs(String thread, String attachment, String senderId,
                               String recipientId, String recipientKeyId,
                               String recipientSpki, byte[] jpeg) throws Exception {
        // Rejects anything without the FF D8 start and FF D9 end markers, or longer than 786400
        // bytes, before encryption.
        if (!jpeg(jpeg,0) || jpeg.length>786400)
            throw invalid();
        byte[] ack=new byte[32]; RNG.nextBytes(ack);
        byte[] envelopePlain=ByteBuffer.allocate(32+jpeg.length)
                .put(ack).put(jpeg).array();
        try {
            byte[] sealed=ChatPhotoCipher.seal(
                    new ChatPhotoCipher.Scope(thread, attachment, senderId,
                            recipientId, recipientKeyId),
                    ChatPhotoCipher.decodeRecipient(decode(recipientSpki,160)),
                    envelopePlain);
            // Split the sealed blob into its ephemeral key, IV and
            // ciphertext+tag regions.
            ByteBuffer p=ByteBuffer.wrap(sealed); p.get();
            // Layout read here: one leading byte that is skipped, a two-byte unsigned big-endian
            // key length, the key, a 12-byte IV, then everything left. receive rebuilds it with a
            // leading 1.
            int spkiLen=p.getShort() & 0xffff; byte[] spki=new byte[spkiLen];
            byte[] iv=new byte[12]; p.get(spki); p.get(iv);
            byte[] rest=new byte[p.remaining()]; p.get(rest);
            // Only the SHA-256 of the 32-byte secret is sent outside the ciphertext; the secret
            // itself is sealed with the photo.
            return new JSONObject().put("thread", thread)
                    .put("attachment", attachment)
                    .put("recipient_key_id", recipientKeyId)
                    .put("ephemeral_spki", encode(spki))
                    .put("iv", encode(iv)).put("ciphertext", encode(rest))
                    .put("ack_sha256", encode(MessageDigest.getInstance("SHA-256").digest(ack)));
        } finally { Arrays.fill(ack,(byte)0); Arrays.fill(envelopePlain,(byte)0); }
    }

    static Received receive(JSONObject resp, String thread, String attachment,
                            String ownerId, String keyId, KeyPair keys)
            throws Exception {
        // attachment and recipient_key_id are compared only when the reply includes them, though
        // both still enter the Scope used to decrypt. A reply for another thread or protocol
        // throws before decryption.
        if (resp == null || !ownerId.equals(resp.optString("recipient_id"))
                || !ENVELOPE_VERSION.equals(
                        resp.optString("protocol"))
                || !thread.equals(resp.optString("thread"))
                || (resp.has("attachment") && !attachment.equals(
                        resp.optString("attachment")))
                || (resp.has("recipient_key_id") && !keyId.equals(
                        resp.optString("recipient_key_id"))))
            throw invalid();
        String sender=resp.getString("sender_id");
        byte[] spki=decode(resp.getString("ephemeral_spki"),160);
        byte[] iv=decode(resp.getString("iv"),12);
        // decode caps the length but allows shorter values, so the IV also needs the exact 12-byte
        // check below.
        byte[] ciphertext=decode(resp.getString("ciphertext"),786448);
        if (iv.length != 12) throw invalid();
        // For example, a 91-byte key and a 1,000-byte ciphertext give 3 + 91 + 12 + 1,000 = 1,106
        // bytes, starting 01 00 5B.
        byte[] sealed=ByteBuffer.allocate(3+spki.length+iv.length+ciphertext.length)
                .put((byte)1).putShort((short)spki.length).put(spki)
                .put(iv).put(ciphertext).array();
        byte[] plain=ChatPhotoCipher.open(new ChatPhotoCipher.Scope(
                thread, attachment, sender, ownerId, keyId), keys, sealed);
        try {
            // The JPEG start markers are checked after the 32-byte secret at the front; the end
            // marker is the end of the whole array.
            if (!jpeg(plain,32)) throw invalid();
            byte[] ack=Arrays.copyOf(plain,32);
            // Both arrays are disjoint slices of the decrypted plaintext.
            try {
                // Only the photo copy outlives this method; the decrypted buffer and the secret
                // copy are zeroed in the finally blocks.
                return new Received(Arrays.copyOfRange(plain,32,plain.length),
                    encode(ack));
            } finally { Arrays.fill(ack,(byte)0); }
        } finally { Arrays.fill(plain,(byte)0); }
    }

    /**
     * Checks only the two start and two end marker bytes and that at least offset + 4 bytes exist;
     * the content between them is not parsed.
     */
    private static boolean jpeg(byte[] b, int offset) {
        return b != null && b.length >= offset+4
                && (b[offset] & 255) == 0xFF && (b[offset+1] & 255) == 0xD8
                && (b[b.length-2] & 255) == 0xFF
                && (b[b.length-1] & 255) == 0xD9;
    }
    static String encode(byte[] data) { return Base64.encodeToString(data,FLAGS); }
    private static byte[] decode(String value, int max) throws GeneralSecurityException {
        // ((max*4)+2)/3 is the unpadded Base64 length of max bytes, for example (12*4+2)/3 = 16
        // characters for a 12-byte IV. The pattern allows only the URL-safe alphabet, so padding,
        // whitespace, + and / fail.
        if (value == null || value.isEmpty()
                || value.length() > ((max*4)+2)/3
                || !value.matches("[A-Za-z0-9_-]+")) throw invalid();
        try {
            byte[] out=Base64.decode(value,FLAGS);
            // Re-encoding must reproduce the input exactly, which rejects stray trailing bits that
            // would decode to the same bytes.
            if (out.length > max || !value.equals(encode(out))) throw invalid();
            return out;
        } catch (IllegalArgumentException e) { throw invalid(); }
    }
    /**
     * Every envelope check throws this one exception type, so callers handle a single general
     * failure.
     */
    private static GeneralSecurityException invalid() {
        return new GeneralSecurityException("Invalid photo relay envelope");
    }
}
