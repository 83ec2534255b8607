/*
 * Encrypts and decrypts byte arrays with AES-256 in GCM mode, under a key generated once in the
 * constructor. The key has no accessor, so only the same instance can decrypt what it encrypted.
 * encrypt puts a fresh random 12-byte IV in front of the ciphertext and its 128-bit tag, and
 * decrypt reads the IV back from those first 12 bytes.
 */
package com.mivetix.core.cloudsync;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

/**
 * AES-GCM with a key made for this instance. Each output starts with its random 12-byte IV.
 */
public class EncryptionManager {

    private static final int IV_LENGTH = 12;

    private final SecureRandom random = new SecureRandom();
    private final SecretKey key;

    public EncryptionManager() {
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            key = generator.generateKey();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES not available", e);
        }
    }

    public byte[] encrypt(byte[] plain) {
        byte[] iv = new byte[IV_LENGTH];
        // A new IV on every call matters because GCM must never reuse an IV under the same key.
        random.nextBytes(iv);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            // The output is 12 IV bytes plus getOutputSize, which for GCM is the plaintext length
            // plus the 16-byte tag; a 100-byte input gives 128 bytes.
            return ByteBuffer.allocate(IV_LENGTH + cipher.getOutputSize(plain.length))
                    .put(iv).put(cipher.doFinal(plain)).array();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Encryption failed", e);
        }
    }

    /** Throws IllegalArgumentException when the data was changed or made with another key. */
    public byte[] decrypt(byte[] encrypted) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The IV is the first 12 bytes that encrypt wrote, and everything after it is the
            // ciphertext and the tag.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, encrypted, 0, IV_LENGTH));
            return cipher.doFinal(encrypted, IV_LENGTH, encrypted.length - IV_LENGTH);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Cannot decrypt: " + e.getMessage(), e);
        }
    }
}
