package com.mivetix.api.event.tick;

import com.mivetix.api.event.Event;

/**
 * Posted once per client tick.
 */
public class TickEvent implements Event {
}
