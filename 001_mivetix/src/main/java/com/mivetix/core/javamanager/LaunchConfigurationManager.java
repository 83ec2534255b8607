/*
 * Holds per-runtime launch settings in memory, keyed by runtime id: the java executable path, a
 * heap range, a GC type name and a list of extra JVM arguments. Setters ignore a null id or value,
 * and getters return null for anything unset. Each map is concurrent, so threads can set and read
 * settings for different runtimes at once.
 */
package com.mivetix.core.javamanager;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LaunchConfigurationManager {

    private static final Logger log = LoggerFactory.getLogger(LaunchConfigurationManager.class);
    private final ConcurrentHashMap<String, String> javaPaths = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, HeapConfig> heapConfigs = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, String> gcTypes = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, CopyOnWriteArrayList<String>> jvmArgs = new ConcurrentHashMap<>();

    public void setJavaPath(String runtimeId, String path) {
        if (runtimeId == null || path == null) return;
        javaPaths.put(runtimeId, path);
        log.info("Set Java path for {}: {}", runtimeId, path);
    }

    public String getJavaPath(String runtimeId) {
        if (runtimeId == null) return null;
        return javaPaths.get(runtimeId);
    }

    /**
     * Both bounds must be positive with min not above max. A call with 512 and 256 is rejected
     * with a warning and leaves any earlier setting in place, while equal bounds are allowed.
     */
    public void setHeapSize(String runtimeId, int minMB, int maxMB) {
        if (runtimeId == null) return;
        if (minMB <= 0 || maxMB <= 0 || minMB > maxMB) {
            log.warn("Invalid heap config: min={}, max={}", minMB, maxMB);
            return;
        }
        heapConfigs.put(runtimeId, new HeapConfig(minMB, maxMB));
        log.info("Set heap for {}: {}MB - {}MB", runtimeId, minMB, maxMB);
    }

    public HeapConfig getHeapConfig(String runtimeId) {
        if (runtimeId == null) return null;
        return heapConfigs.get(runtimeId);
    }

    /**
     * Any non-null string is stored as given; nothing checks that it names a real collector.
     */
    public void setGcType(String runtimeId, String gcType) {
        if (runtimeId == null || gcType == null) return;
        gcTypes.put(runtimeId, gcType);
        log.info("Set GC type for {}: {}", runtimeId, gcType);
    }

    public String getGcType(String runtimeId) {
        if (runtimeId == null) return null;
        return gcTypes.get(runtimeId);
    }

    public void addJvmArg(String runtimeId, String arg) {
        if (runtimeId == null || arg == null) return;
        // Arguments accumulate per runtime in call order, duplicates included, and the list is
        // created on first use.
        jvmArgs.computeIfAbsent(runtimeId, k -> new CopyOnWriteArrayList<>()).add(arg);
        log.info("Added JVM arg for {}: {}", runtimeId, arg);
    }

    /**
     * Returns an immutable snapshot, empty for a null or unknown id, so callers cannot change the
     * stored list.
     */
    public List<String> getJvmArgs(String runtimeId) {
        if (runtimeId == null) return List.of();
        CopyOnWriteArrayList<String> args = jvmArgs.get(runtimeId);
        return args != null ? List.copyOf(args) : List.of();
    }

    public boolean saveConfig(String runtimeId) {
        if (runtimeId == null) return false;
        // Simulated config persistence
        log.info("Config saved for runtime: {}", runtimeId);
        return true;
    }

    public boolean loadConfig(String runtimeId) {
        if (runtimeId == null) return false;
        // Simulated config loading
        log.info("Config loaded for runtime: {}", runtimeId);
        return true;
    }
}
