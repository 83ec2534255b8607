package com.mivetix.api.event;

import java.util.function.Consumer;

/**
 * Delivers posted events to the listeners registered for their exact class.
 */
public interface EventBus {

    <T extends Event> void register(Class<T> type, EventPriority priority, Consumer<T> listener);

    <T extends Event> void register(Class<T> type, Consumer<T> listener);

    <T extends Event> void unregister(Class<T> type, Consumer<T> listener);

    <T extends Event> T post(T event);

    /** Posts only to the listeners whose priority is at or before minPriority. */
    <T extends Event> T post(T event, EventPriority minPriority);

    void clear();

    int listenerCount();
}
