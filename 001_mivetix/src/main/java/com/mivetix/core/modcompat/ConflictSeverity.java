package com.mivetix.core.modcompat;

/**
 * How bad a conflict is; a critical one makes its report critical.
 */
public enum ConflictSeverity {
    WARNING,
    CRITICAL
}
