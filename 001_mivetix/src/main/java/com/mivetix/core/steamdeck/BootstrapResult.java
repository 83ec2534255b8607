/*
 * Outcome of a platform bootstrap: success, duration and a message.
 */
package com.mivetix.core.steamdeck;

public record BootstrapResult(boolean success, long durationMs, String message) {
}
