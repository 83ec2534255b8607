package com.mivetix.core.cicd;

/**
 * The signing key in use: its id, algorithm, how many times keys were rotated, and whether it
 * expired.
 */
public record KeyInfo(String keyId, String algorithm, String generation, boolean expired) {}
