package com.mivetix.core.privacy;

/**
 * How a type of data is handled: its category, how many days it is kept, and whether it is stored
 * encrypted and counts as sensitive.
 */
public record DataClass(String dataType, String category, long retentionDays, boolean encrypted, boolean sensitive) {
}
