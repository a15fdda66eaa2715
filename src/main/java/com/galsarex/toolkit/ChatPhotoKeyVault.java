/*
 * Keeps one P-256 device key pair per local account, encrypted at rest under an AES-256-GCM key in
 * the Android Keystore. load derives the keystore alias and the file name from a SHA-256 of the
 * schema and account. On first use it creates the master key and a new pair, writes the encrypted
 * pair through AtomicFile, and returns whatever read decodes back from disk. read decrypts, parses
 * and cross-checks the stored pair before returning it. A stored file without its master key is an
 * error, never a reason to start over.
 */
package com.galsarex.toolkit;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class ChatPhotoKeyVault {
    private static final String SCHEMA = "TongChat.Photo.Device.v1";
    private ChatPhotoKeyVault() {}

    /**
     * Pairs a random UUID string with the key pair it identifies.
     */
    static final class DeviceKey { final String id; final KeyPair pair;
        DeviceKey(String id, KeyPair pair) { this.id=id; this.pair=pair; } }

    /**
     * Synchronized so two callers in one process cannot both find no file and create different
     * pairs.
     */
    static synchronized DeviceKey load(Context context, String account) throws Exception {
        if (account == null || !account.matches("[a-z0-9_]{3,32}")) {
            throw new IllegalArgumentException("Invalid local photo account");
        }
        // Also serves as the GCM associated data, so a file decrypted under another account's aad
        // fails.
        byte[] aad=(SCHEMA+"/"+account).getBytes(StandardCharsets.US_ASCII);
        StringBuilder hex=new StringBuilder();
        for (byte b:MessageDigest.getInstance("SHA-256").digest(aad)) {
            hex.append(String.format(Locale.ROOT,"%02x",b&255));
        }
        // The hex digest gives a fixed 64-character suffix whatever the account.
        String alias="tchat_photo_device_"+hex;
        File dir=context.getNoBackupFilesDir().getCanonicalFile();
        File file=new File(dir, alias+".bin");
        // Refuses a file name that resolves somewhere else, for example through a symbolic link
        // already placed at that name.
        if (!file.getCanonicalFile().equals(file)) {
            throw new IllegalStateException("Invalid local device-key path");
        }
        AtomicFile store=new AtomicFile(file);
        KeyStore provider=KeyStore.getInstance("AndroidKeyStore"); provider.load(null);
        // AtomicFile may leave a backup or an unfinished new file behind.
        boolean stored=file.exists()||new File(file.getPath()+".bak").exists()||
                new File(file.getPath()+".new").exists();
        SecretKey master=(SecretKey)provider.getKey(alias,null);
        if (master == null) {
            // A new master key could not decrypt the existing file, so the call fails rather than
            // orphaning it.
            if (stored) throw new IllegalStateException("Existing local photo key cannot be unlocked");
            KeyGenerator g=KeyGenerator.getInstance("AES","AndroidKeyStore");
            g.init(new KeyGenParameterSpec.Builder(alias,
                    KeyProperties.PURPOSE_ENCRYPT|KeyProperties.PURPOSE_DECRYPT)
                    .setKeySize(256).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(true).build());
            master=g.generateKey();
        }
        // Existing data is only ever read here, never overwritten.
        if (stored) return read(store, master, aad);
        DeviceKey created=new DeviceKey(UUID.randomUUID().toString(),
                ChatPhotoCipher.newRecipientKey());
        byte[] spki=created.pair.getPublic().getEncoded(), pkcs8=created.pair.getPrivate().getEncoded();
        // Payload: id(36) | spki length(2) | pkcs8 length(2) | spki | pkcs8
        byte[] payload=ByteBuffer.allocate(40+spki.length+pkcs8.length)
                .put(created.id.getBytes(StandardCharsets.US_ASCII)).putShort((short)spki.length)
                .putShort((short)pkcs8.length).put(spki).put(pkcs8).array();
        try {
            Cipher cipher=Cipher.getInstance("AES/GCM/NoPadding"); cipher.init(Cipher.ENCRYPT_MODE,master);
            cipher.updateAAD(aad); byte[] ciphertext=cipher.doFinal(payload); byte[] iv=cipher.getIV();
            // read expects the IV in exactly bytes 1 to 12, so any other length is refused.
            if (iv.length!=12) throw new IllegalStateException("Invalid local encryption provider");
            FileOutputStream out=store.startWrite();
            try {
                // The file is version byte 1, the 12-byte IV, then ciphertext with tag. sync
                // pushes the data to disk before finishWrite commits it, and failWrite discards a
                // partial write.
                out.write(1); out.write(iv); out.write(ciphertext); out.getFD().sync();
                store.finishWrite(out);
            } catch (Exception e) { store.failWrite(out); throw e; }
            // Reading back, rather than returning created, confirms that the file just written
            // decrypts and parses.
            return read(store, master, aad);
        } finally { Arrays.fill(payload,(byte)0); Arrays.fill(pkcs8,(byte)0); }
    }
    private static DeviceKey read(AtomicFile store, SecretKey master, byte[] aad) throws Exception {
        try (FileInputStream in=store.openRead();
                ByteArrayOutputStream bytes=new ByteArrayOutputStream()) {
            byte[] chunk=new byte[256]; int n;
            while ((n=in.read(chunk))!=-1) {
                // Caps the file at 1024 bytes while reading, so an oversized file fails before it
                // is fully buffered.
                if (n<1||bytes.size()+n>1024) throw new IllegalStateException("Local key file invalid");
                bytes.write(chunk,0,n);
            }
            byte[] input=bytes.toByteArray();
            // 30 bytes is the minimum: version 1, IV 12, tag 16 and one payload byte.
            if (input.length<30||input[0]!=1) throw new IllegalStateException("Local key file invalid");
            Cipher cipher=Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE,master,new GCMParameterSpec(128,input,1,12));
            cipher.updateAAD(aad); byte[] payload=cipher.doFinal(input,13,input.length-13);
            try {
                if (payload.length<40) throw new IllegalStateException("Local key data invalid");
                ByteBuffer b=ByteBuffer.wrap(payload); byte[] idBytes=new byte[36]; b.get(idBytes);
                String id=new String(idBytes,StandardCharsets.US_ASCII);
                // The round trip accepts only the lowercase canonical form that ChatPhotoCipher's
                // id pattern also requires.
                if (!UUID.fromString(id).toString().equals(id)) {
                    throw new IllegalStateException("Local key id invalid");
                }
                int spkiLength=b.getShort()&0xffff, pkcs8Length=b.getShort()&0xffff;
                // The two lengths must account for every remaining byte exactly, so truncated or
                // trailing data is refused.
                if (spkiLength<70||spkiLength>160||pkcs8Length<45||pkcs8Length>512||
                        b.remaining()!=spkiLength+pkcs8Length) {
                    throw new IllegalStateException("Local key data invalid");
                }
                byte[] spki=new byte[spkiLength], pkcs8=new byte[pkcs8Length]; b.get(spki); b.get(pkcs8);
                try {
                    // The public half goes through the same curve and encoding checks as any
                    // recipient key.
                    KeyPair pair=new KeyPair(ChatPhotoCipher.decodeRecipient(spki),
                            KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(pkcs8)));
                    // Sign and verify once to make sure both halves belong together.
                    Signature sign=Signature.getInstance("SHA256withECDSA");
                    sign.initSign(pair.getPrivate()); sign.update(idBytes);
                    byte[] signature=sign.sign();
                    sign.initVerify(pair.getPublic()); sign.update(idBytes);
                    if (!sign.verify(signature)) throw new IllegalStateException("Local key pair invalid");
                    return new DeviceKey(id,pair);
                } finally { Arrays.fill(pkcs8,(byte)0); }
            } finally { Arrays.fill(payload,(byte)0); }
        }
    }
}
