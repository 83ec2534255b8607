package com.mivetix.core.cicd;

/**
 * An artifact's signature, with the key and algorithm named for it.
 */
public record SignatureResult(byte[] signature, String keyId, String algorithm, long signedAt) {}
