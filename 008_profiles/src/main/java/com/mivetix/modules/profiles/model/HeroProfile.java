package com.mivetix.modules.profiles.model;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * Hero profile record.
 *
 * <p>Represents the full hero identity, settings, statistics, and extension data.
 * Every hero has a UUID (heroId). The copy methods produce new instances;
 * {@link #setExtension} mutates the extension data map in place.</p>
 *
 * <p>Extension data stored in the {@code extensionData} map is keyed by
 * namespace, then by key.</p>
 *
 * @param heroId        UUID identifying this hero
 * @param username      primary username
 * @param displayName   alternative display name (defaults to username)
 * @param avatarAssetId reference to the avatar asset
 * @param bannerAssetId reference to the banner asset
 * @param biography     freeform biography text
 * @param accentColor   RGB accent color for profile theming
 * @param locale        locale identifier for localization preference
 * @param timezone      timezone identifier for date/time formatting
 * @param privacySettings granular privacy controls
 * @param preferences   key-value preference pairs for configurable settings
 * @param statistics    aggregated gameplay statistics
 * @param reputation     community reputation metadata
 * @param badges        list of earned badges/trophies
 * @param extensionData namespaced extension data (namespace -> key -> value)
 * @param createdUtc    profile creation timestamp
 * @param modifiedUtc   last modification timestamp
 * @param schemaVersion profile schema version for migration support
 */
public record HeroProfile(
    String heroId,
    String username,
    String displayName,
    String avatarAssetId,
    String bannerAssetId,
    String biography,
    int accentColor,
    String locale,
    String timezone,
    PrivacySettings privacySettings,
    Map<String, String> preferences,
    ProfileStatistics statistics,
    Reputation reputation,
    List<Badge> badges,
    Map<String, Map<String, Object>> extensionData,
    Instant createdUtc,
    Instant modifiedUtc,
    int schemaVersion
) {

    /**
     * Only these components are checked; avatarAssetId, bannerAssetId, biography, locale and
     * timezone may be null. Maps and lists are stored as passed, not copied.
     */
    public HeroProfile {
        Objects.requireNonNull(heroId, "heroId must not be null");
        Objects.requireNonNull(username, "username must not be null");
        Objects.requireNonNull(displayName, "displayName must not be null");
        Objects.requireNonNull(privacySettings, "privacySettings must not be null");
        Objects.requireNonNull(preferences, "preferences must not be null");
        Objects.requireNonNull(statistics, "statistics must not be null");
        Objects.requireNonNull(reputation, "reputation must not be null");
        Objects.requireNonNull(badges, "badges must not be null");
        Objects.requireNonNull(extensionData, "extensionData must not be null");
        Objects.requireNonNull(createdUtc, "createdUtc must not be null");
        Objects.requireNonNull(modifiedUtc, "modifiedUtc must not be null");
        // Version 0 or below is rejected here, so every instance has schemaVersion >= 1.
        if (schemaVersion < 1) {
            throw new IllegalArgumentException("schemaVersion must be >= 1");
        }
    }

    // ---------------------------------------------------------------
    //  Factory methods
    // ---------------------------------------------------------------

    /**
     * Creates a new hero profile with a randomly generated UUID and default values.
     *
     * @param username the username for the new hero
     * @return a new HeroProfile instance at the current schema version
     */
    public static HeroProfile create(String username) {
        // One Instant serves both timestamps, so a new profile has createdUtc equal to
        // modifiedUtc.
        Instant now = Instant.now();
        // The username doubles as the display name. The maps and badge list are mutable, so
        // setExtension works on a fresh profile.
        return new HeroProfile(
            UUID.randomUUID().toString(),
            username,
            username,
            "",
            "",
            "",
            0x4A90D9, // Default accent: blue
            "en_US",
            "UTC",
            PrivacySettings.defaults(),
            new LinkedHashMap<>(),
            ProfileStatistics.empty(),
            Reputation.empty(),
            new ArrayList<>(),
            new LinkedHashMap<>(),
            now,
            now,
            ProfileConstants.CURRENT_SCHEMA_VERSION
        );
    }

    // ---------------------------------------------------------------
    //  Copy-on-write builders
    // ---------------------------------------------------------------

    /** Returns a copy with an updated display name. */
    public HeroProfile withDisplayName(String newDisplayName) {
        // The copy shares preferences, extensionData and badges with this profile, so setExtension
        // on either is seen by both.
        return new HeroProfile(
            heroId, username, newDisplayName,
            avatarAssetId, bannerAssetId, biography,
            accentColor, locale, timezone,
            privacySettings, preferences, statistics,
            reputation, badges, extensionData,
            createdUtc, Instant.now(), schemaVersion
        );
    }

    /** Returns a copy with updated privacy settings. */
    public HeroProfile withPrivacy(PrivacySettings newPrivacy) {
        return new HeroProfile(
            heroId, username, displayName,
            avatarAssetId, bannerAssetId, biography,
            accentColor, locale, timezone,
            newPrivacy, preferences, statistics,
            reputation, badges, extensionData,
            createdUtc, Instant.now(), schemaVersion
        );
    }

    /** Returns a copy with updated statistics. */
    public HeroProfile withStatistics(ProfileStatistics newStats) {
        return new HeroProfile(
            heroId, username, displayName,
            avatarAssetId, bannerAssetId, biography,
            accentColor, locale, timezone,
            privacySettings, preferences, newStats,
            reputation, badges, extensionData,
            createdUtc, Instant.now(), schemaVersion
        );
    }

    /** Returns a copy with an added badge. */
    public HeroProfile addBadge(Badge badge) {
        // Copied first so the current list, which may be unmodifiable, is never changed.
        List<Badge> newBadges = new ArrayList<>(badges);
        // Deduplicate by id
        newBadges.removeIf(b -> b.id().equals(badge.id()));
        // Adding a badge whose id is already present replaces the old one and moves it to the end.
        newBadges.add(badge);
        // After this call badges is unmodifiable, unlike the ArrayList from create.
        return new HeroProfile(
            heroId, username, displayName,
            avatarAssetId, bannerAssetId, biography,
            accentColor, locale, timezone,
            privacySettings, preferences, statistics,
            reputation, Collections.unmodifiableList(newBadges), extensionData,
            createdUtc, Instant.now(), schemaVersion
        );
    }

    /** Returns a copy with a removed badge. */
    public HeroProfile removeBadge(String badgeId) {
        List<Badge> newBadges = new ArrayList<>(badges);
        // An unknown id still yields a new instance with a new modifiedUtc.
        newBadges.removeIf(b -> b.id().equals(badgeId));
        return new HeroProfile(
            heroId, username, displayName,
            avatarAssetId, bannerAssetId, biography,
            accentColor, locale, timezone,
            privacySettings, preferences, statistics,
            reputation, Collections.unmodifiableList(newBadges), extensionData,
            createdUtc, Instant.now(), schemaVersion
        );
    }

    /**
     * Retrieves an extension data value for the given namespace and key.
     *
     * @param namespace the extension namespace
     * @param key       the data key
     * @return the value, or empty if not present
     */
    public Optional<Object> getExtension(String namespace, String key) {
        Map<String, Object> ns = extensionData.get(namespace);
        if (ns == null) return Optional.empty();
        // A key mapped to null reads the same as an absent key.
        return Optional.ofNullable(ns.get(key));
    }

    /**
     * Sets an extension data value in place, creating the namespace map if needed.
     *
     * @param namespace the extension namespace
     * @param key       the data key
     * @param value     the value to set
     */
    public void setExtension(String namespace, String key, Object value) {
        // The record's map fields are mutable, so the inner map is modified directly.
        extensionData.computeIfAbsent(namespace, k -> new HashMap<>()).put(key, value);
    }

    /**
     * Checks if a namespace has any extension data.
     */
    public boolean hasExtension(String namespace) {
        // A namespace holding an empty map counts as absent; the empty _reserved namespace added
        // by the v3 -> v4 migration reports false.
        return extensionData.containsKey(namespace) && !extensionData.get(namespace).isEmpty();
    }
}
