package com.mivetix.core.network;

/**
 * A typed payload; endpoints hand it to the handler registered for its type.
 */
public record Packet(String type, byte[] payload) {

    public int size() {
        return payload.length;
    }
}
