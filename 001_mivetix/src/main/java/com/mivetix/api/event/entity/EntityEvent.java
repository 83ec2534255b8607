package com.mivetix.api.event.entity;

import com.mivetix.api.event.Event;

/**
 * Posted for something that happens to an entity in the world.
 */
public class EntityEvent implements Event {
}
