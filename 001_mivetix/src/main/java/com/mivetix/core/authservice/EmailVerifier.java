package com.mivetix.core.authservice;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Handles email verification.
 * Thread-safe using ConcurrentHashMap.
 */
public class EmailVerifier {

    private static final Logger log = LoggerFactory.getLogger(EmailVerifier.class);

    private final Map<String, Boolean> verifiedAccounts = new ConcurrentHashMap<>();
    private final Map<String, String> verificationCodes = new ConcurrentHashMap<>();

    /**
     * Generates a verification code for the specified address.
     *
     * @param userId the user identifier
     * @param email  the email address to verify
     * @return true if a verification code was generated
     */
    public boolean sendVerification(String userId, String email) {
        if (userId == null || email == null) {
            return false;
        }
        String code = UUID.randomUUID().toString().replace("-", "").substring(0, 8);
        verificationCodes.put(userId, code);
        log.debug("Verification code sent to {} for user {}: {}", email, userId, code);
        return true;
    }

    /**
     * Verifies an email using the provided verification code.
     *
     * @param userId the user identifier
     * @param code   the verification code
     * @return true if the email was successfully verified
     */
    public boolean verifyCode(String userId, String code) {
        if (userId == null || code == null) {
            return false;
        }
        String storedCode = verificationCodes.get(userId);
        if (storedCode != null && storedCode.equals(code)) {
            verifiedAccounts.put(userId, true);
            verificationCodes.remove(userId);
            log.info("Email verified for user: {}", userId);
            return true;
        }
        return false;
    }

    /**
     * Checks if an account is verified.
     *
     * @param userId the user identifier
     * @return true if the account email is verified
     */
    public boolean isVerified(String userId) {
        if (userId == null) {
            return false;
        }
        return verifiedAccounts.getOrDefault(userId, false);
    }

    /**
     * Generates a new verification code for the user.
     *
     * @param userId the user identifier
     * @return true if a new code was generated
     */
    public boolean resendVerification(String userId) {
        if (userId == null) {
            return false;
        }
        String code = UUID.randomUUID().toString().replace("-", "").substring(0, 8);
        verificationCodes.put(userId, code);
        log.debug("Verification code resent for user {}: {}", userId, code);
        return true;
    }

    /**
     * Returns a human-readable verification status.
     *
     * @param userId the user identifier
     * @return a status string: UNKNOWN, VERIFIED, PENDING, or NOT_SENT
     */
    public String verificationStatus(String userId) {
        if (userId == null) {
            return "UNKNOWN";
        }
        if (verifiedAccounts.getOrDefault(userId, false)) {
            return "VERIFIED";
        }
        if (verificationCodes.containsKey(userId)) {
            return "PENDING";
        }
        return "NOT_SENT";
    }
}
