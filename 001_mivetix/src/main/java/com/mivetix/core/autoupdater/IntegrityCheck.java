/*
 * An integrity check outcome with a message and its timestamp.
 */
package com.mivetix.core.autoupdater;

public record IntegrityCheck(boolean valid, String message, long timestamp) {}
