/*
 * Holds a replay project's id, name, recording source and creation time, plus a concurrent
 * metadata map for arbitrary values. Identity fields are fixed at construction; only the metadata
 * changes afterwards.
 */
package com.mivetix.modules.replay;

import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ReplayProject {
    private final String id; private final String name; private final String recordingSource;
    private final Instant created;
    private final Map<String, Object> metadata = new ConcurrentHashMap<>();

    public ReplayProject(String id, String name, String recordingSource) {
        // The creation time comes from the clock at construction and cannot be supplied by the
        // caller.
        this.id = id; this.name = name; this.recordingSource = recordingSource; this.created = Instant.now();
    }

    public String id() { return id; }
    public String name() { return name; }
    public String recordingSource() { return recordingSource; }
    public Instant created() { return created; }
    /**
     * ConcurrentHashMap rejects null keys and values, so a null argument throws
     * NullPointerException.
     */
    public void setMetadata(String k, Object v) { metadata.put(k, v); }
    public Object getMetadata(String k) { return metadata.get(k); }
    /**
     * Map.copyOf returns an unmodifiable snapshot, so later setMetadata calls do not appear in it.
     */
    public Map<String, Object> allMetadata() { return Map.copyOf(metadata); }
}
