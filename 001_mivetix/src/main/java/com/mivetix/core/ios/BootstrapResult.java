/*
 * The outcome of a bootstrap: success, its duration in milliseconds and a message.
 */
package com.mivetix.core.ios;

public record BootstrapResult(boolean success, long durationMs, String message) {
}
