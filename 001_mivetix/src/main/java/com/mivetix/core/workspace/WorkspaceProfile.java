package com.mivetix.core.workspace;

import java.nio.file.Path;
import java.time.Instant;

/**
 * A named workspace and the folder its files are kept in; touch() stamps its last use.
 */
public class WorkspaceProfile {

    private final String id;
    private final String name;
    private final Path basePath;
    private volatile Instant lastUsed;

    public WorkspaceProfile(String id, String name, Path basePath) {
        this.id = id;
        this.name = name;
        this.basePath = basePath;
    }

    public String id() { return id; }

    public String name() { return name; }

    public Path basePath() { return basePath; }

    public Instant lastUsed() { return lastUsed; }

    public void touch() { lastUsed = Instant.now(); }
}
