/*
 * Fetches update components and tracks each one's download state by component id in a concurrent
 * map. startDownload marks the component DOWNLOADING, runs the fetch synchronously on the calling
 * thread, then records COMPLETED or FAILED. The bytes go into the shared UpdateStore only when
 * their SHA-256 matches the component's integrity hash, and InstallationEngine later reads them
 * from there. Pausing and resuming only overwrite the recorded state and do not affect a fetch
 * already running.
 */
package com.mivetix.core.update;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadPipeline {

    private static final Logger log = LoggerFactory.getLogger(DownloadPipeline.class);

    public enum DownloadState { QUEUED, DOWNLOADING, PAUSED, COMPLETED, FAILED }

    /**
     * Keyed by component id; state() returns null for an id that was never recorded.
     */
    private final Map<String, DownloadState> downloads = new ConcurrentHashMap<>();
    private final UpdateStore store;

    public DownloadPipeline(UpdateStore store) {
        this.store = store;
    }

    public boolean startDownload(UpdateComponent component) {
        String id = component.id();
        // Starting again overwrites any earlier state for the same id, including COMPLETED.
        downloads.put(id, DownloadState.DOWNLOADING);
        log.info("Download started: {}", component.name());

        boolean success = download(component);

        if (success) {
            downloads.put(id, DownloadState.COMPLETED);
            log.info("Download completed: {}", component.name());
            return true;
        } else {
            downloads.put(id, DownloadState.FAILED);
            log.warn("Download failed: {}", component.name());
            return false;
        }
    }

    /**
     * The id is not checked, so even an id that was never started gets a PAUSED entry.
     */
    public void pauseDownload(String componentId) {
        downloads.put(componentId, DownloadState.PAUSED);
        log.info("Download paused: {}", componentId);
    }

    public void resumeDownload(String componentId) {
        downloads.put(componentId, DownloadState.DOWNLOADING);
        log.info("Download resumed: {}", componentId);
    }

    public DownloadState state(String componentId) {
        return downloads.get(componentId);
    }

    /**
     * Fetches the component from its URL and keeps it in the store only when its SHA-256 matches
     * the component's integrity hash, compared without regard to case.
     */
    private boolean download(UpdateComponent component) {
        // A missing or empty expected hash fails before any network access, so a component without
        // a hash never reaches the store.
        if (component.integrityHash() == null || component.integrityHash().isEmpty()) {
            return false;
        }
        // URI.create throws IllegalArgumentException on a malformed string, and so does toURL on a
        // URI that is not absolute. The catch below turns both into a failed download.
        try (InputStream in = URI.create(component.url()).toURL().openStream()) {
            // The whole body is read into memory before it is hashed.
            byte[] data = in.readAllBytes();
            // Produces lowercase hex of the 32-byte digest, 64 characters long; equalsIgnoreCase
            // below lets an uppercase expected hash still match.
            String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
            if (!hash.equalsIgnoreCase(component.integrityHash())) {
                log.warn("Integrity hash mismatch for {}", component.name());
                return false;
            }
            store.put(component.id(), data);
            return true;
        } catch (IOException | IllegalArgumentException | NoSuchAlgorithmException e) {
            log.warn("Cannot download {}: {}", component.name(), e.getMessage());
            return false;
        }
    }
}
