package com.mivetix.core.scripting;

/**
 * The limits one runtime runs under: memory in bytes and time in milliseconds.
 */
public record Sandbox(String sandboxId, String runtimeId, long maxMemoryBytes, long maxTimeMs) {}
