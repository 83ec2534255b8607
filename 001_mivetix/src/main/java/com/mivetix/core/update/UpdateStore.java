package com.mivetix.core.update;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the downloaded bytes of each update component, by component id.
 */
public class UpdateStore {
    private final ConcurrentHashMap<String, byte[]> contents = new ConcurrentHashMap<>();

    public void put(String componentId, byte[] data) {
        contents.put(componentId, data);
    }

    /** The downloaded bytes of the component, or null when it was not downloaded. */
    public byte[] get(String componentId) {
        return contents.get(componentId);
    }
}
