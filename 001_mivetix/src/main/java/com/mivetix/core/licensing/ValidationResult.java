/*
 * A validation outcome with a message and a timestamp.
 */
package com.mivetix.core.licensing;

public record ValidationResult(boolean valid, String message, long timestamp) {
}
