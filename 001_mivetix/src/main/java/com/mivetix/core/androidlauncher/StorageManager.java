/*
 * Budgets disk space for the launcher on the volume that holds the user's home folder. Total space
 * is read once at construction. Free space is read from the volume on each call and reduced by the
 * bytes this class has allocated. Allocations are tracked and summed per path, and releasing a
 * path or cleaning the cache returns its bytes to the free figure.
 */
package com.mivetix.core.androidlauncher;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class StorageManager {
    private static final Logger log = LoggerFactory.getLogger(StorageManager.class);
    /**
     * The volume that holds the launcher's files: its size is read from this machine, and what is
     * allocated here is taken from its usable space.
     */
    private final File volume = new File(System.getProperty("user.home"));
    /**
     * Read once, so later changes to the volume's size are not reflected.
     */
    private final AtomicLong totalSpace = new AtomicLong(volume.getTotalSpace());
    private final AtomicLong usedSpace = new AtomicLong(0L);
    private final ConcurrentHashMap<String, Long> allocations = new ConcurrentHashMap<>();

    public long getTotalSpace() {
        return totalSpace.get();
    }

    public long getFreeSpace() {
        // Clamped at zero: with 2,000 usable bytes and 3,000 allocated, the result is 0, not
        // -1,000.
        return Math.max(0, volume.getUsableSpace() - usedSpace.get());
    }

    public long getUsedSpace() {
        return usedSpace.get();
    }

    public boolean allocateSpace(String path, long bytes) {
        if (path == null || bytes <= 0) {
            return false;
        }
        // For example, with 7,000 bytes free, a request for 8,000 fails and nothing is recorded.
        if (getFreeSpace() < bytes) {
            log.warn("Insufficient space for allocation: {} bytes", bytes);
            return false;
        }
        // Repeated allocations for one path add up: 100 then 50 bytes leave 150 recorded, and
        // releaseSpace frees all of it at once.
        allocations.merge(path, bytes, Long::sum);
        usedSpace.addAndGet(bytes);
        log.info("Allocated {} bytes at {}", bytes, path);
        return true;
    }

    public void releaseSpace(String path) {
        if (path == null) {
            return;
        }
        Long freed = allocations.remove(path);
        if (freed != null) {
            usedSpace.addAndGet(-freed);
            log.info("Released {} bytes from {}", freed, path);
        }
    }

    public StorageInfo getStorageInfo() {
        return new StorageInfo(totalSpace.get(), getFreeSpace(), usedSpace.get());
    }

    /**
     * The space allocated for the launcher's files (its downloads) is its cache: cleaning releases
     * every allocation and returns the bytes freed.
     */
    public long cleanupCache() {
        long freed = 0;
        // ConcurrentHashMap's key set allows removal while iterating. remove returns null when
        // another thread took the entry first, and those bytes are not counted twice.
        for (String path : allocations.keySet()) {
            Long bytes = allocations.remove(path);
            if (bytes != null) {
                freed += bytes;
                usedSpace.addAndGet(-bytes);
            }
        }
        log.info("Cache cleaned: {} bytes freed", freed);
        return freed;
    }

    public long getCacheSize() {
        // Sums the allocations still recorded. This equals usedSpace once every allocate or
        // release has updated both.
        return allocations.values().stream().mapToLong(Long::longValue).sum();
    }
}
