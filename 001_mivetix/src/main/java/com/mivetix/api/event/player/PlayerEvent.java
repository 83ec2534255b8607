package com.mivetix.api.event.player;

import com.mivetix.api.event.Event;

/**
 * Posted for something the local player does.
 */
public class PlayerEvent implements Event {
}
