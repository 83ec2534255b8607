package com.mivetix.core.persistence;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A named key-value store kept in memory. Any change makes it dirty until it is marked clean
 * after a save or backup.
 */
public class DataStore {

    private final String name;
    private final PersistenceFormat format;
    private final Map<String, Object> data = new ConcurrentHashMap<>();
    private volatile boolean dirty;

    public DataStore(String name, PersistenceFormat format) {
        this.name = name;
        this.format = format;
    }

    public String name() { return name; }

    public void put(String key, Object value) {
        data.put(key, value);
        dirty = true;
    }

    public void putAll(Map<String, Object> values) {
        data.putAll(values);
        dirty = true;
    }

    /** A snapshot of the entries. */
    public Map<String, Object> all() { return Map.copyOf(data); }

    public void clear() {
        data.clear();
        dirty = true;
    }

    public boolean isDirty() { return dirty; }

    public void markClean() { dirty = false; }
}
