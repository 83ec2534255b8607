/*
 * A user's id together with their email address.
 */
package com.mivetix.core.userservice;

public record UserProfile(String userId, String email) {
}
