package com.mivetix.api.event.module;

import com.mivetix.api.event.Event;

/**
 * Posted when a module changes state.
 */
public class ModuleEvent implements Event {
}
