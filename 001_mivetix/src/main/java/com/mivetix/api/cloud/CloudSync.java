package com.mivetix.api.cloud;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

/**
 * Keeps one local file per data type in step with its synced copy.
 */
public interface CloudSync {

    /** The kinds of data that are synced, one file each. */
    enum CloudDataType {
        SETTINGS,
        WAYPOINTS
    }

    CompletableFuture<Void> sync(CloudDataType type, Path localPath);

    CompletableFuture<Void> push(CloudDataType type, Path localPath);

    CompletableFuture<Void> pull(CloudDataType type, Path localPath);

    boolean isConfigured();

    CloudConfig config();

    void setConfig(CloudConfig config);
}
