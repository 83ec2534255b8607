package com.mivetix.core.lan;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Security service for LAN operations.
 * Handles device authentication, trust management, and data encryption.
 */
public class LANSecurityService {

    private static final Logger log = LoggerFactory.getLogger(LANSecurityService.class);

    private static final int NONCE_BYTES = 12;

    private final Map<String, Boolean> trustedDevices = new ConcurrentHashMap<>();
    private final SecretKey key = lanKey();
    private final SecureRandom random = new SecureRandom();

    /**
     * Authenticates a device using its device ID and authentication token.
     *
     * @param deviceId the device identifier
     * @param token    the authentication token
     * @return true if authentication is successful
     */
    public boolean authenticateDevice(String deviceId, String token) {
        if (deviceId == null || token == null) {
            return false;
        }

        // The token is the device id sealed by encryptData with the LAN's key, so only a device
        // holding that key can make it.
        boolean authenticated = deviceId.equals(decryptData(token));
        if (authenticated) {
            log.info("Device authenticated: {}", deviceId);
        } else {
            log.warn("Device authentication failed: {}", deviceId);
        }
        return authenticated;
    }

    /**
     * Establishes trust with a device.
     *
     * @param deviceId the device to trust
     * @return true if trust was established
     */
    public boolean establishTrust(String deviceId) {
        trustedDevices.put(deviceId, true);
        log.info("Trust established: {}", deviceId);
        return true;
    }

    /**
     * Checks if a device is trusted.
     *
     * @param deviceId the device identifier
     * @return true if the device is trusted
     */
    public boolean isTrusted(String deviceId) {
        return trustedDevices.getOrDefault(deviceId, false);
    }

    /**
     * Revokes trust from a device.
     *
     * @param deviceId the device to untrust
     * @return true if trust was revoked
     */
    public boolean revokeTrust(String deviceId) {
        Boolean removed = trustedDevices.remove(deviceId);
        if (removed != null) {
            log.info("Trust revoked: {}", deviceId);
            return true;
        }
        return false;
    }

    /**
     * Gets all trusted device IDs.
     *
     * @return list of trusted device IDs
     */
    public List<String> getTrustedDevices() {
        return trustedDevices.entrySet().stream()
                .filter(Map.Entry::getValue)
                .map(Map.Entry::getKey)
                .toList();
    }

    /**
     * Encrypts data with the LAN's key (AES-GCM, a fresh nonce each time), as Base64 of the nonce
     * followed by the sealed bytes.
     *
     * @param data the data to encrypt
     * @return encrypted data
     */
    public String encryptData(String data) {
        if (data == null) {
            return null;
        }
        byte[] nonce = new byte[NONCE_BYTES];
        random.nextBytes(nonce);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, nonce));
            byte[] sealed = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
            byte[] out = Arrays.copyOf(nonce, NONCE_BYTES + sealed.length);
            System.arraycopy(sealed, 0, out, NONCE_BYTES, sealed.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES-GCM is not available", e);
        }
    }

    /**
     * Decrypts data produced by {@link #encryptData(String)} with the same key.
     *
     * @param encrypted the encrypted data
     * @return decrypted data, or null if the input is not valid or was sealed with another key
     */
    public String decryptData(String encrypted) {
        if (encrypted == null) {
            return null;
        }
        try {
            byte[] all = Base64.getDecoder().decode(encrypted);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, all, 0, NONCE_BYTES));
            return new String(cipher.doFinal(all, NONCE_BYTES, all.length - NONCE_BYTES), StandardCharsets.UTF_8);
        } catch (RuntimeException | GeneralSecurityException e) {
            log.warn("Decryption failed: invalid data");
            return null;
        }
    }

    /**
     * The key the devices of this LAN share, made from the passphrase setting hero.client.lan.key.
     * Without it the key is random, and only this service can read what it encrypts.
     */
    private static SecretKey lanKey() {
        String passphrase = System.getProperty("hero.client.lan.key");
        byte[] bytes = new byte[32];
        if (passphrase == null) {
            new SecureRandom().nextBytes(bytes);
        } else {
            try {
                bytes = MessageDigest.getInstance("SHA-256").digest(passphrase.getBytes(StandardCharsets.UTF_8));
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException("SHA-256 is not available", e);
            }
        }
        return new SecretKeySpec(bytes, "AES");
    }

    /**
     * Returns the internal trusted devices map.
     *
     * @return the trusted devices map
     */
    Map<String, Boolean> getTrustedDevicesMap() {
        return trustedDevices;
    }
}
