package com.mivetix.core.mod;

/**
 * Whether a mod works with a Minecraft version, and the loader it is registered under.
 */
public record CompatibilityCheck(String modId, String mcVersion, boolean compatible, String loader) {}
