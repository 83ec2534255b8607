package com.mivetix.core.copyright;

/**
 * The licence an asset is held under: its identifier (such as "MIT"), the holder, and the expiry
 * in epoch milliseconds.
 */
public record LicenseProfile(String license, String holder, long expiryDate) {}
