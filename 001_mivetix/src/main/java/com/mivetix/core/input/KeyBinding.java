package com.mivetix.core.input;

/**
 * A key with its modifier bits, in the context where it applies.
 */
public record KeyBinding(int keyCode, int modifiers, InputContext context) {

    public boolean matches(int keyCode, int modifiers) {
        return this.keyCode == keyCode && this.modifiers == modifiers;
    }
}
