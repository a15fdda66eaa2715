/*
 * Encrypts a photo for one P-256 recipient key and decrypts it again, binding each envelope to a
 * Scope of five identifiers. seal creates a fresh ephemeral key pair and derives a one-use AES-256
 * key. The derivation is ECDH followed by an HMAC-SHA256 extract and expand, salted with a hash of
 * the associated data. It then encrypts with AES-GCM under that same associated data. open parses
 * the envelope, re-derives the key from the recipient's private half and the ephemeral public key,
 * and relies on the GCM tag to reject any change to the bytes, the scope or the key pair. Every
 * public key passes checkPublic first, and every rejection is the same invalid() exception.
 */
package com.galsarex.toolkit;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class ChatPhotoCipher {
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Accepts only lowercase hex in the 8-4-4-4-12 shape, so uppercase ids or ids in braces are
     * refused.
     */
    private static final Pattern ID = Pattern.compile("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");
    /**
     * Used twice: as the first scope field, and as the expand info in key(). Keys and tags derived
     * here therefore differ from any other use of the same key pair.
     */
    private static final byte[] DOMAIN = "TongChat/Photo/p256-hkdf-sha256-aes256gcm-v1".getBytes(StandardCharsets.US_ASCII);
    static final String FORMAT = "p256-hkdf-sha256-aes256gcm-v1";
    static final int MAX_CLEAR = 786432;
    /**
     * Equals MAX_CLEAR plus 191, the sum of the version (1), length (2), largest accepted
     * ephemeral SPKI (160), nonce (12) and GCM tag (16).
     */
    static final int MAX_ENVELOPE = 786623;

    private ChatPhotoCipher() {}

    /**
     * Returns the ASCII bytes of a well-formed id. Null or malformed input throws instead of
     * yielding an empty field.
     */
    private static byte[] id(String value) throws GeneralSecurityException {
        if (value == null || !ID.matcher(value).matches()) throw invalid();
        return value.getBytes(StandardCharsets.US_ASCII);
    }
    static KeyPair newRecipientKey() throws GeneralSecurityException {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec("secp256r1"), RANDOM);
        return g.generateKeyPair();
    }
    /**
     * After parsing, the key must re-encode to exactly the input bytes, so trailing bytes and
     * alternative encodings of the same key are refused.
     */
    static PublicKey decodeRecipient(byte[] spki) throws GeneralSecurityException {
        if (spki == null || spki.length < 70 || spki.length > 160) throw invalid();
        PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(spki));
        checkPublic(key);
        if (!MessageDigest.isEqual(key.getEncoded(), spki)) throw invalid();
        return key;
    }
    // Envelope layout: version(1) | spki length(2) | ephemeral spki | nonce(12) | ciphertext+tag
    static byte[] seal(Scope scope, PublicKey recipient, byte[] clear) throws GeneralSecurityException {
        // An empty photo is refused, so every valid envelope carries at least one ciphertext byte
        // before the tag.
        if (scope == null || clear == null || clear.length == 0 || clear.length > MAX_CLEAR) throw invalid();
        // A new ephemeral pair per call gives a new derived key per envelope, so the random
        // 12-byte nonce is never reused under one key.
        checkPublic(recipient); KeyPair ephemeral = newRecipientKey();
        byte[] ephemeralSpki = ephemeral.getPublic().getEncoded();
        byte[] nonce = new byte[12]; RANDOM.nextBytes(nonce);
        // The associated data covers the scope, the ephemeral key and the recipient's encoding,
        // and the same bytes salt the key derivation. Changing any of them gives a different key
        // and a failed tag.
        byte[] aad = join(scope.fields, ephemeralSpki, recipient.getEncoded()); byte[] key = key(ephemeral, recipient, aad);
        try {
            byte[] ciphertext = gcm(Cipher.ENCRYPT_MODE, key, nonce, aad).doFinal(clear);
            // 15 is the fixed header of 1+2+12. For example, a 91-byte ephemeral SPKI and a
            // 1000-byte photo, which becomes 1016 bytes with the tag, produce a 1122-byte
            // envelope.
            return ByteBuffer.allocate(15+ephemeralSpki.length+ciphertext.length)
                    .put((byte)1).putShort((short)ephemeralSpki.length).put(ephemeralSpki)
                    .put(nonce).put(ciphertext).array();
        } finally { Arrays.fill(key, (byte)0); }
    }
    static byte[] open(Scope scope, KeyPair recipient, byte[] envelope) throws GeneralSecurityException {
        // 102 is the smallest possible envelope: 3 header bytes, a 70-byte SPKI, a 12-byte nonce,
        // a 16-byte tag and one ciphertext byte.
        if (scope == null || recipient==null || envelope == null || envelope.length < 102 ||
                envelope.length > MAX_ENVELOPE) throw invalid(); checkPublic(recipient.getPublic());
        if (!(recipient.getPrivate() instanceof ECPrivateKey)) throw invalid();
        ByteBuffer b = ByteBuffer.wrap(envelope); int version = b.get()&0xff;
        int ephLength = b.getShort()&0xffff;
        // ephLength+29 leaves room for the 12-byte nonce, the 16-byte tag and at least one
        // ciphertext byte.
        if (version != 1 || ephLength < 70 || ephLength > 160 || b.remaining() < ephLength+29) throw invalid();
        byte[] eph = new byte[ephLength]; byte[] nonce = new byte[12]; b.get(eph); b.get(nonce);
        // Limits ciphertext plus tag to MAX_CLEAR plus 16.
        if (b.remaining() > 786448) throw invalid();
        // The embedded ephemeral key gets the same exact-encoding and curve checks as a recipient
        // key.
        PublicKey ephKey = decodeRecipient(eph);
        // Must rebuild the associated data byte for byte as seal did, using the recipient's own
        // public key rather than any key taken from the envelope.
        byte[] aad = join(scope.fields, eph, recipient.getPublic().getEncoded());
        byte[] key = key(recipient, ephKey, aad);
        // Decrypts the bytes from the buffer's current position to its end. A wrong key, a wrong
        // scope or an altered byte makes doFinal throw AEADBadTagException, which is a
        // GeneralSecurityException.
        try { return gcm(Cipher.DECRYPT_MODE, key, nonce, aad).doFinal(envelope, b.position(), b.remaining()); }
        finally { Arrays.fill(key,(byte)0); }
    }
    /**
     * Uses a 128-bit tag. The associated data has to be supplied before any payload, which is why
     * it is added here before the cipher is returned.
     */
    private static Cipher gcm(int mode, byte[] key, byte[] iv, byte[] aad)
            throws GeneralSecurityException { Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        c.updateAAD(aad); return c; }
    // ECDH followed by an HKDF-SHA256 style extract/expand, salted with the hash of the AAD.
    private static byte[] key(KeyPair local, PublicKey remote, byte[] aad) throws GeneralSecurityException {
        KeyAgreement ka = KeyAgreement.getInstance("ECDH"); ka.init(local.getPrivate());
        ka.doPhase(remote, true); byte[] shared = ka.generateSecret(), prk = null;
        try { Mac mac = Mac.getInstance("HmacSHA256"); mac.init(new SecretKeySpec(
                MessageDigest.getInstance("SHA-256").digest(aad), "HmacSHA256"));
            prk = mac.doFinal(shared); mac.init(new SecretKeySpec(prk, "HmacSHA256"));
            mac.update(DOMAIN); mac.update((byte)1); return mac.doFinal();
        } finally { Arrays.fill(shared,(byte)0); if (prk!=null) Arrays.fill(prk,(byte)0); } }
    private static void checkPublic(PublicKey key) throws GeneralSecurityException {
        // Compares each curve parameter against a freshly built secp256r1 spec rather than
        // accepting whatever parameters the key carries.
        if (!(key instanceof ECPublicKey)) throw invalid(); ECPublicKey ec = (ECPublicKey) key;
        ECParameterSpec ours = ec.getParams(); AlgorithmParameters ap = AlgorithmParameters.getInstance("EC");
        ap.init(new ECGenParameterSpec("secp256r1")); ECParameterSpec expected =
                ap.getParameterSpec(ECParameterSpec.class);
        if (ours == null || !(ours.getCurve().getField() instanceof ECFieldFp) ||
                !ours.getCurve().equals(expected.getCurve()) ||
                !ours.getGenerator().equals(expected.getGenerator()) ||
                !ours.getOrder().equals(expected.getOrder()) ||
                ours.getCofactor() != expected.getCofactor()) throw invalid();
        ECPoint point = ec.getW();
        // The point at infinity and any coordinate outside [0, p) are refused before the curve
        // equation is tested.
        if (point == null || ECPoint.POINT_INFINITY.equals(point)) throw invalid();
        BigInteger x=point.getAffineX(), y=point.getAffineY(),
                p=((ECFieldFp)ours.getCurve().getField()).getP();
        if (x.signum()<0||y.signum()<0||x.compareTo(p)>=0||y.compareTo(p)>=0) throw invalid();
        // The point must satisfy y^2 = x^3 + ax + b (mod p).
        BigInteger right=x.multiply(x).multiply(x).add(ours.getCurve().getA().multiply(x))
                .add(ours.getCurve().getB()).mod(p);
        if (!y.multiply(y).mod(p).equals(right)) throw invalid();
    }
    // Length-prefixed concatenation.
    private static byte[] join(byte[]... parts) throws GeneralSecurityException {
        try { ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (DataOutputStream out = new DataOutputStream(bytes)) {
                for (byte[] part : parts) { out.writeInt(part.length); out.write(part); }
            } return bytes.toByteArray(); } catch (IOException e) { throw invalid(); }
    }
    private static GeneralSecurityException invalid() {
        return new GeneralSecurityException("Invalid photo envelope");
    }
    /**
     * Canonical associated-data prefix for one photo: DOMAIN, then thread, attachment, sender,
     * recipient and key id. seal and open must receive equal scopes, or the tag check fails.
     */
    static final class Scope {
        final byte[] fields;
        Scope(String thread, String attachment, String sender, String recipient, String recipientKeyId)
                throws GeneralSecurityException {
            // A null sender is caught before equals is called. A sender id equal to the
            // recipient id is refused.
            if (sender == null || sender.equals(recipient)) throw invalid();
            fields = join(DOMAIN, id(thread), id(attachment), id(sender), id(recipient), id(recipientKeyId));
        }
    }
}
