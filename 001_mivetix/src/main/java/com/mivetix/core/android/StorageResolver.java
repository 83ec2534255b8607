package com.mivetix.core.android;

import java.io.File;

/**
 * Reads the space of the volume that holds the client's storage folder.
 */
public class StorageResolver {
    private final File root;

    public StorageResolver(File root) {
        this.root = root;
    }

    public long getFreeSpace() {
        return root.getUsableSpace();
    }

    public long getTotalSpace() {
        return root.getTotalSpace();
    }
}
