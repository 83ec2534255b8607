/*
 * Keeps a registry of native binaries keyed by library name and architecture, hashing each file
 * with SHA-256 when it is registered. registerBinary is the only writer; resolve, resolveAll,
 * isCompatible and getSupportedArchitectures read the map. The verified flag set at registration
 * is what isCompatible checks, and the file is read only then, so later changes to it are not
 * seen.
 */
package com.mivetix.core.arm;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class BinaryResolver {

    public record BinaryEntry(
            String libraryName,
            String architecture,
            String path,
            String hash,
            boolean verified
    ) {}

    private static final Logger log = LoggerFactory.getLogger(BinaryResolver.class);
    private final Map<String, BinaryEntry> binaries = new ConcurrentHashMap<>();

    /**
     * Returns null both for null arguments and for an unregistered pair, logging a warning only in
     * the second case.
     */
    public BinaryEntry resolve(String libraryName, String architecture) {
        if (libraryName == null || architecture == null) {
            return null;
        }
        String key = key(libraryName, architecture);
        BinaryEntry entry = binaries.get(key);
        if (entry != null) {
            log.info("Resolved binary: {} for architecture {}", libraryName, architecture);
        } else {
            log.warn("No binary found for {} on architecture {}", libraryName, architecture);
        }
        return entry;
    }

    public List<BinaryEntry> resolveAll(String architecture) {
        if (architecture == null) {
            return List.of();
        }
        return binaries.values().stream()
                .filter(b -> b.architecture().equals(architecture))
                .collect(Collectors.toUnmodifiableList());
    }

    public void registerBinary(String libraryName, String architecture, String path) {
        // Any null argument stores nothing and leaves an existing entry untouched.
        if (libraryName == null || architecture == null || path == null) {
            log.warn("Attempted to register binary with null arguments");
            return;
        }
        // Hex of the SHA-256 of the file's bytes. An entry is verified when its file was read, so
        // isCompatible is true exactly for a registered pair whose binary is there; a missing or
        // unreadable file leaves the hash empty.
        String hash = "";
        try {
            byte[] bytes = Files.readAllBytes(Path.of(path));
            hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (IOException | NoSuchAlgorithmException e) {
            log.warn("Cannot read binary {}: {}", path, e.getMessage());
        }
        BinaryEntry entry = new BinaryEntry(libraryName, architecture, path, hash, !hash.isEmpty());
        // The same name and architecture replaces the earlier entry; binaryCount counts distinct entries.
        binaries.put(key(libraryName, architecture), entry);
        log.info("Registered binary: {} for {} at {}", libraryName, architecture, path);
    }

    public boolean isCompatible(String libraryName, String architecture) {
        if (libraryName == null || architecture == null) {
            return false;
        }
        BinaryEntry entry = binaries.get(key(libraryName, architecture));
        return entry != null && entry.verified();
    }

    /**
     * Each architecture once, in natural string order.
     */
    public List<String> getSupportedArchitectures() {
        return binaries.values().stream()
                .map(BinaryEntry::architecture)
                .distinct()
                .sorted()
                .collect(Collectors.toUnmodifiableList());
    }

    public int binaryCount() {
        return binaries.size();
    }

    /**
     * Example: "zlib" and "aarch64" give the key "zlib@aarch64".
     */
    private static String key(String libraryName, String architecture) {
        return libraryName + "@" + architecture;
    }
}
