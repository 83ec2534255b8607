/*
 * Acts as an in-process event bus: emit stamps a string map with its type, appends it to a history
 * list and calls each handler registered for that type on the caller's thread. getHistory filters
 * the recorded events by type, and clear empties the history and resets the count but keeps the
 * handlers.
 */
package com.mivetix.core.launcher;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

public class EventManager {

    private static final Logger log = LoggerFactory.getLogger(EventManager.class);

    private final ConcurrentMap<String, List<Consumer<Map<String, String>>>> handlers = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList<Map<String, String>> history = new CopyOnWriteArrayList<>();
    private final AtomicInteger counter = new AtomicInteger();

    public void emit(String type, Map<String, String> data) {
        if (type == null) {
            return;
        }
        // The data is copied and "type" is put last, so it overrides any "type" key the caller
        // supplied; Map.copyOf rejects null keys or values with a NullPointerException. With null
        // data the event is just {type=...}.
        Map<String, String> event = data == null ? Map.of("type", type) : new HashMap<>(Map.copyOf(data)) {{
            put("type", type);
        }};
        history.add(event);
        counter.incrementAndGet();

        List<Consumer<Map<String, String>>> typeHandlers = handlers.get(type);
        if (typeHandlers != null) {
            // Handlers run in registration order, and an exception from one stops the rest and the
            // log line, though the event is already in the history and counted.
            typeHandlers.forEach(h -> h.accept(event));
        }
        log.info("Event emitted: {}", type);
    }

    public void registerHandler(String eventType, Consumer<Map<String, String>> handler) {
        if (eventType == null || handler == null) {
            return;
        }
        // The list is created on the first registration for a type, and the same handler added
        // twice is called twice.
        handlers.computeIfAbsent(eventType, k -> new CopyOnWriteArrayList<>()).add(handler);
    }

    public List<Map<String, String>> getHistory(String type) {
        if (type == null) {
            return List.of();
        }
        return history.stream()
                .filter(e -> type.equals(e.get("type")))
                .toList();
    }

    public void clear() {
        history.clear();
        counter.set(0);
    }

    public int count() {
        return counter.get();
    }
}
