/*
 * Serves resources from files under a base directory through the ResourceSource lookups get,
 * exists and size. Each lookup first resolves the path against the normalized absolute base and
 * treats any result outside it as absent.
 */
package com.mivetix.core.resource;

import com.mivetix.api.resource.ResourceSource;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

public class FileResourceSource implements ResourceSource {

    private final String name;
    private final Path basePath;

    public FileResourceSource(String name, Path basePath) {
        this.name = name;
        this.basePath = basePath;
    }

    @Override
    public String name() { return name; }

    @Override
    public Optional<InputStream> get(String path) {
        Path file = resolveInBase(path);
        if (file != null && Files.exists(file)) {
            try {
                // The caller owns the returned stream and must close it; a failure to open it
                // reads as a missing resource.
                return Optional.of(new BufferedInputStream(Files.newInputStream(file)));
            } catch (IOException e) {
                return Optional.empty();
            }
        }
        return Optional.empty();
    }

    @Override
    public boolean exists(String path) {
        Path file = resolveInBase(path);
        return file != null && Files.exists(file);
    }

    @Override
    public long size(String path) {
        Path file = resolveInBase(path);
        if (file == null) return -1;
        try {
            return Files.size(file);
        } catch (IOException e) {
            // -1 covers paths outside the base and any IO failure, including a file that does not
            // exist.
            return -1;
        }
    }

    private Path resolveInBase(String path) {
        Path base = basePath.toAbsolutePath().normalize();
        Path file = base.resolve(path).normalize();
        // Normalizing before startsWith makes "../x" land outside the base and return null; an
        // absolute argument replaces the base in resolve and passes only if it lies inside.
        return file.startsWith(base) ? file : null;
    }
}
