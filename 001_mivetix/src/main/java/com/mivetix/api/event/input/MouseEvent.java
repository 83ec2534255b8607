package com.mivetix.api.event.input;

import com.mivetix.api.event.CancellableEvent;

/**
 * Posted for a mouse click, move or scroll; cancelling it keeps the input from the game.
 */
public class MouseEvent extends CancellableEvent {
}
