package com.mivetix.api.event;

/**
 * Something posted on the event bus. Plain events cannot be cancelled; see CancellableEvent.
 */
public interface Event {

    default boolean isCancellable() {
        return false;
    }

    default boolean isCancelled() {
        return false;
    }
}
