package com.mivetix.api.event.config;

import com.mivetix.api.event.Event;

/**
 * Posted when a configuration changes.
 */
public class ConfigEvent implements Event {
}
