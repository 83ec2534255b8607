/*
 * A launch outcome: success flag, session id and a message.
 */
package com.mivetix.core.androidlauncher;

public record LaunchStatus(boolean success, String sessionId, String message) {
}
