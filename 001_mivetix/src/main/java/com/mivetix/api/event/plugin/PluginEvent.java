package com.mivetix.api.event.plugin;

import com.mivetix.api.event.Event;

/**
 * Posted when a plugin changes state.
 */
public class PluginEvent implements Event {
}
