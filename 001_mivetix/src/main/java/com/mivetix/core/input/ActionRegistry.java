/*
 * Keeps input actions by id and, beside each, a list of key bindings, and maps a key press to an
 * action. register creates an action's empty binding list, addBinding appends to it, and resolve
 * scans every list for a binding that fits the key in the active or global context. Both maps are
 * concurrent and the binding lists copy on write, so lookups can run while bindings change.
 */
package com.mivetix.core.input;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ActionRegistry {
    private static final Logger log = LoggerFactory.getLogger(ActionRegistry.class);
    private final Map<String, InputAction> actions = new ConcurrentHashMap<>();
    private final Map<String, List<KeyBinding>> bindings = new ConcurrentHashMap<>();

    /**
     * A second action with an id already present is logged and ignored; the first action and its
     * bindings stay.
     */
    public void register(InputAction action) {
        String id = action.id();
        if (actions.containsKey(id)) {
            log.warn("Action already registered: {}", id);
            return;
        }
        actions.put(id, action);
        bindings.put(id, new CopyOnWriteArrayList<>());
        log.info("Registered input action: {} ({})", action.displayName(), id);
    }

    /**
     * Removes the action's bindings with it, so resolve can no longer return that action.
     */
    public void unregister(String id) {
        actions.remove(id);
        bindings.remove(id);
    }

    public InputAction getAction(String id) {
        return actions.get(id);
    }

    public List<InputAction> getAllActions() {
        return List.copyOf(actions.values());
    }

    public List<InputAction> getActionsByCategory(String category) {
        return actions.values().stream()
                .filter(a -> a.category().equals(category))
                .toList();
    }

    /**
     * Creates the list when the id has none, so bindings can be added before their action is
     * registered; resolve then returns null on a match for such an id.
     */
    public void addBinding(String actionId, KeyBinding binding) {
        bindings.computeIfAbsent(actionId, k -> new CopyOnWriteArrayList<>()).add(binding);
    }

    public void removeBinding(String actionId, KeyBinding binding) {
        List<KeyBinding> actionBindings = bindings.get(actionId);
        if (actionBindings != null) {
            actionBindings.remove(binding);
        }
    }

    public List<KeyBinding> getBindings(String actionId) {
        return List.copyOf(bindings.getOrDefault(actionId, List.of()));
    }

    /**
     * Returns the action of the first matching binding in the map's iteration order, which
     * ConcurrentHashMap does not define, so with two bindings on the same key and context either
     * action may win. A GLOBAL binding matches in every context; null when nothing matches.
     */
    public InputAction resolve(int keyCode, int modifiers, InputContext activeContext) {
        for (Map.Entry<String, List<KeyBinding>> entry : bindings.entrySet()) {
            for (KeyBinding binding : entry.getValue()) {
                if ((binding.context() == activeContext || binding.context() == InputContext.GLOBAL) &&
                    binding.matches(keyCode, modifiers)) {
                    return actions.get(entry.getKey());
                }
            }
        }
        return null;
    }

    public void clear() {
        actions.clear();
        bindings.clear();
    }

    public int actionCount() {
        return actions.size();
    }
}
