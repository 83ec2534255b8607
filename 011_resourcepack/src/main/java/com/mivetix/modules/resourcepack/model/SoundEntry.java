/*
 * Immutable value holder for one sound: an id, a file path, a stream flag, a length in
 * milliseconds and a replace flag, each set once in the constructor.
 */
package com.mivetix.modules.resourcepack.model;

import java.nio.file.Path;

/**
 * Represents a sound resource entry.
 */
public class SoundEntry {

    private final String id;
    private final Path path;
    private final boolean stream;
    private final long lengthMs;
    private final boolean canReplace;

    public SoundEntry(String id, Path path, boolean stream, long lengthMs, boolean canReplace) {
        this.id = id;
        this.path = path;
        this.stream = stream;
        this.lengthMs = lengthMs;
        this.canReplace = canReplace;
    }

    public String id() { return id; }
    public Path path() { return path; }
    public boolean stream() { return stream; }
    public long lengthMs() { return lengthMs; }
    public boolean canReplace() { return canReplace; }

    /**
     * Only id, stream and canReplace appear, so path and lengthMs must be read through their
     * accessors.
     */
    @Override
    public String toString() {
        return "SoundEntry[id=" + id + ", stream=" + stream + ", canReplace=" + canReplace + "]";
    }
}
