/*
 * Tracks which extensions each user has installed, as one list of records per user, and checks the
 * registry before adding. install records the registry's current version and a timestamp. The
 * update checker later compares that stored version with the registry. uninstall, the lookups and
 * the counts work only on the per-user lists.
 */
package com.mivetix.core.extensionstore;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class InstallationManager {

    private static final Logger log = LoggerFactory.getLogger(InstallationManager.class);

    /**
     * Per-user copy-on-write lists, so reads and iteration need no lock. install also locks the
     * list to make its duplicate check and add happen as one step.
     */
    private final ConcurrentHashMap<String, List<InstallationRecord>> userInstallations = new ConcurrentHashMap<>();
    private final ExtensionRegistry registry;

    public InstallationManager(ExtensionRegistry registry) {
        this.registry = registry;
    }

    public boolean install(String userId, String extensionId) {
        Extension ext = registry.get(extensionId);
        if (ext == null) {
            log.warn("Cannot install extension {}: not found", extensionId);
            return false;
        }

        List<InstallationRecord> installs = userInstallations.computeIfAbsent(userId,
                k -> new CopyOnWriteArrayList<>());

        // Locking the user's list means two concurrent installs of the same extension cannot both
        // pass the duplicate check and add two records.
        synchronized (installs) {
            boolean alreadyInstalled = installs.stream()
                    .anyMatch(r -> r.extensionId().equals(extensionId));
            if (alreadyInstalled) {
                log.warn("Extension {} already installed for user {}", extensionId, userId);
                return false;
            }

            installs.add(new InstallationRecord(
                    userId, extensionId, ext.version(), System.currentTimeMillis()));
        }
        log.info("Extension {} installed for user {}", extensionId, userId);
        return true;
    }

    public boolean uninstall(String userId, String extensionId) {
        List<InstallationRecord> installs = userInstallations.get(userId);
        if (installs == null) {
            return false;
        }
        // removeIf drops every record with this id and returns true if at least one was removed.
        boolean removed = installs.removeIf(r -> r.extensionId().equals(extensionId));
        if (removed) {
            log.info("Extension {} uninstalled for user {}", extensionId, userId);
        }
        return removed;
    }

    public List<InstallationRecord> getInstalledExtensions(String userId) {
        // Returns an immutable copy, so callers such as the update checker iterate a stable list
        // even while installs change.
        return List.copyOf(userInstallations.getOrDefault(userId, List.of()));
    }

    public boolean isInstalled(String userId, String extensionId) {
        List<InstallationRecord> installs = userInstallations.get(userId);
        return installs != null && installs.stream()
                .anyMatch(r -> r.extensionId().equals(extensionId));
    }

    public int installationCount() {
        return userInstallations.values().stream().mapToInt(List::size).sum();
    }
}
