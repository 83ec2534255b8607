/*
 * Keeps the known Java runtimes by id in a concurrent map, together with the id of the default
 * one. setDefault stores rebuilt copies of the old and new default records with the default flag
 * changed. setDefault and unregister are synchronized, so the default id changes together with its
 * records and removals. Lookups and searches read the map without locking and return snapshots.
 */
package com.mivetix.core.javamanager;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public final class RuntimeRegistry {

    private static final Logger log = LoggerFactory.getLogger(RuntimeRegistry.class);
    private final ConcurrentHashMap<String, JavaRuntime> runtimes = new ConcurrentHashMap<>();
    /**
     * Holds the id of the default runtime, or null. It is volatile so getDefault sees the latest
     * value without taking the lock.
     */
    private volatile String defaultId;

    public boolean register(JavaRuntime runtime) {
        if (runtime == null || runtime.id() == null) return false;
        // putIfAbsent makes registration first-wins: a second runtime with the same id is refused
        // and the first record is kept.
        JavaRuntime existing = runtimes.putIfAbsent(runtime.id(), runtime);
        if (existing != null) {
            log.warn("Runtime already registered: {}", runtime.id());
            return false;
        }
        log.info("Registered runtime: {} {} {}", runtime.id(), runtime.version(), runtime.vendor());
        return true;
    }

    public synchronized boolean unregister(String runtimeId) {
        if (runtimeId == null) return false;
        JavaRuntime removed = runtimes.remove(runtimeId);
        if (removed == null) return false;
        // Removing the default clears defaultId, so getDefault returns null until setDefault is
        // called again.
        if (runtimeId.equals(defaultId)) {
            defaultId = null;
        }
        log.info("Unregistered runtime: {}", runtimeId);
        return true;
    }

    public JavaRuntime get(String runtimeId) {
        if (runtimeId == null) return null;
        return runtimes.get(runtimeId);
    }

    public List<JavaRuntime> all() {
        return List.copyOf(runtimes.values());
    }

    public List<JavaRuntime> findByVersion(String version) {
        if (version == null) return List.of();
        return runtimes.values().stream()
                .filter(r -> version.equals(r.version()))
                .collect(Collectors.toUnmodifiableList());
    }

    public List<JavaRuntime> findByVendor(String vendor) {
        if (vendor == null) return List.of();
        return runtimes.values().stream()
                .filter(r -> vendor.equals(r.vendor()))
                .collect(Collectors.toUnmodifiableList());
    }

    public synchronized void setDefault(String runtimeId) {
        // Throws for a null or unregistered id instead of returning false.
        if (runtimeId == null || !runtimes.containsKey(runtimeId)) {
            throw new IllegalArgumentException("Runtime not found: " + runtimeId);
        }
        // Mark previous default as non-default
        JavaRuntime oldDefault = defaultId != null ? runtimes.get(defaultId) : null;
        // The previous default's record is rebuilt with the flag set to false before the new one
        // is rebuilt with true, so the previous default stops carrying the flag.
        if (oldDefault != null) {
            runtimes.put(oldDefault.id(), new JavaRuntime(oldDefault.id(), oldDefault.version(),
                    oldDefault.vendor(), oldDefault.path(), false, oldDefault.detectedAt()));
        }
        JavaRuntime rt = runtimes.get(runtimeId);
        runtimes.put(runtimeId, new JavaRuntime(rt.id(), rt.version(), rt.vendor(),
                rt.path(), true, rt.detectedAt()));
        defaultId = runtimeId;
        log.info("Default runtime set to: {}", runtimeId);
    }

    public JavaRuntime getDefault() {
        if (defaultId == null) return null;
        return runtimes.get(defaultId);
    }

    public int count() {
        return runtimes.size();
    }

    public List<JavaRuntime> search(String query) {
        if (query == null || query.isBlank()) return List.of();
        String lower = query.toLowerCase();
        // Matches a case-insensitive substring against id, version, vendor and path, so the query
        // jdk matches a path such as /usr/lib/jvm/JDK-17.
        return runtimes.values().stream()
                .filter(r -> r.id().toLowerCase().contains(lower)
                        || r.version().toLowerCase().contains(lower)
                        || r.vendor().toLowerCase().contains(lower)
                        || r.path().toLowerCase().contains(lower))
                .collect(Collectors.toUnmodifiableList());
    }
}
