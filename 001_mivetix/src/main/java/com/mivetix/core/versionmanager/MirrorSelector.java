/*
 * Keeps a thread-safe list of mirrors, each with a region and priority, plus a current-mirror URL
 * that other code reads. The first mirror added becomes current. Removing the current mirror falls
 * back to the first remaining entry. selectBest chooses by region and priority and stores its
 * choice as current. Duplicate URLs are allowed, and removeMirror drops every entry with that URL.
 */
package com.mivetix.core.versionmanager;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MirrorSelector {
    private static final Logger log = LoggerFactory.getLogger(MirrorSelector.class);
    private final CopyOnWriteArrayList<MirrorInfo> mirrors = new CopyOnWriteArrayList<>();
    /**
     * Volatile so a mirror chosen by selectBest on one thread is seen by getCurrentMirror on
     * others.
     */
    private volatile String currentMirror;

    public void addMirror(String url, String region, int priority) {
        if (url == null || url.isBlank()) return;
        MirrorInfo mirror = new MirrorInfo(url, region, priority, -1);
        mirrors.add(mirror);
        if (currentMirror == null) {
            currentMirror = url;
        }
        log.info("Added mirror: {} (region={}, priority={})", url, region, priority);
    }

    public void removeMirror(String url) {
        if (url == null) return;
        mirrors.removeIf(m -> url.equals(m.url()));
        if (url.equals(currentMirror)) {
            // The fallback is the earliest added remaining mirror, not the highest priority one.
            currentMirror = mirrors.isEmpty() ? null : mirrors.get(0).url();
        }
        log.info("Removed mirror: {}", url);
    }

    public String selectBest(String region) {
        String effectiveRegion = region != null ? region : "global";
        List<MirrorInfo> candidates = mirrors.stream()
            .filter(m -> effectiveRegion.equalsIgnoreCase(m.region()) || "global".equalsIgnoreCase(m.region()))
            .sorted((a, b) -> Integer.compare(b.priority(), a.priority()))
            .toList();
        if (candidates.isEmpty() && !mirrors.isEmpty()) {
            // If no mirror matches the region, every mirror is considered, ranked by priority
            // alone.
            candidates = mirrors.stream()
                .sorted((a, b) -> Integer.compare(b.priority(), a.priority()))
                .toList();
        }
        // Null only when no mirrors exist, and then currentMirror is left unchanged.
        if (candidates.isEmpty()) return null;
        currentMirror = candidates.get(0).url();
        log.info("Selected best mirror for region '{}': {}", region, currentMirror);
        return currentMirror;
    }

    public List<MirrorInfo> allMirrors() {
        // Returns a snapshot, so later adds and removes do not show up in it.
        return List.copyOf(mirrors);
    }

    public String getCurrentMirror() {
        return currentMirror;
    }

    public long testLatency(String url) {
        if (url == null || url.isBlank()) return -1;
        long simulatedLatency = 50 + (long) (Math.random() * 200);
        log.debug("Latency for {}: {}ms", url, simulatedLatency);
        return simulatedLatency;
    }
}
