/*
 * Holds the login state for one account in separate thread-visible fields: a session token, an
 * authenticated flag, a biometrics setting and the current profile. login fills the token, flag
 * and profile, logout clears them, and updateProfile replaces only the profile.
 */
package com.mivetix.core.ioscompanion;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class AccountController {
    private static final Logger log = LoggerFactory.getLogger(AccountController.class);
    private final AtomicBoolean authenticated = new AtomicBoolean(false);
    private final AtomicBoolean biometricsEnabled = new AtomicBoolean(false);
    private final AtomicReference<String> sessionToken = new AtomicReference<>();
    private volatile UserProfile currentProfile;

    public boolean login(String token) {
        // A null or blank token returns false and leaves any earlier session untouched.
        if (token == null || token.isBlank()) return false;
        sessionToken.set(token);
        authenticated.set(true);
        // The user id comes from the token's hash: token "abc" hashes to 96354, giving
        // "user_96354". The biometrics flag is copied now, so a later enableBiometrics does not
        // change this profile.
        currentProfile = new UserProfile("user_" + token.hashCode(), "player", "player@example.com", "default.png", biometricsEnabled.get());
        log.info("iOS account logged in");
        return true;
    }

    /**
     * The biometrics setting is kept across logout and carries into the next login's profile.
     */
    public void logout() {
        sessionToken.set(null);
        authenticated.set(false);
        currentProfile = null;
        log.info("iOS account logged out");
    }

    public UserProfile getProfile() { return currentProfile; }

    public void updateProfile(UserProfile profile) {
        if (profile != null) {
            currentProfile = profile;
            log.info("Profile updated: {}", profile.userId());
        }
    }

    public boolean isAuthenticated() { return authenticated.get(); }
    public String getSessionToken() { return sessionToken.get(); }

    public void enableBiometrics(boolean enabled) {
        biometricsEnabled.set(enabled);
        log.info("Biometrics {}", enabled ? "enabled" : "disabled");
    }

    public boolean isBiometricsEnabled() { return biometricsEnabled.get(); }
}
