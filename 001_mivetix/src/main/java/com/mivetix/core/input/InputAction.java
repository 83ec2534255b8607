package com.mivetix.core.input;

/**
 * Something the player can do by a key: its id, name, category, and the handler that does it.
 */
public record InputAction(String id, String displayName, String category, Runnable handler) {
}
