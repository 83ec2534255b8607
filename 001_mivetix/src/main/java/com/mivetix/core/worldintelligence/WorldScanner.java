/*
 * Builds per-chunk block-count summaries and keeps the latest one for each chunk coordinate in a
 * concurrent cache. scanRegion walks a rectangle of chunks through scanChunk. The atomic scanning
 * flag and the scanned and total counters let cancelScan and scanProgress act on a running region
 * scan from another thread. Entries stay until clearCache, and rescanning a coordinate replaces
 * its entry.
 */
package com.mivetix.core.worldintelligence;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Scans and maps chunks in the world, collecting block statistics.
 */
public class WorldScanner {

    private static final Logger log = LoggerFactory.getLogger(WorldScanner.class);
    private final Map<String, ChunkData> chunkCache = new ConcurrentHashMap<>();
    private final AtomicBoolean scanning = new AtomicBoolean(false);
    private final AtomicInteger scannedChunks = new AtomicInteger();
    private final AtomicInteger totalChunks = new AtomicInteger();

    public record ChunkData(String chunkId, int x, int z, Map<String, Long> blockCounts, long timestamp) {
        /**
         * Copies the counts into an unmodifiable map, so later changes to the caller's map do not
         * reach the record.
         */
        public ChunkData {
            blockCounts = Map.copyOf(blockCounts);
        }
    }

    /** Scan a single chunk (stub with fixed block counts) */
    public ChunkData scanChunk(int x, int z) {
        String chunkId = chunkId(x, z);
        Map<String, Long> counts = new ConcurrentHashMap<>();
        // Stub — fixed counts instead of iterating real blocks
        counts.put("stone", 2048L);
        counts.put("dirt", 512L);
        // Ore entries depend only on coordinates: x = -6 gives |x| % 3 == 0 and adds diamond_ore,
        // while z = 7 adds no iron_ore.
        if (Math.abs(x) % 3 == 0) counts.put("diamond_ore", 8L);
        if (Math.abs(z) % 5 == 0) counts.put("iron_ore", 16L);

        ChunkData data = new ChunkData(chunkId, x, z, counts, Instant.now().toEpochMilli());
        chunkCache.put(chunkId, data);
        log.info("Scanned chunk {} at ({},{})", chunkId, x, z);
        return data;
    }

    /** Scan a region of chunks */
    public List<ChunkData> scanRegion(int x1, int z1, int x2, int z2) {
        // The flag is set here, so a cancelScan made before this call has no effect. A cancel
        // during the loops stops both at their next check, and the chunks scanned so far are
        // returned.
        scanning.set(true);
        scannedChunks.set(0);
        int xMin = Math.min(x1, x2), xMax = Math.max(x1, x2);
        int zMin = Math.min(z1, z2), zMax = Math.max(z1, z2);
        // Bounds are inclusive, so corners (0,0) and (1,2) give 2 * 3 = 6 chunks.
        totalChunks.set((xMax - xMin + 1) * (zMax - zMin + 1));

        List<ChunkData> results = new ArrayList<>();
        for (int x = xMin; x <= xMax && scanning.get(); x++) {
            for (int z = zMin; z <= zMax && scanning.get(); z++) {
                results.add(scanChunk(x, z));
                scannedChunks.incrementAndGet();
            }
        }
        scanning.set(false);
        return List.copyOf(results);
    }

    public void cancelScan() {
        scanning.set(false);
        log.info("Scan cancelled");
    }

    public double scanProgress() {
        int total = totalChunks.get();
        // Before any region scan the total is 0, so progress reads 0 instead of dividing by zero;
        // after 3 of 6 chunks it reads 0.5.
        if (total == 0) return 0;
        return Math.min(1.0, (double) scannedChunks.get() / total);
    }

    public ChunkData getCachedChunk(int x, int z) {
        return chunkCache.get(chunkId(x, z));
    }

    public void clearCache() {
        chunkCache.clear();
    }

    public int cachedChunkCount() {
        return chunkCache.size();
    }

    private static String chunkId(int x, int z) {
        return x + "," + z;
    }
}
