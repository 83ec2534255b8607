/*
 * Adds up download counts and bytes for each asset, and downloads, bytes and total duration for
 * each region, plus one overall counter. Each per-asset and per-region value is a LongAdder
 * created on first use. recordDownload updates all of them, getTopAssets ranks assets by count,
 * and getRegionalStats derives an average duration for each region from the sums. The maps are
 * updated one after another, so a reader running at the same time as a record can see some of them
 * updated and others not yet.
 */
package com.mivetix.core.cdn;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

public class DownloadTracker {
    private static final Logger log = LoggerFactory.getLogger(DownloadTracker.class);

    private final ConcurrentHashMap<String, LongAdder> downloadCounts = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, LongAdder> bytesTransferred = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, RegionalStats> regionalStats = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, LongAdder> regionalDownloads = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, LongAdder> regionalBytes = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, LongAdder> regionalLatency = new ConcurrentHashMap<>();
    private final AtomicLong totalDownloads = new AtomicLong();

    public void recordDownload(String assetId, String region, long bytes, long durationMs) {
        // A null asset or region records nothing, not even in the overall total.
        if (assetId == null || region == null) {
            return;
        }
        downloadCounts.computeIfAbsent(assetId, k -> new LongAdder()).increment();
        bytesTransferred.computeIfAbsent(assetId, k -> new LongAdder()).add(bytes);
        regionalDownloads.computeIfAbsent(region, k -> new LongAdder()).increment();
        regionalBytes.computeIfAbsent(region, k -> new LongAdder()).add(bytes);
        regionalLatency.computeIfAbsent(region, k -> new LongAdder()).add(durationMs);
        totalDownloads.incrementAndGet();
        log.info("Recorded download for {} in region {} ({} bytes)", assetId, region, bytes);
    }

    public long getDownloadCount(String assetId) {
        if (assetId == null) {
            return 0L;
        }
        LongAdder count = downloadCounts.get(assetId);
        return count == null ? 0L : count.sum();
    }

    public long getBytesTransferred(String assetId) {
        if (assetId == null) {
            return 0L;
        }
        LongAdder bytes = bytesTransferred.get(assetId);
        return bytes == null ? 0L : bytes.sum();
    }

    /**
     * Sorts assets by download count, highest first, and keeps at most limit of them. A negative
     * limit is treated as 0 and gives an empty list, and the order of equal counts is not fixed.
     */
    public List<String> getTopAssets(int limit) {
        return downloadCounts.entrySet().stream()
                .sorted(Map.Entry.<String, LongAdder>comparingByValue(
                        Comparator.comparingLong(LongAdder::sum)).reversed())
                .limit(Math.max(0, limit))
                .map(Map.Entry::getKey)
                .toList();
    }

    public Map<String, RegionalStats> getRegionalStats() {
        var result = new HashMap<String, RegionalStats>();
        for (String region : regionalDownloads.keySet()) {
            long downloads = regionalDownloads.get(region).sum();
            // The fallback LongAdder sums to 0, which covers a region whose download count is
            // present but whose bytes or duration entry is not yet.
            long bytes = regionalBytes.getOrDefault(region, new LongAdder()).sum();
            long totalLatency = regionalLatency.getOrDefault(region, new LongAdder()).sum();
            // For example, two downloads of 100 ms and 300 ms give 400 / 2 = 200.0 ms.
            double avgLatency = downloads == 0 ? 0.0 : (double) totalLatency / downloads;
            result.put(region, new RegionalStats(region, downloads, bytes, avgLatency));
        }
        return Map.copyOf(result);
    }

    public long getTotalDownloads() {
        return totalDownloads.get();
    }
}
