/*
 * Keeps one storage allocation record per instance id in a concurrent map. allocate creates or
 * replaces a record, shrink replaces it with a new limit, the getters read single records and
 * getStorageReport totals all of them. A record is never edited in place; each change puts a new
 * record under the same id.
 */
package com.mivetix.core.instancemanager;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.concurrent.ConcurrentHashMap;

public final class StorageAllocator {

    private static final Logger log = LoggerFactory.getLogger(StorageAllocator.class);

    private final ConcurrentHashMap<String, StorageAllocation> allocations =
            new ConcurrentHashMap<>();

    public StorageAllocation allocate(String instanceId, long estimatedSize) {
        // A null id, or a size of zero or less, is refused with null and nothing is stored.
        if (instanceId == null || estimatedSize <= 0) return null;

        // A new record starts with nothing used, so its fourth value equals the allocated size.
        // Allocating again for an existing id replaces the old record and resets its used space to
        // zero.
        var alloc = new StorageAllocation(instanceId, estimatedSize, 0, estimatedSize);
        allocations.put(instanceId, alloc);

        log.info("Allocated {} bytes for instance {}", estimatedSize, instanceId);
        return alloc;
    }

    public long getAllocatedSize(String instanceId) {
        // Each getter returns -1 for a null or unknown id, which callers must tell apart from a
        // real zero.
        if (instanceId == null) return -1;
        var alloc = allocations.get(instanceId);
        return alloc != null ? alloc.allocated() : -1;
    }

    public long getUsedSize(String instanceId) {
        if (instanceId == null) return -1;
        var alloc = allocations.get(instanceId);
        return alloc != null ? alloc.used() : -1;
    }

    public long getFreeSpace(String instanceId) {
        if (instanceId == null) return -1;
        var alloc = allocations.get(instanceId);
        return alloc != null ? alloc.allocated() - alloc.used() : -1;
    }

    public boolean shrink(String instanceId, long targetSize) {
        if (instanceId == null || targetSize < 0) return false;

        var alloc = allocations.get(instanceId);
        if (alloc == null) return false;

        // The target is checked only against used space, not against the current allocation, so a
        // target above it makes the record larger. Example: with 100 allocated and 0 used,
        // shrinking to 40 gives 40 allocated, 0 used and a fourth value of 40.
        if (targetSize < alloc.used()) {
            log.warn("Cannot shrink instance {} to {}: used space is {}",
                instanceId, targetSize, alloc.used());
            return false;
        }

        var shrunk = new StorageAllocation(instanceId, targetSize, alloc.used(), targetSize - alloc.used());
        allocations.put(instanceId, shrunk);

        log.info("Shrunk instance {} to {} bytes", instanceId, targetSize);
        return true;
    }

    public StorageReport getStorageReport() {
        long totalAllocated = 0;
        long totalUsed = 0;
        // The totals come from a weakly consistent pass over the map, so records put during the
        // loop may or may not be counted.
        for (var alloc : allocations.values()) {
            totalAllocated += alloc.allocated();
            totalUsed += alloc.used();
        }
        return new StorageReport(totalAllocated, totalUsed, totalAllocated - totalUsed,
            allocations.size());
    }
}
