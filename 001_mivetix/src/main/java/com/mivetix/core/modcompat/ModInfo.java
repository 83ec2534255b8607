package com.mivetix.core.modcompat;

/**
 * A mod detected in the game, with the loader and API version it was built for.
 */
public record ModInfo(String modId, String name, String version, String loader, String apiVersion) {}
