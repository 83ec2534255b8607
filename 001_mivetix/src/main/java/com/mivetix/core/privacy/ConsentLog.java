/*
 * One consent decision: whether the user granted the named purpose, and when.
 */
package com.mivetix.core.privacy;

public record ConsentLog(String userId, String purpose, boolean granted, long timestamp) {
}
