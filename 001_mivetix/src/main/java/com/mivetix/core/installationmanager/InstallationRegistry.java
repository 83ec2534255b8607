/*
 * Keeps one record per install session id, holding the manifest version, status "registered" and
 * the time of registration. The installation controller registers a session before placing
 * packages and unregisters it on rollback, so a rolled-back session leaves no record.
 */
package com.mivetix.core.installationmanager;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class InstallationRegistry {
    private static final Logger log = LoggerFactory.getLogger(InstallationRegistry.class);
    private final ConcurrentHashMap<String, InstallationRecord> installations = new ConcurrentHashMap<>();

    /**
     * A null id or manifest is ignored; a repeated id replaces the earlier record. The record's
     * last field is left null.
     */
    public void registerInstallation(String sessionId, InstallManifest manifest) {
        if (sessionId == null || manifest == null) return;
        InstallationRecord record = new InstallationRecord(
            sessionId, manifest.version(), "registered",
            System.currentTimeMillis(), null
        );
        installations.put(sessionId, record);
        log.info("Installation registered: {}", sessionId);
    }

    public void unregisterInstallation(String sessionId) {
        if (installations.remove(sessionId) != null) {
            log.info("Installation unregistered: {}", sessionId);
        }
    }

    public InstallationRecord getInstallation(String sessionId) {
        return installations.get(sessionId);
    }

    public List<InstallationRecord> allInstallations() {
        return List.copyOf(installations.values());
    }

    public int installationCount() {
        return installations.size();
    }

    public boolean isRegistered(String sessionId) {
        return installations.containsKey(sessionId);
    }
}
