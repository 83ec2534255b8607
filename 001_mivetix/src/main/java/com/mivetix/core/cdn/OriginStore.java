/*
 * Holds asset bytes and their checksums in memory, keyed by asset id, and keeps a running byte
 * total. Bytes are cloned on the way in and on the way out, so neither the caller's array nor a
 * returned asset can change what is stored. storeAsset replaces any existing id, and storeAsset
 * and deleteAsset both adjust the total so it tracks the sizes currently held.
 */
package com.mivetix.core.cdn;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Instant;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class OriginStore {

    private static final Logger log = LoggerFactory.getLogger(OriginStore.class);

    private final ConcurrentHashMap<String, StoredAsset> storage = new ConcurrentHashMap<>();
    /**
     * Sum of the data lengths of the stored assets, kept up to date by storeAsset and deleteAsset.
     */
    private final AtomicLong totalSize = new AtomicLong();

    public OriginStore() {
    }

    public boolean storeAsset(String assetId, byte[] data, String checksum) {
        if (assetId == null || assetId.isBlank() || data == null || checksum == null || checksum.isBlank()) {
            log.warn("Invalid arguments for storeAsset");
            return false;
        }
        // The checksum is stored as given and is not compared with the data.
        var asset = new StoredAsset(assetId, data.clone(), checksum, Instant.now().toEpochMilli());
        var previous = storage.put(assetId, asset);
        if (previous != null) {
            // Replacing a 10-byte asset with a 4-byte one subtracts 10 and then adds 4, a net
            // change of -6.
            totalSize.addAndGet(-previous.data().length);
        }
        totalSize.addAndGet(data.length);
        log.info("Stored asset {} ({} bytes)", assetId, data.length);
        return true;
    }

    public StoredAsset getAsset(String assetId) {
        if (assetId == null) {
            return null;
        }
        var stored = storage.get(assetId);
        // Missing ids are logged at warn level, so ManifestGenerator logs one warning for each
        // absent asset it hashes.
        if (stored == null) {
            log.warn("Asset {} not found", assetId);
            return null;
        }
        // Defensive copy
        return new StoredAsset(
                stored.assetId(),
                stored.data().clone(),
                stored.checksum(),
                stored.storedAt()
        );
    }

    public boolean assetExists(String assetId) {
        if (assetId == null) {
            return false;
        }
        return storage.containsKey(assetId);
    }

    public boolean deleteAsset(String assetId) {
        if (assetId == null) {
            return false;
        }
        var removed = storage.remove(assetId);
        if (removed != null) {
            totalSize.addAndGet(-removed.data().length);
            log.info("Deleted asset {}", assetId);
            return true;
        }
        return false;
    }

    public long getTotalSize() {
        return totalSize.get();
    }

    public int assetCount() {
        // Counts distinct asset ids, since storing an existing id replaces its entry.
        return storage.size();
    }
}
