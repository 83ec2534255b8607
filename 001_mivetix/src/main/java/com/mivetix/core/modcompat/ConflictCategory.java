package com.mivetix.core.modcompat;

/**
 * What a conflict is about.
 */
public enum ConflictCategory {
    LIFECYCLE
}
