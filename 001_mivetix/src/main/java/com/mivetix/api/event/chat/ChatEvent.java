package com.mivetix.api.event.chat;

import com.mivetix.api.event.CancellableEvent;

/**
 * Posted for a chat message; cancelling it keeps the message from being shown or sent.
 */
public class ChatEvent extends CancellableEvent {
}
