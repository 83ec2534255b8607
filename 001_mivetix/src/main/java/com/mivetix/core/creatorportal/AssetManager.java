/*
 * Stores upload metadata in memory: each upload records file name, content type, size and time
 * under a new random UUID, with lookup, deletion and per-project listing over the same map. No
 * file content passes through this class.
 */
package com.mivetix.core.creatorportal;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class AssetManager {

    private static final Logger log = LoggerFactory.getLogger(AssetManager.class);

    private final Map<String, AssetRecord> assets = new ConcurrentHashMap<>();

    public AssetRecord uploadAsset(String projectId, String fileName, String contentType, long sizeBytes) {
        String id = UUID.randomUUID().toString();
        long now = System.currentTimeMillis();
        AssetRecord record = new AssetRecord(id, projectId, fileName, contentType, sizeBytes, now);
        assets.put(id, record);
        log.info("Asset uploaded: {} ({}) for project {}", fileName, contentType, projectId);
        return record;
    }

    public AssetRecord getAsset(String assetId) {
        // Returns null for an unknown id.
        return assets.get(assetId);
    }

    /**
     * True only when an entry was actually removed, so deleting the same id twice gives true then
     * false.
     */
    public boolean deleteAsset(String assetId) {
        AssetRecord removed = assets.remove(assetId);
        if (removed != null) {
            log.info("Asset deleted: {}", assetId);
            return true;
        }
        return false;
    }

    /**
     * Scans every stored asset, so cost grows with all assets, not just this project's.
     */
    public List<AssetRecord> getProjectAssets(String projectId) {
        return assets.values().stream()
                .filter(a -> a.projectId().equals(projectId))
                .collect(Collectors.toList());
    }
}
