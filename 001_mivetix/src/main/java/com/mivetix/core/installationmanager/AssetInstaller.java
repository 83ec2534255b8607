/*
 * Stores asset bytes in memory by id, either fetched from locations relative to a manifest or
 * handed in directly, and counts installs. installAssets is the path the installation controller
 * uses once packages pass; installAsset stores supplied bytes. The install counter rises on each
 * put, overwrites included, while getAssetCount is the number of distinct ids.
 */
package com.mivetix.core.installationmanager;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class AssetInstaller {
    private static final Logger log = LoggerFactory.getLogger(AssetInstaller.class);
    private final ConcurrentHashMap<String, byte[]> assets = new ConcurrentHashMap<>();
    private final AtomicInteger installCount = new AtomicInteger(0);

    /**
     * Fetches each asset from beside the manifest and keeps it by its id. The result is a success
     * only when every asset was installed.
     */
    public AssetResult installAssets(String manifestUrl, List<String> assetIds) {
        if (manifestUrl == null) return new AssetResult(false, 0, "No manifest URL");
        int count = 0;
        for (String id : assetIds) {
            // Each id resolves against the manifest URL, replacing its last path segment. A failed
            // fetch, or a URI that can't be built, is logged and skipped, so one bad asset doesn't
            // stop the rest.
            try (InputStream in = URI.create(manifestUrl).resolve(id).toURL().openStream()) {
                assets.put(id, in.readAllBytes());
                count++;
            } catch (IOException | IllegalArgumentException e) {
                log.warn("Asset {} not installed: {}", id, e.getMessage());
            }
        }
        installCount.addAndGet(count);
        log.info("Assets installed from {}: {} files", manifestUrl, count);
        // An empty list counts as success with 0 files; e.g. 3 ids with 1 failing gives count 2
        // and failure. A repeated id is fetched and counted twice but stored once.
        return new AssetResult(count == assetIds.size(), count, "Assets installed from " + manifestUrl);
    }

    public void installAsset(String assetId, byte[] data, String destination) {
        if (assetId == null || data == null) return;
        assets.put(assetId, data);
        installCount.incrementAndGet();
        log.info("Asset installed: {}", assetId);
    }

    public List<String> getInstalledAssets() {
        return List.copyOf(assets.keySet());
    }

    public boolean isAssetInstalled(String assetId) {
        return assets.containsKey(assetId);
    }

    /**
     * Decrements the counter only when the id was present, so removing an unknown id changes
     * nothing.
     */
    public void removeAsset(String assetId) {
        if (assets.remove(assetId) != null) {
            installCount.decrementAndGet();
            log.info("Asset removed: {}", assetId);
        }
    }

    public int getAssetCount() {
        return assets.size();
    }
}
