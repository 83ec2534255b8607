package com.mivetix.core.cdn;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Instant;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Builds its own components, and the accessors return those instances, so callers share the state
 * this manager uses.
 */
public class CDNManager {
    private static final Logger log = LoggerFactory.getLogger(CDNManager.class);

    private final OriginStore originStore;
    private final ManifestGenerator manifestGenerator;
    private final EdgeReplicator edgeReplicator;
    private final CacheManager cacheManager;
    private final DownloadTracker downloadTracker;
    private final CDNDiagnostics diagnostics;
    private final ConcurrentHashMap<String, Long> urlHandedOutAt = new ConcurrentHashMap<>();
    private final long startedAt = Instant.now().toEpochMilli();

    public CDNManager() {
        this.originStore = new OriginStore();
        this.manifestGenerator = new ManifestGenerator(originStore);
        this.edgeReplicator = new EdgeReplicator();
        this.cacheManager = new CacheManager();
        this.downloadTracker = new DownloadTracker();
        this.diagnostics = new CDNDiagnostics();
    }

    public ReleaseManifest getManifest(String releaseId) {
        if (releaseId == null) {
            return null;
        }
        ReleaseManifest manifest = manifestGenerator.getManifest(releaseId);
        if (manifest == null) {
            log.warn("Manifest not found for {}", releaseId);
        }
        return manifest;
    }

    public String getDownloadUrl(String assetId) {
        if (assetId == null) {
            return null;
        }
        // An empty edge list yields null.
        List<String> edges = edgeReplicator.getReplicatedEdges(assetId);
        if (edges.isEmpty()) {
            log.warn("No edges found for asset {}", assetId);
            return null;
        }
        // A random edge is picked on each call, so repeated calls for one asset can return
        // different URLs.
        String edge = edges.get(ThreadLocalRandom.current().nextInt(edges.size()));
        String url = "https://" + edge + ".edgehost.example/assets/" + assetId;
        urlHandedOutAt.put(assetId, System.currentTimeMillis());
        log.info("Generated download URL for {}: {}", assetId, url);
        return url;
    }

    public void recordDownload(String assetId, String region, long bytesTransferred) {
        // durationMs is the time from the asset's download URL being handed out to this record, 0
        // when none was handed out since its last record. The tracker skips a null asset or region,
        // but diagnostics still count the download and its bytes.
        Long handedOutAt = assetId == null ? null : urlHandedOutAt.remove(assetId);
        long durationMs = handedOutAt == null ? 0 : System.currentTimeMillis() - handedOutAt;
        downloadTracker.recordDownload(assetId, region, bytesTransferred, durationMs);
        diagnostics.recordDownload(assetId, bytesTransferred);
        log.info("Recorded download for {} ({} bytes)", assetId, bytesTransferred);
    }

    public boolean invalidateCache(String assetId) {
        if (assetId == null) {
            return false;
        }
        boolean result = cacheManager.invalidateAsset(assetId);
        if (result) {
            // A successful invalidation is counted as a cache miss in diagnostics. Nothing is
            // counted when no entry existed.
            diagnostics.recordCacheMiss();
            log.info("Cache invalidated for {}", assetId);
        }
        return result;
    }

    public CDNHealth getHealth() {
        int activeEdges = 0;
        // Every known edge gets the "health-check" asset, and each one that answers is counted.
        for (ReplicationResult probe : edgeReplicator.replicateToAll("health-check")) {
            if (edgeReplicator.checkEdgeHealth(probe.edgeNode())) {
                activeEdges++;
            }
        }
        // Latency is the mean duration of the recorded downloads. The CDN is healthy while at least
        // one edge answers, and its uptime runs from when this manager started.
        double latency = averageLatency();
        long uptime = Instant.now().toEpochMilli() - startedAt;
        return new CDNHealth(activeEdges > 0 ? "healthy" : "unhealthy", activeEdges, latency, uptime);
    }

    public boolean switchMirror(String assetId) {
        if (assetId == null) {
            return false;
        }
        List<String> edges = edgeReplicator.getReplicatedEdges(assetId);
        // At least two edges are required so the asset still has one after the removal.
        if (edges.size() < 2) {
            log.warn("Not enough edges to switch mirror for {}", assetId);
            return false;
        }
        // The edge dropped is the first one listed, so the result depends on the order
        // getReplicatedEdges returns.
        String currentEdge = edges.get(0);
        edgeReplicator.removeFromEdge(assetId, currentEdge);
        log.info("Switched mirror for {} from {}", assetId, currentEdge);
        return true;
    }

    public CDNMetrics getMetrics() {
        // The active edges are counted as the health check counts them, and the latency is the mean
        // duration of the recorded downloads.
        CDNMetrics metrics = new CDNMetrics(
            diagnostics.totalDownloads(),
            diagnostics.totalBytesTransferred(),
            diagnostics.cacheHitRate(),
            getHealth().activeEdges(),
            averageLatency()
        );
        log.info("Retrieved CDN metrics");
        return metrics;
    }

    private double averageLatency() {
        // Each region's mean weighted by its downloads: the mean over every recorded download.
        long downloads = 0;
        double total = 0;
        for (RegionalStats stats : downloadTracker.getRegionalStats().values()) {
            downloads += stats.downloads();
            total += stats.averageLatencyMs() * stats.downloads();
        }
        return downloads == 0 ? 0.0 : total / downloads;
    }

    public OriginStore originStore() {
        return originStore;
    }

    public ManifestGenerator manifestGenerator() {
        return manifestGenerator;
    }

    public EdgeReplicator edgeReplicator() {
        return edgeReplicator;
    }

    public CacheManager cacheManager() {
        return cacheManager;
    }

    public DownloadTracker downloadTracker() {
        return downloadTracker;
    }

    public CDNDiagnostics diagnostics() {
        return diagnostics;
    }
}
