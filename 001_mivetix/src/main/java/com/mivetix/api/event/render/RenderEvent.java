package com.mivetix.api.event.render;

import com.mivetix.api.event.Event;

/**
 * Posted each time a frame is rendered.
 */
public class RenderEvent implements Event {
}
