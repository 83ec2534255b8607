/*
 * Builds a path for a native library from its name and the machine's architecture and caches it by
 * name. The first resolveLibrary call for a name fixes its entry, and later calls return that
 * entry until clearResolved empties the cache. getLibraryPath, isLibraryResolved and allResolved
 * only read the cache; no file is looked for on disk.
 */
package com.mivetix.core.arm;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NativeLibraryResolver {

    public record ResolvedLibrary(
            String name,
            String path,
            String architecture,
            long resolvedAt
    ) {}

    private static final Logger log = LoggerFactory.getLogger(NativeLibraryResolver.class);
    private final Map<String, ResolvedLibrary> resolved = new ConcurrentHashMap<>();

    public ResolvedLibrary resolveLibrary(String name) {
        if (name == null) {
            return null;
        }
        ResolvedLibrary existing = resolved.get(name);
        // A cached entry is returned even if os.arch has changed since it was made.
        if (existing != null) {
            log.info("Library already resolved: {} at {}", name, existing.path());
            return existing;
        }
        String arch = detectArchitecture();
        // Example: name "zlib" on "aarch64" gives "/native/aarch64/zlib.so"; the ".so" suffix is
        // used on every OS.
        String path = "/native/" + arch + "/" + name + ".so";
        long resolvedAt = System.currentTimeMillis();
        ResolvedLibrary entry = new ResolvedLibrary(name, path, arch, resolvedAt);
        resolved.put(name, entry);
        log.info("Resolved native library: {} -> {}", name, path);
        return entry;
    }

    public String getLibraryPath(String name) {
        if (name == null) {
            return null;
        }
        ResolvedLibrary entry = resolved.get(name);
        return entry != null ? entry.path() : null;
    }

    public boolean isLibraryResolved(String name) {
        if (name == null) {
            return false;
        }
        return resolved.containsKey(name);
    }

    public List<ResolvedLibrary> allResolved() {
        // An unmodifiable copy; its order follows the map, not resolution time.
        return List.copyOf(resolved.values());
    }

    public void clearResolved() {
        resolved.clear();
        log.info("Cleared all resolved libraries");
    }

    /**
     * Names that match no rule come back as the lowercased os.arch itself, for example "ppc64le",
     * rather than "unknown".
     */
    private static String detectArchitecture() {
        String arch = System.getProperty("os.arch", "unknown").toLowerCase();
        if (arch.contains("aarch64") || arch.contains("arm64")) {
            return "aarch64";
        }
        if (arch.contains("arm")) {
            return "arm";
        }
        if (arch.contains("amd64") || arch.contains("x86_64")) {
            return "x86_64";
        }
        if (arch.contains("x86")) {
            return "x86";
        }
        return arch;
    }
}
