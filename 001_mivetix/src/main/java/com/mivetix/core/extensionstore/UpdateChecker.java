/*
 * Compares what users have installed with what the registry currently holds, and reinstalls
 * extensions to bring them to the registry version. getAvailableUpdates pairs each install
 * record's stored version with the registry's version. checkForUpdate and checkAll add
 * per-extension entries to an in-memory history. applyUpdate relies on the installation manager
 * storing the registry version at install time.
 */
package com.mivetix.core.extensionstore;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class UpdateChecker {

    private static final Logger log = LoggerFactory.getLogger(UpdateChecker.class);

    private final ExtensionRegistry registry;
    private final InstallationManager installationManager;
    private final ConcurrentHashMap<String, List<UpdateInfo>> updateHistory = new ConcurrentHashMap<>();

    public UpdateChecker(ExtensionRegistry registry, InstallationManager installationManager) {
        this.registry = registry;
        this.installationManager = installationManager;
    }

    public UpdateInfo checkForUpdate(String extensionId) {
        Extension ext = registry.get(extensionId);
        if (ext == null) {
            // An id missing from the registry yields an entry with empty versions and no update,
            // and that entry is not added to the history.
            return new UpdateInfo(extensionId, "", "", false, System.currentTimeMillis());
        }
        UpdateInfo info = new UpdateInfo(extensionId, ext.version(), ext.version(),
                false, System.currentTimeMillis());
        updateHistory.computeIfAbsent(extensionId, k -> new CopyOnWriteArrayList<>()).add(info);
        return info;
    }

    public List<UpdateInfo> checkAll() {
        List<UpdateInfo> updates = new ArrayList<>();
        // An empty query makes search return every registered extension, so each one is checked
        // and logged.
        registry.search("").forEach(ext -> updates.add(checkForUpdate(ext.id())));
        return updates;
    }

    public List<UpdateInfo> getAvailableUpdates(String userId) {
        List<InstallationRecord> installed = installationManager.getInstalledExtensions(userId);
        List<UpdateInfo> available = new ArrayList<>();

        for (InstallationRecord record : installed) {
            Extension ext = registry.get(record.extensionId());
            if (ext != null) {
                String current = record.version();
                String latest = ext.version();
                // Any difference between the version strings counts as an update, for example
                // installed "1.0" against registry "1.1". No version ordering is applied. Records
                // whose extension is no longer in the registry are skipped.
                boolean hasUpdate = !current.equals(latest);
                available.add(new UpdateInfo(
                        record.extensionId(), current, latest, hasUpdate, System.currentTimeMillis()));
            }
        }
        return available;
    }

    public boolean applyUpdate(String userId, String extensionId) {
        Extension ext = registry.get(extensionId);
        if (ext == null) {
            return false;
        }
        // The uninstall comes first because install refuses an id the user already has. The new
        // record then carries the registry's current version. The method returns true whenever the
        // extension exists, even if the user had not installed it.
        installationManager.uninstall(userId, extensionId);
        installationManager.install(userId, extensionId);
        log.info("Update applied for extension {} for user {}", extensionId, userId);
        return true;
    }

    public List<UpdateInfo> getUpdateHistory(String extensionId) {
        return List.copyOf(updateHistory.getOrDefault(extensionId, List.of()));
    }
}
