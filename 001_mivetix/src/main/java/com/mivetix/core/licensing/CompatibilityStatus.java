/*
 * Whether something is compatible, with an explanatory message.
 */
package com.mivetix.core.licensing;

public record CompatibilityStatus(boolean compatible, String message) {
}
