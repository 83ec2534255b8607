package com.mivetix.api.resource;

import java.io.InputStream;
import java.util.Optional;

/**
 * A named place resources are read from, by relative path.
 */
public interface ResourceSource {

    String name();

    Optional<InputStream> get(String path);

    boolean exists(String path);

    /** The size in bytes, or -1 when it cannot be read. */
    long size(String path);
}
