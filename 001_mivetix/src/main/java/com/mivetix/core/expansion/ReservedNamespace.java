package com.mivetix.core.expansion;

/**
 * A namespace held by its owner.
 */
public record ReservedNamespace(String namespace, String owner, String description, long reservedAt) {}
