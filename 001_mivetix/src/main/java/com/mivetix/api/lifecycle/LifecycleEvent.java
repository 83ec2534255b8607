package com.mivetix.api.lifecycle;

import com.mivetix.api.event.Event;

/**
 * Posted on the event bus as the lifecycle manager moves through its phases.
 */
public record LifecycleEvent(Phase phase) implements Event {

    public enum Phase {
        PRE_INIT,
        INIT,
        POST_INIT,
        ENABLE,
        DISABLE,
        SHUTDOWN
    }
}
