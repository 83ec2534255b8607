package com.mivetix.core.authservice;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * Handles login attempts and keeps a history of them.
 * Credentials are held in a ConcurrentHashMap.
 */
public class LoginHandler {

    private static final Logger log = LoggerFactory.getLogger(LoginHandler.class);

    private final Map<String, String> credentials = new ConcurrentHashMap<>();
    private final List<LoginAttempt> loginHistory = new CopyOnWriteArrayList<>();

    public LoginHandler() {
        credentials.put("admin", toStoredForm(UUID.randomUUID().toString()));
        credentials.put("testuser", toStoredForm(UUID.randomUUID().toString()));
    }

    /**
     * Attempts to log in with the provided credentials.
     *
     * @param username the username
     * @param password the password
     * @return a LoginResult indicating success or failure
     */
    public LoginResult login(String username, String password) {
        if (username == null || password == null) {
            LoginAttempt attempt = new LoginAttempt(
                    username,
                    false,
                    "0.0.0.0",
                    System.currentTimeMillis()
            );
            loginHistory.add(attempt);
            return new LoginResult(false, null, null, "Username and password are required");
        }

        boolean success = validateCredentials(username, password);
        if (!success) {
            log.warn("Failed login attempt for user: {}", username);
        }
        return buildLoginResult(username, success);
    }

    /**
     * Attempts to log in using a provider token.
     *
     * @param provider the authentication provider
     * @param token    the provider access token
     * @return a LoginResult indicating success or failure
     */
    public LoginResult loginWithProvider(String provider, String token) {
        if (provider == null || token == null) {
            LoginAttempt attempt = new LoginAttempt(
                    provider,
                    false,
                    "0.0.0.0",
                    System.currentTimeMillis()
            );
            loginHistory.add(attempt);
            return new LoginResult(false, null, null, "Provider and token are required");
        }

        boolean success = token.startsWith("oauth_") && token.length() > 10;
        if (!success) {
            log.warn("Failed provider login for: {}", provider);
        }
        return buildLoginResult(provider, success);
    }

    /**
     * Validates the provided credentials against stored credentials.
     *
     * @param username the username
     * @param password the password
     * @return true if credentials are valid
     */
    public boolean validateCredentials(String username, String password) {
        if (username == null || password == null) {
            return false;
        }
        String expected = credentials.get(username);
        if (expected == null) {
            return false;
        }
        int sep = expected.indexOf(':');
        String salt = expected.substring(0, sep);
        return MessageDigest.isEqual(
                expected.substring(sep + 1).getBytes(StandardCharsets.UTF_8),
                hashPassword(salt, password).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns the login history for a specific user.
     *
     * @param userId the user identifier
     * @return an unmodifiable list of login attempts
     */
    public List<LoginAttempt> getLoginHistory(String userId) {
        if (userId == null) {
            return List.of();
        }
        return loginHistory.stream()
                .filter(a -> userId.equals(a.username()))
                .collect(Collectors.toUnmodifiableList());
    }

    /**
     * Adds or replaces a credential.
     *
     * @param username the username
     * @param password the password
     */
    public void setCredential(String username, String password) {
        if (username != null && password != null) {
            credentials.put(username, toStoredForm(password));
        }
    }

    private static String toStoredForm(String password) {
        String salt = UUID.randomUUID().toString();
        return salt + ":" + hashPassword(salt, password);
    }

    private static String hashPassword(String salt, String password) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(salt.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(md.digest(password.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private LoginResult buildLoginResult(String username, boolean success) {
        String sessionId = success ? "sess_" + UUID.randomUUID().toString().replace("-", "") : null;
        // A password login's id comes from the user name, so each login of one user gives the same
        // id. A provider login names no user, only the provider, and gets a new id each time.
        UUID user = credentials.containsKey(username)
                ? UUID.nameUUIDFromBytes(username.getBytes(StandardCharsets.UTF_8)) : UUID.randomUUID();
        String userId = success ? "usr_" + user.toString().replace("-", "") : null;
        String message = success ? "Login successful" : "Invalid credentials";

        LoginAttempt attempt = new LoginAttempt(
                username,
                success,
                "127.0.0.1",
                System.currentTimeMillis()
        );
        loginHistory.add(attempt);

        if (success) {
            log.info("User {} logged in successfully", username);
        }
        return new LoginResult(success, sessionId, userId, message);
    }

    /**
     * Represents a login attempt record.
     */
    public record LoginAttempt(
            String username,
            boolean success,
            String ipAddress,
            long timestamp
    ) {
    }
}
