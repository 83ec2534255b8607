package com.mivetix.modules.creator.validator;

/**
 * Validation error severity level.
 */
public enum Severity {
    /**
     * LootTableValidator uses ERROR for most problems and WARN for unknown function names.
     */
    ERROR,
    WARN,
    HINT
}
