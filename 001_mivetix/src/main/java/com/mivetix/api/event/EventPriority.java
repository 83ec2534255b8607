package com.mivetix.api.event;

/**
 * Listener priority; listeners run in declaration order, LOWEST first.
 */
public enum EventPriority {
    LOWEST,
    LOW,
    NORMAL,
    HIGH,
    HIGHEST,
    MONITOR
}
