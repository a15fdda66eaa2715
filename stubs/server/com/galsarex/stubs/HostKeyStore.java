/*
 * Stand-in for the phone's Android Keystore (the "AndroidKeyStore" security provider), which
 * Robolectric does not have: a provider under that name whose KeyGenerator "AES" makes a random
 * key of the KeyGenParameterSpec's size and keeps it in memory under the spec's alias, and whose
 * KeyStore hands those keys back by alias. ChatPhotoKeyVault keeps its device key under such a key.
 */
package com.galsarex.stubs;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class HostKeyStore extends Provider {
    /** Alias -> key, for the whole JVM, as the keystore outlives the app's files on a phone. */
    static final Map<String, Key> keys = new HashMap<>();

    private HostKeyStore() {
        super("AndroidKeyStore", "1.0", "Stand-in for the Android Keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
    }

    /** Registers the provider once per JVM. */
    public static void install() { if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new HostKeyStore()); }

    public static final class Generator extends KeyGeneratorSpi {
        private String alias;
        private int bits;

        @Override protected void engineInit(SecureRandom random) { throw new IllegalStateException("KeyGenParameterSpec required"); }
        @Override protected void engineInit(int size, SecureRandom random) { throw new IllegalStateException("KeyGenParameterSpec required"); }

        /** Reads the spec's alias and size by name: the spec is an Android class of the app's class loader. */
        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
            try {
                alias = (String) spec.getClass().getMethod("getKeystoreAlias").invoke(spec);
                bits = (Integer) spec.getClass().getMethod("getKeySize").invoke(spec);
            } catch (ReflectiveOperationException e) { throw new IllegalArgumentException(e); }
        }

        @Override protected SecretKey engineGenerateKey() {
            byte[] raw = new byte[bits / 8];
            new SecureRandom().nextBytes(raw);
            SecretKey key = new SecretKeySpec(raw, "AES");
            synchronized (keys) { keys.put(alias, key); }
            return key;
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { synchronized (keys) { return keys.get(alias); } }
        @Override public boolean engineContainsAlias(String alias) { synchronized (keys) { return keys.containsKey(alias); } }
        @Override public void engineDeleteEntry(String alias) { synchronized (keys) { keys.remove(alias); } }
        @Override public Enumeration<String> engineAliases() { synchronized (keys) { return Collections.enumeration(keys.keySet()); } }
        @Override public int engineSize() { synchronized (keys) { return keys.size(); } }
        @Override public boolean engineIsKeyEntry(String alias) { return engineContainsAlias(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineStore(OutputStream stream, char[] password) { }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }
}
