/*
 * Stores device profiles under random UUIDs and finds them by scanning for user and platform.
 * createProfile always adds a new entry, so one user and platform can hold several profiles.
 */
package com.mivetix.core.crossdevice;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ProfileResolver {

    private static final Logger log = LoggerFactory.getLogger(ProfileResolver.class);

    private final ConcurrentMap<String, DeviceProfile> profiles = new ConcurrentHashMap<>();

    public DeviceProfile resolveProfile(String userId, String platform) {
        if (userId == null || platform == null) return null;
        // The user id must match exactly and the platform ignores case. With several matches,
        // whichever the map yields first is returned, and no match gives null.
        return profiles.values().stream()
            .filter(p -> p.userId().equals(userId) && p.platform().equalsIgnoreCase(platform))
            .findFirst().orElse(null);
    }

    public boolean createProfile(String userId, String platform, Map<String, String> settings) {
        if (userId == null || platform == null || settings == null) return false;
        String id = UUID.randomUUID().toString();
        // The settings are copied, so later changes to the caller's map don't reach the profile;
        // Map.copyOf throws on null keys or values.
        DeviceProfile profile = new DeviceProfile(id, userId, platform, Map.copyOf(settings), System.currentTimeMillis());
        profiles.put(id, profile);
        log.info("Profile created: {} for user {} on {}", id, userId, platform);
        return true;
    }

    public void updateProfile(String profileId, Map<String, String> settings) {
        if (profileId == null || settings == null) return;
        DeviceProfile existing = profiles.get(profileId);
        if (existing != null) {
            // The settings are replaced as a whole, not merged, while id, user, platform and
            // creation time carry over.
            DeviceProfile updated = new DeviceProfile(
                existing.id(), existing.userId(), existing.platform(), Map.copyOf(settings), existing.createdAt());
            profiles.put(profileId, updated);
            log.info("Profile updated: {}", profileId);
        }
    }

    public void deleteProfile(String profileId) {
        if (profileId == null) return;
        // Removing an unknown id does nothing but is still logged.
        profiles.remove(profileId);
        log.info("Profile deleted: {}", profileId);
    }

    public List<DeviceProfile> getProfiles(String userId) {
        if (userId == null) return List.of();
        return profiles.values().stream()
            .filter(p -> p.userId().equals(userId))
            .toList();
    }
}
