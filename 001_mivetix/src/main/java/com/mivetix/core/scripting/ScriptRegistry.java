/*
 * Holds the registered scripts by id in a concurrent map; registering an id again replaces the
 * earlier script.
 */
package com.mivetix.core.scripting;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ScriptRegistry {

    private final Map<String, Script> scripts = new ConcurrentHashMap<>();

    public void register(Script script) {
        scripts.put(script.id(), script);
    }

    /** Null for an unknown id. */
    public Script get(String id) {
        return scripts.get(id);
    }

    /**
     * Removing an unknown id does nothing.
     */
    public void unregister(String id) {
        scripts.remove(id);
    }
}
