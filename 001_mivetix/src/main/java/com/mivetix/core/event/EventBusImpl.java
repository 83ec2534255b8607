/*
 * Dispatches events to listeners kept per exact event class in a concurrent map of copy-on-write
 * lists. register appends a priority-tagged listener, unregister removes it by reference and drops
 * an emptied list, and each post sorts that list by priority ordinal and calls the listeners one
 * after another on the calling thread. An exception from a listener is printed to standard error
 * and the remaining listeners still run. Both post methods return the same event object, so
 * callers can read any state the listeners set on it.
 */
package com.mivetix.core.event;

import com.mivetix.api.event.Event;
import com.mivetix.api.event.EventBus;
import com.mivetix.api.event.EventPriority;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class EventBusImpl implements EventBus {

    /**
     * The key is the exact class passed to register, while post looks up event.getClass(), so a
     * listener registered for a supertype is not called for a subclass event.
     */
    private final Map<Class<?>, List<RegisteredListener<?>>> listeners = new ConcurrentHashMap<>();

    @Override
    public <T extends Event> void register(Class<T> type, EventPriority priority, Consumer<T> listener) {
        // computeIfAbsent creates the list at most once per type; registering the same consumer
        // twice adds two entries, so it runs twice per post.
        listeners.computeIfAbsent(type, k -> new CopyOnWriteArrayList<>())
                .add(new RegisteredListener<>(priority, listener));
    }

    @Override
    public <T extends Event> void register(Class<T> type, Consumer<T> listener) {
        register(type, EventPriority.NORMAL, listener);
    }

    @Override
    public <T extends Event> void unregister(Class<T> type, Consumer<T> listener) {
        List<RegisteredListener<?>> list = listeners.get(type);
        if (list != null) {
            // Reference comparison means an equal but distinct consumer, such as a freshly written
            // lambda, removes nothing, while every entry holding this exact reference is removed.
            list.removeIf(reg -> reg.listener() == listener);
            if (list.isEmpty()) {
                listeners.remove(type);
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> T post(T event) {
        Class<?> eventType = event.getClass();
        List<RegisteredListener<?>> list = listeners.get(eventType);

        if (list == null) {
            return event;
        }

        // Listeners run in ascending order of their priority's ordinal
        list.stream()
                .sorted(Comparator.comparingInt(r -> r.priority().ordinal()))
                .forEach(reg -> {
                    // The check runs before each listener, so a listener at NORMAL or earlier
                    // still receives an event that is already cancelled; the sort is stable, so
                    // listeners with the same priority keep their registration order.
                    if (event.isCancellable() && event.isCancelled()
                            && reg.priority().ordinal() > EventPriority.NORMAL.ordinal()) {
                        // Once cancelled, listeners ordered after NORMAL are skipped
                        return;
                    }
                    try {
                        ((Consumer<Event>) reg.listener()).accept(event);
                    } catch (Exception e) {
                        System.err.println("Exception in event handler for "
                                + eventType.getSimpleName() + ": " + e.getMessage());
                    }
                });

        return event;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> T post(T event, EventPriority minPriority) {
        Class<?> eventType = event.getClass();
        List<RegisteredListener<?>> list = listeners.get(eventType);

        if (list == null) {
            return event;
        }

        list.stream()
                .filter(reg -> reg.priority().ordinal() <= minPriority.ordinal())
                .sorted(Comparator.comparingInt(r -> r.priority().ordinal()))
                .forEach(reg -> {
                    try {
                        Consumer<T> consumer = (Consumer<T>) reg.listener();
                        consumer.accept(event);
                    } catch (Exception e) {
                        System.err.println("Exception in event handler for "
                                + eventType.getSimpleName() + ": " + e.getMessage());
                    }
                });

        return event;
    }

    @Override
    public void clear() {
        listeners.clear();
    }

    @Override
    public int listenerCount() {
        // Sums entries across all event types, so a consumer registered twice counts as two.
        return listeners.values().stream().mapToInt(List::size).sum();
    }

    private record RegisteredListener<T>(EventPriority priority, Consumer<T> listener) {}
}
