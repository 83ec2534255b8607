package com.mivetix.core.authservice;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages multi-factor authentication.
 * Thread-safe using ConcurrentHashMap.
 */
public class MfaManager {

    private static final Logger log = LoggerFactory.getLogger(MfaManager.class);

    private final Map<String, Boolean> mfaEnabled = new ConcurrentHashMap<>();
    private final Map<String, String> mfaMethods = new ConcurrentHashMap<>();
    private final Map<String, String> mfaSecrets = new ConcurrentHashMap<>();
    private final Map<String, String> pendingCodes = new ConcurrentHashMap<>();

    /**
     * Enables MFA for a user.
     *
     * @param userId          the user identifier
     * @param preferredMethod the preferred MFA method
     * @return true if MFA was enabled successfully
     */
    public boolean enableMfa(String userId, String preferredMethod) {
        if (userId == null || preferredMethod == null) {
            return false;
        }
        mfaEnabled.put(userId, true);
        mfaMethods.put(userId, preferredMethod);
        log.info("MFA enabled for user {} using method {}", userId, preferredMethod);
        return true;
    }

    /**
     * Disables MFA for a user.
     *
     * @param userId the user identifier
     * @return true if MFA was disabled
     */
    public boolean disableMfa(String userId) {
        if (userId == null) {
            return false;
        }
        boolean existed = mfaEnabled.containsKey(userId);
        mfaEnabled.remove(userId);
        mfaMethods.remove(userId);
        mfaSecrets.remove(userId);
        pendingCodes.remove(userId);
        if (existed) {
            log.info("MFA disabled for user {}", userId);
        }
        return existed;
    }

    /**
     * Checks if MFA is enabled for a user.
     *
     * @param userId the user identifier
     * @return true if MFA is enabled
     */
    public boolean isMfaEnabled(String userId) {
        if (userId == null) {
            return false;
        }
        return mfaEnabled.getOrDefault(userId, false);
    }

    /**
     * Verifies an MFA code.
     *
     * @param userId the user identifier
     * @param code   the MFA code to verify
     * @return true if the code is valid
     */
    public boolean verifyMfaCode(String userId, String code) {
        if (userId == null || code == null) {
            return false;
        }
        String expected = pendingCodes.get(userId);
        if (expected != null && expected.equals(code)) {
            return pendingCodes.remove(userId, code);
        }
        return false;
    }

    /**
     * Generates a new MFA secret for a user.
     *
     * @param userId the user identifier
     * @return the generated secret
     */
    public String generateMfaSecret(String userId) {
        if (userId == null) {
            return null;
        }
        String secret = UUID.randomUUID().toString().replace("-", "");
        mfaSecrets.put(userId, secret);
        String code = UUID.randomUUID().toString().replace("-", "").substring(0, 6);
        pendingCodes.put(userId, code);
        log.debug("MFA secret generated for user {}, code sent: {}", userId, code);
        return secret;
    }

    /**
     * Gets the active MFA method for a user.
     *
     * @param userId the user identifier
     * @return the MFA method name, or null if not enabled
     */
    public String getMfaMethod(String userId) {
        if (userId == null) {
            return null;
        }
        return mfaMethods.get(userId);
    }
}
