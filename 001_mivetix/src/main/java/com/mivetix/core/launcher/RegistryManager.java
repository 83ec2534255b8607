/*
 * Keeps launcher profiles in a concurrent map keyed by profile id and tracks which one is the
 * default. The first profile registered becomes the default, and removing the default passes the
 * role to another remaining profile or clears it.
 */
package com.mivetix.core.launcher;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;

public class RegistryManager {

    private static final Logger log = LoggerFactory.getLogger(RegistryManager.class);

    private final ConcurrentMap<String, LauncherProfile> profiles = new ConcurrentHashMap<>();
    private final AtomicReference<String> defaultProfileId = new AtomicReference<>();

    public boolean registerProfile(LauncherProfile profile) {
        if (profile == null) {
            return false;
        }
        // Duplicate ids are rejected and the first profile stays; a null id makes
        // ConcurrentHashMap throw a NullPointerException.
        if (profiles.putIfAbsent(profile.id(), profile) == null) {
            if (defaultProfileId.get() == null) {
                defaultProfileId.set(profile.id());
            }
            log.info("Profile registered: {}", profile.id());
            return true;
        }
        return false;
    }

    public void unregisterProfile(String profileId) {
        if (profileId == null) {
            return;
        }
        profiles.remove(profileId);
        if (profileId.equals(defaultProfileId.get())) {
            // The replacement is whichever key the map's iterator yields first, which has no
            // defined order, and with no profiles left the default becomes null.
            defaultProfileId.set(profiles.isEmpty() ? null : profiles.keySet().iterator().next());
        }
        log.info("Profile unregistered: {}", profileId);
    }

    public LauncherProfile getProfile(String profileId) {
        if (profileId == null) {
            return null;
        }
        return profiles.get(profileId);
    }

    public List<LauncherProfile> allProfiles() {
        return List.copyOf(profiles.values());
    }

    public void setDefault(String profileId) {
        // Unknown ids are ignored without a log line, so the current default stays.
        if (profileId != null && profiles.containsKey(profileId)) {
            defaultProfileId.set(profileId);
            log.info("Default profile set: {}", profileId);
        }
    }

    public LauncherProfile getDefault() {
        String id = defaultProfileId.get();
        // Returns null when no default is set or when its profile has been removed.
        return id == null ? null : profiles.get(id);
    }
}
