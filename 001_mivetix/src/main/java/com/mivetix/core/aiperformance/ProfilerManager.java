/*
 * Takes snapshots of the JVM heap and processor count and keeps them in memory, keyed by their
 * millisecond timestamp. lastSample picks the newest of the stored snapshots.
 */
package com.mivetix.core.aiperformance;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProfilerManager {

    private static final Logger log = LoggerFactory.getLogger(ProfilerManager.class);

    public record ProfileSample(long timestamp, long usedMemory, long maxMemory,
                                 int availableProcessors, long memoryFreePercent) {}

    /**
     * Keys are the timestamp as text, so of two samples taken in the same millisecond only the
     * later one is kept.
     */
    private final Map<String, ProfileSample> samples = new ConcurrentHashMap<>();

    public ProfileSample profile() {
        long free = Runtime.getRuntime().freeMemory();
        long total = Runtime.getRuntime().totalMemory();
        long max = Runtime.getRuntime().maxMemory();
        int processors = Runtime.getRuntime().availableProcessors();
        ProfileSample sample = new ProfileSample(
                System.currentTimeMillis(),
                total - free,
                max,
                processors,
                (free * 100) / Math.max(total, 1)
        );
        samples.put(String.valueOf(sample.timestamp()), sample);
        log.info("Profile sample taken: {} MB used", (total - free) / (1024 * 1024));
        return sample;
    }

    public ProfileSample lastSample() {
        // Returns null before any sample has been taken.
        return samples.values().stream()
                .reduce((a, b) -> a.timestamp() > b.timestamp() ? a : b)
                .orElse(null);
    }
}
