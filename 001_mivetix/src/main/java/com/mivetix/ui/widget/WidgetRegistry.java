/*
 * Maps widget type names to factories so widgets can be built by type at runtime. The map is
 * concurrent, so registration and creation may run from different threads.
 */
package com.mivetix.ui.widget;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Registry for widget types. Allows runtime registration of custom widgets.
 */
public class WidgetRegistry {

    private static final Logger log = LoggerFactory.getLogger(WidgetRegistry.class);

    private final Map<String, Supplier<Widget>> factories = new ConcurrentHashMap<>();

    public void register(String type, Supplier<Widget> factory) {
        // Registering an existing type replaces its factory. A null type or factory throws,
        // because ConcurrentHashMap rejects nulls.
        factories.put(type, factory);
        log.info("Registered widget type: {}", type);
    }

    public void unregister(String type) {
        factories.remove(type);
    }

    public Widget create(String type, String id) {
        Supplier<Widget> factory = factories.get(type);
        // An unknown type yields null rather than an exception, so callers must check the result.
        if (factory == null) {
            log.warn("Unknown widget type: {}", type);
            return null;
        }
        return factory.get();
    }

    public boolean hasType(String type) {
        return factories.containsKey(type);
    }

    public int size() {
        return factories.size();
    }
}
