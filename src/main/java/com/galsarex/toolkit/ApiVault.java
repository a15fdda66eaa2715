/*
 * Keeps one JSON object encrypted in private SharedPreferences, using an AES-256 GCM key held in
 * the Android keystore under a fixed alias. write encrypts with an IV chosen by the keystore and
 * stores the base64 IV and ciphertext joined by a colon. read reverses this, and both directions
 * use the alias bytes as associated data. Any failure on either side deletes the stored value, so
 * callers get either a valid object or null/false.
 */
package com.galsarex.toolkit;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class ApiVault {
    private static final String ALIAS = "bowen.toolkit.v2.api.account";
    private static final String KEY = "encrypted";
    private final SharedPreferences preferences;

    ApiVault(Context context) {
        preferences = context.getSharedPreferences("bowen_v2_network", Context.MODE_PRIVATE);
    }

    /**
     * With create false a missing key returns null, so reading never makes a key; write passes
     * true and generates it on first use.
     */
    private SecretKey key(boolean create) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        SecretKey existing = (SecretKey) keyStore.getKey(ALIAS, null);
        if (existing != null || !create) return existing;
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // Randomized encryption is required, so no IV is passed to init; write reads back the one
        // the cipher picked.
        generator.init(new KeyGenParameterSpec.Builder(
                ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }

    synchronized JSONObject read() {
        String stored = preferences.getString(KEY, null);
        if (stored == null) return null;
        try {
            // The -1 limit keeps empty trailing parts, so any extra colon changes the count and is
            // rejected.
            String[] parts = stored.split(":", -1);
            // The length cap rejects oversized input before any decoding.
            if (parts.length != 2 || stored.length() > 140_000) throw new IllegalArgumentException();
            byte[] iv = Base64.decode(parts[0], Base64.NO_WRAP);
            SecretKey active = key(false);
            // An IV other than 12 bytes, or a missing key, means the blob cannot be opened.
            if (iv.length != 12 || active == null) throw new IllegalArgumentException();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, active, new GCMParameterSpec(128, iv));
            // The associated data must match what write supplied, or the 128-bit tag check in
            // doFinal fails.
            cipher.updateAAD(ALIAS.getBytes(StandardCharsets.UTF_8));
            byte[] clear = cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP));
            return new JSONObject(new String(clear, StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            // Corrupt, tampered or undecryptable data is removed, so later reads do not retry it.
            clear();
            return null;
        }
    }

    synchronized boolean write(JSONObject data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(true));
            cipher.updateAAD(ALIAS.getBytes(StandardCharsets.UTF_8));
            byte[] encrypted = cipher.doFinal(data.toString().getBytes(StandardCharsets.UTF_8));
            // Ciphertext over 100000 bytes is refused; anything within that limit, once base64
            // encoded, stays under read's 140000-character check.
            if (encrypted.length > 100_000) throw new IllegalArgumentException();
            String value = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
                    + ":" + Base64.encodeToString(encrypted, Base64.NO_WRAP);
            // commit writes synchronously and its result decides success; a failed commit falls
            // through to clear.
            if (preferences.edit().putString(KEY, value).commit()) return true;
        } catch (Exception ignored) {}
        // Clearing on failure keeps an older value from standing in for data the caller meant to
        // replace.
        clear();
        return false;
    }

    synchronized void clear() {
        preferences.edit().remove(KEY).commit();
    }
}
