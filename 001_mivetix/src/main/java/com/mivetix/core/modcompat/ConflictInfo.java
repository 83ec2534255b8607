package com.mivetix.core.modcompat;

/**
 * One conflict found between mods, with what to do about it.
 */
public record ConflictInfo(ConflictCategory category, ConflictSeverity severity, String description,
                           String affectedMod, String recommendation) {}
