package com.mivetix.core.migrationtools;

/**
 * The checksum computed for an asset and whether the check passed.
 */
public record VerificationResult(String assetPath, boolean passed, String checksum, String message) {}
