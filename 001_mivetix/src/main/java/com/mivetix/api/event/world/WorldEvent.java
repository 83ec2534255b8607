package com.mivetix.api.event.world;

import com.mivetix.api.event.Event;

/**
 * Posted when a world is loaded or unloaded.
 */
public class WorldEvent implements Event {
}
