// Stand-in for the device's Android Keystore: an in-memory JCA provider named "AndroidKeyStore".
package com.cymevio.stubs.keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * JVM runs have no Android Keystore. This provider offers KeyStore "AndroidKeyStore", and the
 * KeyPairGenerator "RSA" and KeyGenerator "AES" that take a {@link KeyGenParameterSpec}: keys are
 * made by the JDK's own providers and kept in memory for the process under the spec's alias, so the
 * JDK's Cipher and Signature use them (RSA/ECB/OAEP..., AES/GCM/NoPadding, RSASSA-PSS). Purposes
 * and paddings in the spec are not enforced; keys are generated only, never imported.
 */
public final class AndroidKeyStoreProvider extends Provider {

    public static final String NAME = "AndroidKeyStore";

    private static final Map<String, Stored> ENTRIES = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "In-memory stand-in for the Android Keystore");
        // Only RSA pairs and AES keys are registered here; the Android Keystore also generates EC
        // pairs and HMAC keys, and asking this provider for those throws NoSuchAlgorithmException.
        putService(new SpiService(this, "KeyStore", NAME, Store::new));
        putService(new SpiService(this, "KeyPairGenerator", "RSA", () -> new PairGenerator("RSA")));
        putService(new SpiService(this, "KeyGenerator", "AES", () -> new SecretGenerator("AES")));
    }

    /**
     * Adds the provider to the JVM once per class loader: a provider left by another Robolectric
     * sandbox knows that sandbox's KeyGenParameterSpec only, so it is replaced.
     */
    public static synchronized void install() {
        java.security.Provider installed = Security.getProvider(NAME);
        if (installed != null && installed.getClass() == AndroidKeyStoreProvider.class) return;
        if (installed != null) Security.removeProvider(NAME);
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    /** Forgets every stored key, as a fresh device would have none. */
    public static void forgetAllKeys() {
        ENTRIES.clear();
    }

    private static final class Stored {
        final KeyStore.Entry entry;
        final Date created = new Date();

        Stored(KeyStore.Entry entry) {
            this.entry = entry;
        }
    }

    private static final class SpiService extends Service {
        private final Supplier<Object> factory;

        SpiService(Provider provider, String type, String algorithm, Supplier<Object> factory) {
            super(provider, type, algorithm, factory.getClass().getName(), null, null);
            this.factory = factory;
        }

        @Override
        public Object newInstance(Object constructorParameter) {
            return factory.get();
        }
    }

    /** The public key of a generated pair, as the certificate the Keystore keeps with it; only its public key is read. */
    private static final class PublicKeyCertificate extends Certificate {
        private final PublicKey publicKey;

        PublicKeyCertificate(PublicKey publicKey) {
            super("X.509");
            this.publicKey = publicKey;
        }

        @Override
        public byte[] getEncoded() {
            // The Android Keystore gives a generated pair a self-signed X.509 certificate that
            // encodes and verifies; this one has neither, so code that reads more of the chain
            // than its public key fails here.
            throw new UnsupportedOperationException("the stand-in keeps no X.509 encoding");
        }

        @Override
        public void verify(PublicKey key) {
            throw new UnsupportedOperationException("the stand-in's certificate carries no signature");
        }

        @Override
        public void verify(PublicKey key, String sigProvider) {
            throw new UnsupportedOperationException("the stand-in's certificate carries no signature");
        }

        @Override
        public String toString() {
            return "PublicKeyCertificate[" + publicKey.getAlgorithm() + "]";
        }

        @Override
        public PublicKey getPublicKey() {
            return publicKey;
        }
    }

    private static KeyGenParameterSpec requireSpec(AlgorithmParameterSpec params)
            throws InvalidAlgorithmParameterException {
        if (!(params instanceof KeyGenParameterSpec)) {
            throw new InvalidAlgorithmParameterException("AndroidKeyStore needs a KeyGenParameterSpec");
        }
        return (KeyGenParameterSpec) params;
    }

    private static final class PairGenerator extends KeyPairGeneratorSpi {
        private final String algorithm;
        private KeyGenParameterSpec spec;

        PairGenerator(String algorithm) {
            this.algorithm = algorithm;
        }

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new IllegalArgumentException("AndroidKeyStore needs a KeyGenParameterSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            spec = requireSpec(params);
        }

        @Override
        public KeyPair generateKeyPair() {
            if (spec == null) {
                throw new IllegalStateException("not initialized");
            }
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
                int size = spec.getKeySize();
                generator.initialize(size > 0 ? size : 2048);
                KeyPair pair = generator.generateKeyPair();
                Certificate[] chain = {new PublicKeyCertificate(pair.getPublic())};
                // The stored and returned keys are plain JDK keys whose getEncoded gives the key
                // bytes, unlike Android Keystore keys, whose private and secret material stays
                // inside and whose getEncoded gives null.
                ENTRIES.put(spec.getKeystoreAlias(), new Stored(new KeyStore.PrivateKeyEntry(pair.getPrivate(), chain)));
                return pair;
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static final class SecretGenerator extends KeyGeneratorSpi {
        private final String algorithm;
        private KeyGenParameterSpec spec;

        SecretGenerator(String algorithm) {
            this.algorithm = algorithm;
        }

        @Override
        protected void engineInit(SecureRandom random) {
            throw new IllegalArgumentException("AndroidKeyStore needs a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            spec = requireSpec(params);
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            throw new IllegalArgumentException("AndroidKeyStore needs a KeyGenParameterSpec");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (spec == null) {
                throw new IllegalStateException("not initialized");
            }
            try {
                KeyGenerator generator = KeyGenerator.getInstance(algorithm);
                int size = spec.getKeySize();
                if (size > 0) {
                    generator.init(size);
                }
                SecretKey key = generator.generateKey();
                ENTRIES.put(spec.getKeystoreAlias(), new Stored(new KeyStore.SecretKeyEntry(key)));
                return key;
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            Stored stored = ENTRIES.get(alias);
            if (stored == null) {
                return null;
            }
            if (stored.entry instanceof KeyStore.PrivateKeyEntry) {
                return ((KeyStore.PrivateKeyEntry) stored.entry).getPrivateKey();
            }
            return stored.entry instanceof KeyStore.SecretKeyEntry
                    ? ((KeyStore.SecretKeyEntry) stored.entry).getSecretKey() : null;
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
            Stored stored = ENTRIES.get(alias);
            return stored == null ? null : stored.entry;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Stored stored = ENTRIES.get(alias);
            return stored != null && stored.entry instanceof KeyStore.PrivateKeyEntry
                    ? ((KeyStore.PrivateKeyEntry) stored.entry).getCertificateChain() : null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Certificate[] chain = engineGetCertificateChain(alias);
            return chain == null ? null : chain[0];
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Stored stored = ENTRIES.get(alias);
            return stored == null ? null : stored.created;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
                throws KeyStoreException {
            // The Android Keystore accepts imported keys through setEntry with a KeyProtection;
            // here any import throws.
            throw new KeyStoreException("keys are generated in the Keystore, not imported");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("keys are generated in the Keystore, not imported");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            // The Android Keystore can hold trusted certificate entries; this stub throws instead.
            throw new KeyStoreException("certificate entries are not supported");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(ENTRIES.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return ENTRIES.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            throw new UnsupportedOperationException("certificate aliases are not looked up");
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("the Android Keystore is not stored to a stream");
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }
}
