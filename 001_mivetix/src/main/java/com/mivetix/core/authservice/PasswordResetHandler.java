package com.mivetix.core.authservice;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Handles password reset requests.
 * Thread-safe using ConcurrentHashMap.
 */
public class PasswordResetHandler {

    private static final Logger log = LoggerFactory.getLogger(PasswordResetHandler.class);

    private final Map<String, String> userEmails = new ConcurrentHashMap<>();
    private final Map<String, ResetRequest> resetTokens = new ConcurrentHashMap<>();

    public PasswordResetHandler() {
        userEmails.put("user_default", "user@mail.example");
    }

    /**
     * Requests a password reset for the given email address.
     *
     * @param email the email address
     * @return the password reset request result
     */
    public ResetRequestResult requestReset(String email) {
        if (email == null || email.isBlank()) {
            return new ResetRequestResult(false, "Email is required");
        }

        // Find the user by email
        String userId = userEmails.entrySet().stream()
                .filter(e -> email.equals(e.getValue()))
                .map(Map.Entry::getKey)
                .findFirst()
                .orElse(null);

        if (userId == null) {
            return new ResetRequestResult(false, "Email not found");
        }

        String token = "reset_" + UUID.randomUUID().toString().replace("-", "");
        ResetRequest request = new ResetRequest(
                email,
                token,
                System.currentTimeMillis() + 3600000L,
                false
        );
        resetTokens.put(token, request);
        log.info("Password reset requested for: {}", email);
        return new ResetRequestResult(true, "Reset email sent");
    }

    /**
     * Validates a password reset token.
     *
     * @param token the reset token
     * @return true if the token is valid and not expired or already used
     */
    public boolean validateResetToken(String token) {
        if (token == null) {
            return false;
        }
        ResetRequest request = resetTokens.get(token);
        if (request == null) {
            return false;
        }
        if (request.used()) {
            return false;
        }
        if (System.currentTimeMillis() > request.expiresAt()) {
            return false;
        }
        return true;
    }

    /**
     * Marks the reset token as used if it is valid and the new password is long enough.
     *
     * @param token       the reset token
     * @param newPassword the new password
     * @return true if the reset was completed
     */
    public boolean resetPassword(String token, String newPassword) {
        if (token == null || newPassword == null || newPassword.length() < 6) {
            return false;
        }
        if (!validateResetToken(token)) {
            return false;
        }

        ResetRequest request = resetTokens.get(token);
        ResetRequest used = new ResetRequest(
                request.email(),
                request.token(),
                request.expiresAt(),
                true
        );
        if (request.used() || !resetTokens.replace(token, request, used)) {
            return false;
        }
        log.info("Password reset completed for token: {}", token);
        return true;
    }

    /**
     * Returns the reset requests for an email address.
     *
     * @param email the email address
     * @return an unmodifiable list of reset requests
     */
    public List<ResetRequest> getResetRequests(String email) {
        if (email == null) {
            return List.of();
        }
        return resetTokens.values().stream()
                .filter(r -> email.equals(r.email()))
                .collect(Collectors.toUnmodifiableList());
    }

    /**
     * Adds a user email mapping.
     *
     * @param userId the user identifier
     * @param email  the email address
     */
    public void addUserEmail(String userId, String email) {
        if (userId != null && email != null) {
            userEmails.put(userId, email);
        }
    }

    /**
     * Represents the result of a password reset request.
     */
    public record ResetRequestResult(
            boolean sent,
            String message
    ) {
    }

    /**
     * Represents a password reset request.
     */
    public record ResetRequest(
            String email,
            String token,
            long expiresAt,
            boolean used
    ) {
    }
}
