/*
 * A user's id, name, email and avatar, and whether biometrics are turned on.
 */
package com.mivetix.core.ioscompanion;

public record UserProfile(String userId, String username, String email, String avatar, boolean biometricsEnabled) {
}
