/*
 * Publishes typed events: each emitted event is stored in a history list, counted, and handed
 * synchronously to every handler registered for its type. Handlers are kept per type in
 * copy-on-write lists, so a registration during an emit does not disturb the running loop. History
 * can be queried by type and cleared along with the count.
 */
package com.mivetix.core.licensing;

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
    private final CopyOnWriteArrayList<Map<String, String>> eventHistory = new CopyOnWriteArrayList<>();
    private final AtomicInteger counter = new AtomicInteger();

    public void emitEvent(String type, Map<String, String> data) {
        if (type == null) return;
        // The event is a copy of data with a "type" entry added, which replaces any "type" key in
        // data; Map.copyOf throws on null keys or values.
        Map<String, String> event = data == null ? Map.of("type", type) : new HashMap<String, String>(Map.copyOf(data)) {{put("type", type);}};
        eventHistory.add(event);
        counter.incrementAndGet();
        List<Consumer<Map<String, String>>> typeHandlers = handlers.get(type);
        // Handlers run on the caller's thread in registration order; an exception from one stops
        // the rest, after the event is already in history and counted.
        if (typeHandlers != null) typeHandlers.forEach(h -> h.accept(event));
        log.info("Event emitted: {}", type);
    }

    public void registerHandler(String eventType, Consumer<Map<String, String>> handler) {
        if (eventType == null || handler == null) return;
        handlers.computeIfAbsent(eventType, k -> new CopyOnWriteArrayList<>()).add(handler);
        log.info("Handler registered for event: {}", eventType);
    }

    public List<Map<String, String>> getEventHistory(String type) {
        if (type == null) return List.of();
        return eventHistory.stream()
                .filter(e -> type.equals(e.get("type")))
                .toList();
    }

    public void clearHistory() {
        eventHistory.clear();
        counter.set(0);
    }

    public int eventCount() { return counter.get(); }
}
