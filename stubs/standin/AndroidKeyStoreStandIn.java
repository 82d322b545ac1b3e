/*
 * Registers a JCA provider named AndroidKeyStore: its RSA generator files each new pair in KEYS
 * under the spec's alias, and its key store answers from that same map.
 */
package standin;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.*;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

// Stand-in for the device's AndroidKeyStore (a JCA provider that Robolectric lacks), with just what
// Auth0's SecureCredentialsManager calls: a KeyStore and an "RSA" KeyPairGenerator taking a
// KeyGenParameterSpec. Keys are the JDK's RSA keys, kept in memory.
public class AndroidKeyStoreStandIn extends Provider {

    static final Map<String, KeyPair> KEYS = new ConcurrentHashMap<>();

    public static void register() {
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new AndroidKeyStoreStandIn());
        }
    }

    public AndroidKeyStoreStandIn() {
        super("AndroidKeyStore", "1.0", "stand-in for the device's AndroidKeyStore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.RSA", Generator.class.getName());
    }

    public static class Generator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec mSpec;

        public void initialize(AlgorithmParameterSpec params, SecureRandom random) { mSpec = (KeyGenParameterSpec) params; }
        public void initialize(int keySize, SecureRandom random) { throw new UnsupportedOperationException(); }

        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                // Only the spec's key size is read; the purposes, paddings and digests it sets are
                // ignored, while the real AndroidKeyStore enforces them on the key.
                generator.initialize(mSpec.getKeySize());
                KeyPair keyPair = generator.generateKeyPair();
                KEYS.put(mSpec.getKeystoreAlias(), keyPair);
                return keyPair;
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    // Serves the calls above; the rest of a key store is not used here.
    public static class Store extends KeyStoreSpi {
        public Key engineGetKey(String alias, char[] password) { return KEYS.containsKey(alias) ? KEYS.get(alias).getPrivate() : null; }
        public Certificate engineGetCertificate(String alias) { return KEYS.containsKey(alias) ? new PublicKeyCertificate(KEYS.get(alias).getPublic()) : null; }
        public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        public void engineLoad(InputStream stream, char[] password) { }
        public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        public int engineSize() { return KEYS.size(); }
        public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        public boolean engineIsCertificateEntry(String alias) { return false; }

        public Certificate[] engineGetCertificateChain(String alias) { throw new UnsupportedOperationException(); }
        public Date engineGetCreationDate(String alias) { throw new UnsupportedOperationException(); }
        public String engineGetCertificateAlias(Certificate cert) { throw new UnsupportedOperationException(); }
        public void engineSetKeyEntry(String alias, Key key, char[] pw, Certificate[] chain) { throw new UnsupportedOperationException(); }
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
    }

    // A key pair's certificate as far as the SDK uses it: it hands out the public key.
    static class PublicKeyCertificate extends Certificate {
        private final PublicKey mPublicKey;

        PublicKeyCertificate(PublicKey publicKey) {
            super("X.509");
            mPublicKey = publicKey;
        }

        public PublicKey getPublicKey() { return mPublicKey; }
        public byte[] getEncoded() { return mPublicKey.getEncoded(); }
        /**
         * Both verify methods accept any key without checking, whereas an X.509 certificate throws
         * on a signature that does not match.
         */
        public void verify(PublicKey key) { }
        public void verify(PublicKey key, String sigProvider) { }
        public String toString() { return "stand-in certificate"; }
    }
}
