package com.mivetix.core.macro;

import java.util.List;

/**
 * A named sequence of actions played back in order.
 */
public record Macro(String id, String name, boolean enabled, List<MacroAction> actions) {

    public Macro {
        actions = List.copyOf(actions);
    }

    public boolean isEnabled() {
        return enabled;
    }
}
