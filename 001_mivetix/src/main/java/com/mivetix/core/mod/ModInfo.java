package com.mivetix.core.mod;

/**
 * An installed mod and whether it is enabled.
 */
public record ModInfo(String id, String name, String version, String loader, String author,
                      String description, boolean enabled) {}
