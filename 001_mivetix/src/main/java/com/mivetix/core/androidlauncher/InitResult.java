/*
 * Whether initialization succeeded, with a message describing the outcome.
 */
package com.mivetix.core.androidlauncher;

public record InitResult(boolean success, String message) {
}
