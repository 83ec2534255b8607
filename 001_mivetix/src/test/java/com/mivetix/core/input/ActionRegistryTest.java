/*
 * Checks that actions are keyed by id, that bindings resolve only on an exact key, modifier and
 * context match, and that unregistering an action takes its bindings with it.
 */
package com.mivetix.core.input;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ActionRegistryTest {

    @Test
    void firstRegistrationWinsModifiersMustMatchAndUnregisterDropsBindings() {
        ActionRegistry actions = new ActionRegistry();
        InputAction chat = new InputAction("chat", "Chat", "ui", () -> { });
        actions.register(chat);
        // A second action with an id already in use is ignored rather than replacing the first, so
        // the category still holds one action.
        actions.register(new InputAction("chat", "Other", "ui", () -> { }));
        assertSame(chat, actions.getAction("chat"));
        assertEquals(1, actions.getActionsByCategory("ui").size());

        actions.addBinding("chat", new KeyBinding(84, 0, InputContext.GAME));
        // Key code 84 with modifier 1 does not match a binding made with modifier 0, so nothing
        // resolves.
        assertNull(actions.resolve(84, 1, InputContext.GAME));
        assertSame(chat, actions.resolve(84, 0, InputContext.GAME));

        actions.unregister("chat");
        // After unregister, neither resolve nor getBindings finds anything left behind for the
        // removed id.
        assertNull(actions.resolve(84, 0, InputContext.GAME));
        assertTrue(actions.getBindings("chat").isEmpty());
    }
}
