/*
 * A verification result: a validity flag, the package path, the hash computed for it and a
 * message.
 */
package com.mivetix.core.installationmanager;

public record VerificationOutcome(boolean valid, String packagePath, String computedHash, String message) {}
