package com.mivetix.core.cache;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Consumer;

/**
 * Propagates invalidation events to per-namespace subscribers.
 */
public class InvalidationBus {
    private static final Logger log = LoggerFactory.getLogger(InvalidationBus.class);

    /**
     * Only one handler is kept per namespace; subscribing again replaces the earlier handler.
     */
    private final ConcurrentMap<String, Consumer<InvalidationEvent>> subscribers =
            new ConcurrentHashMap<>();
    /**
     * Events are queued only for namespaces that had no handler when they were published.
     */
    private final ConcurrentLinkedQueue<InvalidationEvent> pending = new ConcurrentLinkedQueue<>();

    /**
     * Publishes an invalidation event for a namespace and key.
     *
     * @param namespace The cache namespace
     * @param key       The cache key that was invalidated
     */
    public void publishInvalidation(String namespace, String key) {
        InvalidationEvent event = new InvalidationEvent(
                namespace, key, System.currentTimeMillis(), "cache"
        );

        // Notify in-process subscribers
        Consumer<InvalidationEvent> handler = subscribers.get(namespace);
        // The handler runs on the publishing thread, so any exception it throws reaches the caller
        // of publishInvalidation.
        if (handler != null) {
            handler.accept(event);
        } else {
            // Enqueue for deferred processing
            pending.add(event);
        }

        log.debug("Published invalidation event for namespace '{}', key '{}'", namespace, key);
    }

    /**
     * Subscribes a handler to invalidation events for a namespace.
     *
     * @param namespace The cache namespace
     * @param handler   The event handler
     */
    public void subscribe(String namespace, Consumer<InvalidationEvent> handler) {
        // Subscribing does not deliver events already queued; processPending must run to hand them
        // over.
        subscribers.put(namespace, handler);
        log.debug("Subscribed to invalidation events for namespace '{}'", namespace);
    }

    /**
     * Removes a subscriber for a namespace.
     *
     * @param namespace The cache namespace
     */
    public void unsubscribe(String namespace) {
        // After this, new events for the namespace are queued again instead of delivered.
        subscribers.remove(namespace);
        log.debug("Unsubscribed from invalidation events for namespace '{}'", namespace);
    }

    /**
     * Returns all pending (unprocessed) invalidation events.
     *
     * @return List of pending invalidation events
     */
    public List<InvalidationEvent> getPendingInvalidations() {
        // A snapshot copy is returned; changing it does not affect the queue.
        return new ArrayList<>(pending);
    }

    /**
     * Processes all pending invalidation events.
     * Events without a subscriber for their namespace are dropped.
     */
    public void processPending() {
        InvalidationEvent event;
        // The queue is drained fully, including events added while this runs; events with no
        // handler are discarded rather than requeued.
        while ((event = pending.poll()) != null) {
            Consumer<InvalidationEvent> handler = subscribers.get(event.namespace());
            if (handler != null) {
                handler.accept(event);
            }
        }
        log.debug("Processed all pending invalidations");
    }
}
