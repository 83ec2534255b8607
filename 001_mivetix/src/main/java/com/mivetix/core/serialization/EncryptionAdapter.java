/*
 * Encrypts and decrypts byte arrays through named providers held in a concurrent map keyed by the
 * algorithm enum's name, with AES-GCM put there by the constructor. One shared key is set through
 * setEncryptionKey and read at each call, then passed to whichever provider is chosen. The same
 * key must therefore be in place for decrypt as was used for encrypt. NONE, or an algorithm with
 * no registered provider, gives back the input array unchanged.
 */
package com.mivetix.core.serialization;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EncryptionAdapter {

    private static final Logger log = LoggerFactory.getLogger(EncryptionAdapter.class);

    private final Map<String, EncryptionProvider> providers = new ConcurrentHashMap<>();
    /**
     * Volatile so a key set on one thread is seen by calls on others; the array is held as given,
     * not copied.
     */
    private volatile byte[] encryptionKey = new byte[0];

    public interface EncryptionProvider {
        byte[] encrypt(byte[] data, byte[] key);
        byte[] decrypt(byte[] data, byte[] key);
    }

    /**
     * AES-GCM is there by default, done with the JDK's cipher. The key must be 16, 24 or 32 bytes;
     * each message is its random 12-byte IV followed by the ciphertext and tag.
     */
    public EncryptionAdapter() {
        registerProvider(EncryptionAlgorithm.AES_GCM.name(), new EncryptionProvider() {
            public byte[] encrypt(byte[] data, byte[] key) {
                // A fresh random IV for every message, so encrypting the same bytes twice gives
                // different output.
                byte[] iv = new byte[12];
                new SecureRandom().nextBytes(iv);
                byte[] sealed = aesGcm(Cipher.ENCRYPT_MODE, key, iv, data);
                // Copies the IV into a longer array and appends the sealed bytes. For example, 100
                // bytes of input seal to 116 (a 16-byte tag from the 128-bit tag length) and leave
                // as 128.
                byte[] out = Arrays.copyOf(iv, iv.length + sealed.length);
                System.arraycopy(sealed, 0, out, iv.length, sealed.length);
                return out;
            }

            public byte[] decrypt(byte[] data, byte[] key) {
                // Splits the first 12 bytes off as the IV and decrypts the rest. A wrong key or
                // altered bytes fail the tag check in doFinal and come back as
                // IllegalStateException.
                return aesGcm(Cipher.DECRYPT_MODE, key, Arrays.copyOf(data, 12),
                        Arrays.copyOfRange(data, 12, data.length));
            }
        });
    }

    private static byte[] aesGcm(int mode, byte[] key, byte[] iv, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES-GCM failed: " + e.getMessage(), e);
        }
    }

    public void registerProvider(String name, EncryptionProvider provider) {
        providers.put(name, provider);
    }

    public void setEncryptionKey(byte[] key) {
        this.encryptionKey = key;
    }

    public byte[] encrypt(byte[] data, EncryptionAlgorithm algorithm) {
        if (algorithm == EncryptionAlgorithm.NONE) return data;
        EncryptionProvider provider = providers.get(algorithm.name());
        if (provider != null) {
            log.debug("Encrypting {} bytes with {}", data.length, algorithm);
            return provider.encrypt(data, encryptionKey);
        }
        log.debug("No provider for {}, returning raw data", algorithm);
        return data;
    }

    public byte[] decrypt(byte[] data, EncryptionAlgorithm algorithm) {
        if (algorithm == EncryptionAlgorithm.NONE) return data;
        EncryptionProvider provider = providers.get(algorithm.name());
        if (provider != null) {
            log.debug("Decrypting {} bytes with {}", data.length, algorithm);
            return provider.decrypt(data, encryptionKey);
        }
        log.debug("No provider for {}, returning raw data", algorithm);
        return data;
    }
}
