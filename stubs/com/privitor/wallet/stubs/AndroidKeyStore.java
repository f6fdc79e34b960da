/*
 * Stand-in for the device's hardware keystore, which Robolectric lacks: a JCA provider registered
 * under the name "AndroidKeyStore" with a keystore of aliases and an AES key generator that takes
 * the KeyGenParameterSpec and makes a real AES key under the spec's alias. Keys are plain JDK AES
 * keys, so the encryption itself is the JDK's real AES/GCM. Nothing leaves this JVM.
 */
package com.privitor.wallet.stubs;

import android.security.keystore.KeyGenParameterSpec;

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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class AndroidKeyStore extends Provider {
    private final Map<String, SecretKey> keys = new ConcurrentHashMap<>();

    private AndroidKeyStore() {
        super("AndroidKeyStore", "1.0", "Stand-in for the device keystore");
        putService(new Service(this, "KeyStore", "AndroidKeyStore", Aliases.class.getName(), null, null) {
            @Override public Object newInstance(Object p) { return new Aliases(); }
        });
        putService(new Service(this, "KeyGenerator", "AES", AesGenerator.class.getName(), null, null) {
            @Override public Object newInstance(Object p) { return new AesGenerator(); }
        });
    }

    /** Registers an empty keystore, as a device starts with one, in place of any earlier one. */
    public static void install() {
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStore());
    }

    final class Aliases extends KeyStoreSpi {
        @Override public void engineLoad(InputStream in, char[] password) {}
        @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
        /**
         * The keys here are plain JDK AES keys, so getEncoded gives their bytes; keys from the
         * device keystore never expose their material and give null there.
         */
        @Override public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }
        @Override public void engineDeleteEntry(String alias) { keys.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
        @Override public int engineSize() { return keys.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { keys.put(alias, (SecretKey) key); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineStore(OutputStream out, char[] password) { throw new UnsupportedOperationException(); }
    }

    final class AesGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random;

        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            // This stub uses only the spec's key size and alias. It ignores the spec's purposes,
            // block modes, padding and user-authentication requirement, all of which the device
            // keystore enforces when the key is used.
            spec = (KeyGenParameterSpec) params;
            this.random = random;
        }
        @Override protected void engineInit(SecureRandom random) { throw new IllegalStateException("a KeyGenParameterSpec is required"); }
        @Override protected void engineInit(int keySize, SecureRandom random) { throw new IllegalStateException("a KeyGenParameterSpec is required"); }
        @Override protected SecretKey engineGenerateKey() {
            try {
                KeyGenerator g = KeyGenerator.getInstance("AES", "SunJCE");
                g.init(spec.getKeySize(), random == null ? new SecureRandom() : random);
                SecretKey k = g.generateKey();
                keys.put(spec.getKeystoreAlias(), k);
                return k;
            } catch (Exception e) { throw new IllegalStateException(e); }
        }
    }
}
