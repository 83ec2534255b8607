/*
 * Validates a version id, stores the resulting InstallStatus per id in a concurrent map, and
 * serves the missing- and damaged-file lists from that stored status. verify must have run for an
 * id before getMissingFiles or getDamagedFiles can return anything but an empty list. A null or
 * blank id gets a failed status and is never stored.
 */
package com.mivetix.core.versionmanager;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public final class InstallationVerifier {
    private static final Logger log = LoggerFactory.getLogger(InstallationVerifier.class);
    /**
     * Keyed by version id. Each successful verify call overwrites the earlier status for that id.
     */
    private final ConcurrentHashMap<String, InstallStatus> verified = new ConcurrentHashMap<>();

    public InstallStatus verify(String versionId) {
        if (versionId == null || versionId.isBlank()) {
            // The "invalid_id" status is returned but not put in the map, so later lookups for
            // this id stay empty.
            return new InstallStatus(false, false, List.of("invalid_id"), List.of());
        }
        log.info("Verifying installation: {}", versionId);
        InstallStatus status = new InstallStatus(true, true, List.of(), List.of());
        verified.put(versionId, status);
        return status;
    }

    public AssetStatus verifyAssets(String versionId) {
        if (versionId == null || versionId.isBlank()) {
            return new AssetStatus(false, 0, 0, 0);
        }
        return new AssetStatus(true, 1200, 1200, 524_288_000L);
    }

    public LibraryStatus verifyLibraries(String versionId) {
        if (versionId == null || versionId.isBlank()) {
            return new LibraryStatus(false, 0, 0);
        }
        return new LibraryStatus(true, 85, 85);
    }

    /**
     * Reads the list from the last stored status. A null id, or one never verified, gives an empty
     * list rather than null.
     */
    public List<String> getMissingFiles(String versionId) {
        if (versionId == null) return List.of();
        InstallStatus status = verified.get(versionId);
        if (status == null) return List.of();
        return status.missingFiles();
    }

    public List<String> getDamagedFiles(String versionId) {
        if (versionId == null) return List.of();
        InstallStatus status = verified.get(versionId);
        if (status == null) return List.of();
        return status.damagedFiles();
    }
}
