package com.mivetix.core.expansion;

/**
 * A place where extensions can plug in, under a generated id.
 */
public record ExtensionPoint(String extensionId, String name, String description, String version,
                             boolean deprecated, long registeredAt) {}
