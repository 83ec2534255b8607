/*
 * Stores hero profiles in memory by hero id, with a separate badge list per hero. Profiles enter
 * only through createProfile; updateProfile and setAvatar change existing entries and ignore
 * unknown ids. Records are immutable, so setAvatar rebuilds the record with only the avatar
 * replaced. Deleting a profile also drops its badges.
 */
package com.mivetix.core.accounts;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class ProfileManager {
    private static final Logger log = LoggerFactory.getLogger(ProfileManager.class);

    public record HeroProfile(String heroId, String username, String displayName,
                              String email, String avatar, boolean mfaEnabled) {}

    private final Map<String, HeroProfile> profiles = new ConcurrentHashMap<>();
    private final Map<String, List<String>> badges = new ConcurrentHashMap<>();

    public boolean createProfile(HeroProfile profile) {
        if (profile == null || profile.heroId() == null) return false;
        // putIfAbsent makes creation first-wins: a second profile with the same heroId is refused
        // and the stored one is kept.
        HeroProfile existing = profiles.putIfAbsent(profile.heroId(), profile);
        if (existing != null) return false;
        log.info("Profile created: {}", profile.heroId());
        return true;
    }

    public HeroProfile getProfile(String heroId) {
        return profiles.get(heroId);
    }

    public void updateProfile(String heroId, HeroProfile profile) {
        if (heroId == null || profile == null) return;
        // An unknown heroId is ignored, so this call cannot create a profile.
        if (profiles.containsKey(heroId)) {
            profiles.put(heroId, profile);
            log.info("Profile updated: {}", heroId);
        }
    }

    public boolean deleteProfile(String heroId) {
        HeroProfile removed = profiles.remove(heroId);
        if (removed != null) {
            badges.remove(heroId);
            log.info("Profile deleted: {}", heroId);
            return true;
        }
        return false;
    }

    public List<HeroProfile> search(String query) {
        // A null or blank query gives an empty list instead of every profile.
        if (query == null || query.isBlank()) return List.of();
        String lower = query.toLowerCase();
        // Matches a case-insensitive substring in username, displayName or heroId and skips null
        // name fields; for example, query "EV" becomes "ev" and matches username "Steve".
        return profiles.values().stream()
                .filter(p -> (p.username() != null && p.username().toLowerCase().contains(lower))
                        || (p.displayName() != null && p.displayName().toLowerCase().contains(lower))
                        || p.heroId().toLowerCase().contains(lower))
                .collect(Collectors.toUnmodifiableList());
    }

    public int count() {
        return profiles.size();
    }

    public String getAvatar(String heroId) {
        HeroProfile profile = profiles.get(heroId);
        // Null here means either that there is no such profile or that the profile has no avatar.
        return profile == null ? null : profile.avatar();
    }

    public void setAvatar(String heroId, String avatarUrl) {
        HeroProfile existing = profiles.get(heroId);
        if (existing != null) {
            HeroProfile updated = new HeroProfile(existing.heroId(), existing.username(),
                    existing.displayName(), existing.email(), avatarUrl, existing.mfaEnabled());
            profiles.put(heroId, updated);
        }
    }

    public void addBadge(String heroId, String badge) {
        // Does not check that a profile exists; duplicate badges are kept in order.
        badges.computeIfAbsent(heroId, k -> new ArrayList<>()).add(badge);
    }

    public List<String> getBadges(String heroId) {
        List<String> userBadges = badges.get(heroId);
        return userBadges == null ? List.of() : List.copyOf(userBadges);
    }
}
