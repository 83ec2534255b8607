/*
 * Defines the events the profiles module posts on the event bus. Each event records the hero ID,
 * the time it was built and, except for deletion, the profile as it stood after the change. The
 * nested final subclasses add what changed: an asset ID, a badge or badge ID, or old and new
 * privacy settings or statistics. Listeners tell the kinds apart by subclass and read the shared
 * data through the base getters.
 */
package com.mivetix.modules.profiles.event;

import com.mivetix.api.event.Event;
import com.mivetix.modules.profiles.model.Badge;
import com.mivetix.modules.profiles.model.HeroProfile;
import com.mivetix.modules.profiles.model.PrivacySettings;
import com.mivetix.modules.profiles.model.ProfileStatistics;

import java.time.Instant;
import java.util.Optional;

/**
 * Base event for profile lifecycle events.
 */
public abstract class ProfileEvent implements Event {
    /**
     * Kept apart from the snapshot so an event still names its hero when no profile is attached,
     * as with deletion.
     */
    private final String heroId;
    private final Instant timestamp;
    private final HeroProfile profileSnapshot;

    protected ProfileEvent(String heroId, HeroProfile profileSnapshot) {
        this.heroId = heroId;
        // Taken when the event is built, not when a listener receives it.
        this.timestamp = Instant.now();
        this.profileSnapshot = profileSnapshot;
    }

    public String getHeroId() { return heroId; }
    public Instant getTimestamp() { return timestamp; }
    /**
     * Wrapped because the snapshot can be null; in this file only ProfileDeletedEvent passes null.
     */
    public Optional<HeroProfile> getProfileSnapshot() { return Optional.ofNullable(profileSnapshot); }

    /** Fired when a new profile is created. */
    public static final class ProfileCreatedEvent extends ProfileEvent {
        public ProfileCreatedEvent(HeroProfile profile) {
            // The hero ID is taken from the profile, so a null profile throws here in every
            // subclass that takes a profile.
            super(profile.heroId(), profile);
        }
    }

    /** Fired when a profile is loaded from storage. */
    public static final class ProfileLoadedEvent extends ProfileEvent {
        public ProfileLoadedEvent(HeroProfile profile) {
            super(profile.heroId(), profile);
        }
    }

    /** Fired when a profile is saved to storage. */
    public static final class ProfileSavedEvent extends ProfileEvent {
        public ProfileSavedEvent(HeroProfile profile) {
            super(profile.heroId(), profile);
        }
    }

    /** Fired when the active profile changes. */
    public static final class ProfileActivatedEvent extends ProfileEvent {
        public ProfileActivatedEvent(HeroProfile profile) {
            super(profile.heroId(), profile);
        }
    }

    /** Fired when a profile is deleted. */
    public static final class ProfileDeletedEvent extends ProfileEvent {
        public ProfileDeletedEvent(String heroId) {
            // No snapshot is kept because the profile is already gone, so getProfileSnapshot
            // returns an empty Optional.
            super(heroId, null);
        }
    }

    /** Fired when the avatar assets change. */
    public static final class AvatarChangedEvent extends ProfileEvent {
        private final String newAssetId;
        public AvatarChangedEvent(HeroProfile profile, String newAssetId) {
            super(profile.heroId(), profile);
            // The profile snapshot is kept alongside the new asset ID, so listeners get both the
            // profile and the asset that changed.
            this.newAssetId = newAssetId;
        }
        public String getNewAssetId() { return newAssetId; }
    }

    /** Fired when a badge is granted. */
    public static final class BadgeGrantedEvent extends ProfileEvent {
        private final Badge badge;
        public BadgeGrantedEvent(HeroProfile profile, Badge badge) {
            super(profile.heroId(), profile);
            this.badge = badge;
        }
        public Badge getBadge() { return badge; }
    }

    /** Fired when a badge is revoked. */
    public static final class BadgeRevokedEvent extends ProfileEvent {
        private final String badgeId;
        public BadgeRevokedEvent(HeroProfile profile, String badgeId) {
            // Only the ID of the removed badge is kept, since the snapshot passed in no longer
            // holds that badge once ProfilesModule has removed it.
            super(profile.heroId(), profile);
            this.badgeId = badgeId;
        }
        public String getBadgeId() { return badgeId; }
    }

    /** Fired when privacy settings change. */
    public static final class PrivacyChangedEvent extends ProfileEvent {
        private final PrivacySettings oldSettings;
        private final PrivacySettings newSettings;
        public PrivacyChangedEvent(HeroProfile profile, PrivacySettings oldSettings, PrivacySettings newSettings) {
            super(profile.heroId(), profile);
            // Keeping both settings lets a listener compare what changed without loading the
            // earlier profile.
            this.oldSettings = oldSettings;
            this.newSettings = newSettings;
        }
        public PrivacySettings getOldSettings() { return oldSettings; }
        public PrivacySettings getNewSettings() { return newSettings; }
    }

    /** Fired when statistics are updated. */
    public static final class StatisticsChangedEvent extends ProfileEvent {
        private final ProfileStatistics oldStats;
        private final ProfileStatistics newStats;
        public StatisticsChangedEvent(HeroProfile profile, ProfileStatistics oldStats, ProfileStatistics newStats) {
            super(profile.heroId(), profile);
            // Like the privacy event, it carries both statistics objects so listeners can work out
            // the difference themselves.
            this.oldStats = oldStats;
            this.newStats = newStats;
        }
        public ProfileStatistics getOldStats() { return oldStats; }
        public ProfileStatistics getNewStats() { return newStats; }
    }
}
