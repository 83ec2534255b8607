package com.mivetix.api.event.ui;

import com.mivetix.api.event.Event;

/**
 * Posted when a screen opens or closes.
 */
public class ScreenEvent implements Event {
}
