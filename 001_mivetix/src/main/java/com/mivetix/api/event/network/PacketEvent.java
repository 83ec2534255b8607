package com.mivetix.api.event.network;

import com.mivetix.api.event.CancellableEvent;

/**
 * Posted for a network packet sent or received; cancelling it drops the packet.
 */
public class PacketEvent extends CancellableEvent {
}
