package com.mivetix.core.lan;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Security service for LAN operations.
 * Handles device authentication, trust management, and data encoding.
 */
public class LANSecurityService {

    private static final Logger log = LoggerFactory.getLogger(LANSecurityService.class);

    private final Map<String, Boolean> trustedDevices = new ConcurrentHashMap<>();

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

        // Simulate authentication - tokens longer than 8 chars are valid
        boolean authenticated = token.length() > 8;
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
     * Encodes data using Base64; this is not real encryption.
     *
     * @param data the data to encrypt
     * @return encoded data
     */
    public String encryptData(String data) {
        if (data == null) {
            return null;
        }
        return Base64.getEncoder().encodeToString(data.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Decodes Base64 data produced by {@link #encryptData(String)}.
     *
     * @param encrypted the encrypted data
     * @return decoded data, or null if the input is not valid Base64
     */
    public String decryptData(String encrypted) {
        if (encrypted == null) {
            return null;
        }
        try {
            byte[] decoded = Base64.getDecoder().decode(encrypted);
            return new String(decoded, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            log.warn("Decryption failed: invalid data");
            return null;
        }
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
