package com.mivetix.core.mod;

/**
 * A known conflict between a mod and another mod.
 */
public record Conflict(String modId, String conflictingModId, String description, String type) {}
