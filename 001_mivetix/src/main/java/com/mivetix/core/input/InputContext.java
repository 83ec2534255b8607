package com.mivetix.core.input;

/**
 * Where input goes. A GLOBAL binding works in every context.
 */
public enum InputContext {
    GLOBAL, GAME, MENU, CHAT
}
