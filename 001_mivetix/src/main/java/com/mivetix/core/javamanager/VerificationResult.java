/*
 * Whether a verification passed, the hash it produced and when it ran.
 */
package com.mivetix.core.javamanager;

public record VerificationResult(boolean valid, String hash, long timestamp) {}
