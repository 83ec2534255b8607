package com.mivetix.api.event.input;

import com.mivetix.api.event.CancellableEvent;

/**
 * Posted for a key press or release; cancelling it keeps the key from the game.
 */
public class KeyEvent extends CancellableEvent {
}
