/*
 * Keeps recorded samples in per-metric lists and tracks an estimated byte total, counting each
 * sample as a fixed 256 bytes. When a store pushes the total over the limit, whole metric lists
 * are dropped, oldest latest sample first, until the total fits again. Writes that change the byte
 * count are synchronized, while reads go straight to the concurrent map and lists.
 */
package com.mivetix.core.monitoring;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MetricsStorage {

    private static final Logger log = LoggerFactory.getLogger(MetricsStorage.class);

    private final Map<String, List<MetricSample>> storage = new ConcurrentHashMap<>();
    /**
     * 10 MiB is 10,485,760 bytes, or 40,960 samples at 256 bytes each, so the 40,961st store
     * triggers pruning.
     */
    private volatile long maxStorageBytes = 10 * 1024 * 1024;
    private volatile long currentBytes = 0;

    public synchronized void store(MetricSample sample) {
        storage.computeIfAbsent(sample.metricId(), k -> new CopyOnWriteArrayList<>()).add(sample);
        currentBytes += estimateSize(sample);
        if (currentBytes > maxStorageBytes) {
            prune();
        }
    }

    public List<MetricSample> getSamples(String metricId) {
        return List.copyOf(storage.getOrDefault(metricId, List.of()));
    }

    public List<MetricSample> getAllSamples() {
        return storage.values().stream().flatMap(Collection::stream).toList();
    }

    public synchronized void clear(String metricId) {
        List<MetricSample> removed = storage.remove(metricId);
        if (removed != null) {
            // Subtracts 256 per sample to match the fixed size estimateSize adds.
            currentBytes -= removed.size() * 256;
        }
    }

    public synchronized void clearAll() {
        storage.clear();
        currentBytes = 0;
    }

    public long count(String metricId) {
        return storage.getOrDefault(metricId, List.of()).size();
    }

    public long totalCount() {
        return storage.values().stream().mapToLong(List::size).sum();
    }

    public long storageBytes() {
        return currentBytes;
    }

    private void prune() {
        // Newest last sample first, so entries with the oldest data sit at the end and are dropped first
        List<Map.Entry<String, List<MetricSample>>> entries = new ArrayList<>(storage.entrySet());
        // Compares lists by their last element, the most recently appended sample; lists here are
        // never empty because each entry is created by an add and removed whole.
        entries.sort((a, b) -> Long.compare(b.getValue().get(b.getValue().size() - 1).timestamp().toEpochMilli(),
                a.getValue().get(a.getValue().size() - 1).timestamp().toEpochMilli()));
        // Drops whole metrics, so one prune can free far more than the overshoot; a metric with
        // 1,000 samples frees 256,000 bytes at once.
        while (currentBytes > maxStorageBytes && !entries.isEmpty()) {
            Map.Entry<String, List<MetricSample>> oldest = entries.remove(entries.size() - 1);
            List<MetricSample> removed = storage.remove(oldest.getKey());
            if (removed != null) {
                currentBytes -= removed.size() * 256;
            }
        }
        log.debug("Storage pruned, current size: {} bytes", currentBytes);
    }

    private long estimateSize(MetricSample sample) {
        return 256;
    }
}
