package com.mivetix.modules.profiles.migration;

import com.mivetix.modules.profiles.model.HeroProfile;
import com.mivetix.modules.profiles.model.ProfileConstants;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.function.Consumer;

/**
 * Handles schema migrations for hero profiles.
 *
 * <p>Migrations form an ordered chain: v1 → v2 → v3 → ... When a profile
 * with an older schema version is migrated, all intermediate migrations
 * are applied to bring it up to the current schema version.</p>
 *
 * <p>Each migration is keyed by its source version; only one migration
 * may be registered per source version.</p>
 */
public class ProfileMigrator {

    /**
     * Keyed by source version and kept sorted, so getMigrationPath can walk the chain in ascending
     * order with tailMap.
     */
    private final TreeMap<Integer, Migration> migrations = new TreeMap<>();

    public ProfileMigrator() {
        // The built-ins use source versions 1, 2 and 3, so a later registerMigration from any of
        // those throws.
        registerBuiltinMigrations();
    }

    /**
     * Registers built-in migrations for known schema versions.
     */
    private void registerBuiltinMigrations() {
        // v1 -> v2: Add default preference values
        registerMigration(1, 2,
            profile -> {
                // putIfAbsent keeps any value the profile already has; only missing keys get these
                // defaults.
                profile.preferences().putIfAbsent("theme", "dark");
                profile.preferences().putIfAbsent("chatColors", "default");
                profile.preferences().putIfAbsent("notificationSounds", "enabled");
                profile.preferences().putIfAbsent("autoSaveInterval", "300");
            },
            profile -> {
                // Rollback removes these keys whatever their value, including values present
                // before the v1 -> v2 step.
                profile.preferences().remove("theme");
                profile.preferences().remove("chatColors");
                profile.preferences().remove("notificationSounds");
                profile.preferences().remove("autoSaveInterval");
            }
        );

        // v2 -> v3: No data changes
        registerMigration(2, 3,
            profile -> {
            },
            profile -> {
            }
        );

        // v3 -> v4: Extension data
        registerMigration(3, 4,
            profile -> {
                // Reserve the _reserved namespace when no extension data exists.
                if (profile.extensionData().isEmpty()) {
                    // Skipped when any namespace exists, so a v3 profile with extension data
                    // reaches v4 without _reserved.
                    profile.extensionData().put("_reserved", new HashMap<>());
                }
            },
            profile -> {
                // Removed on rollback whether or not the apply step added it.
                profile.extensionData().remove("_reserved");
            }
        );
    }

    /**
     * Registers a migration from one version to another.
     *
     * @param fromVersion the source schema version
     * @param toVersion   the target schema version
     * @param apply       the function to apply the migration (mutates the working copy of the profile)
     * @param rollback    the function to rollback the migration
     */
    public void registerMigration(int fromVersion, int toVersion,
                                  Consumer<HeroProfile> apply,
                                  Consumer<HeroProfile> rollback) {
        // The Migration record keeps its own from and to versions; apply writes that toVersion
        // into the profile.
        registerMigration(fromVersion, toVersion, new Migration(fromVersion, toVersion, apply, rollback));
    }

    /**
     * Registers a fully-specified migration.
     *
     * @param fromVersion the source schema version
     * @param toVersion   the target schema version
     * @param migration   the migration definition
     * @throws IllegalArgumentException if the versions are not ascending or the migration conflicts with an existing one
     */
    public void registerMigration(int fromVersion, int toVersion, Migration migration) {
        // Equal versions are rejected too, so a step can never leave the version unchanged.
        if (fromVersion >= toVersion) {
            throw new IllegalArgumentException(
                "fromVersion must be less than toVersion: " + fromVersion + " >= " + toVersion);
        }
        // Only the source version is checked; a second migration from the same version throws even
        // with a different target.
        if (migrations.containsKey(fromVersion)) {
            throw new IllegalArgumentException(
                "Migration from version " + fromVersion + " already registered");
        }
        // migrate and rollbackMigration look steps up by version - 1 and move one version per
        // step, so each entry is expected to go from n to n + 1.
        migrations.put(fromVersion, migration);
    }

    /**
     * Migrates a profile from its current schema version to the latest version.
     * All intermediate migrations are applied in sequence.
     *
     * @param profile the profile to migrate
     * @return the migrated profile (new instance if any migrations were applied)
     */
    public HeroProfile migrate(HeroProfile profile) {
        // Profiles at or above the current version come back as the same instance, without
        // validation.
        if (!needsMigration(profile)) {
            return profile;
        }

        HeroProfile current = profile;
        // Example: a v1 profile with current version 4 gives the path [2, 3, 4].
        List<Integer> path = getMigrationPath(profile.schemaVersion(), getCurrentVersion());

        for (int targetVersion : path) {
            // Path entries are target versions, so the step is stored under target - 1; for [2, 3,
            // 4] the keys are 1, 2 and 3.
            Migration migration = migrations.get(targetVersion - 1);
            if (migration == null) {
                throw new IllegalStateException(
                    "No migration registered for version " + (targetVersion - 1) +
                    " to " + targetVersion);
            }
            // Each step returns a new profile carrying the step's toVersion.
            current = migration.apply(current);
        }

        // Validate the final result
        if (!validateAfterMigration(current)) {
            // All steps have run by now, but the result is discarded; the caller still holds its
            // original profile.
            throw new IllegalStateException("Profile validation failed after migration");
        }

        return current;
    }

    /**
     * Rolls back a profile from its current schema version to a previous version.
     *
     * @param profile       the profile to rollback
     * @param targetVersion the version to roll back to (must be less than current)
     * @return the rolled-back profile
     */
    public HeroProfile rollbackMigration(HeroProfile profile, int targetVersion) {
        // Also returns unchanged when the target is above the profile's version.
        if (profile.schemaVersion() <= targetVersion) {
            return profile;
        }
        // Checked after the early return, so a v1 profile with target 0 is returned rather than
        // rejected.
        if (targetVersion < 1) {
            throw new IllegalArgumentException("Target version must be >= 1");
        }

        HeroProfile current = profile;
        int currentVer = profile.schemaVersion();

        // Walks down one version per step; from v4 to 2 this runs the rollbacks stored under keys
        // 3 and then 2.
        while (currentVer > targetVersion) {
            Migration migration = migrations.get(currentVer - 1);
            if (migration == null) {
                throw new IllegalStateException(
                    "No migration registered for version " + (currentVer - 1) +
                    " to rollback from " + currentVer);
            }
            // The returned profile carries the step's fromVersion as its schema version.
            current = migration.rollback(current);
            currentVer--;
        }

        // Unlike migrate, the result is not validated.
        return current;
    }

    /**
     * Determines the list of migration steps required to go from one version to another.
     * Returns a list of target versions in order.
     *
     * @param fromVersion the source version
     * @param toVersion   the target version
     * @return ordered list of target versions (e.g., for v1→v4: [2, 3, 4])
     */
    public List<Integer> getMigrationPath(int fromVersion, int toVersion) {
        if (fromVersion >= toVersion) {
            return List.of();
        }

        List<Integer> path = new ArrayList<>();
        // Inclusive, so the migration stored under fromVersion itself is the first step.
        NavigableMap<Integer, Migration> range = migrations.tailMap(fromVersion, true);

        for (Map.Entry<Integer, Migration> entry : range.entrySet()) {
            int migrationFrom = entry.getKey();
            // Keys ascend, so the first key at or past toVersion ends the walk.
            if (migrationFrom >= toVersion) {
                break;
            }
            // Key n contributes target n + 1; keys 1, 2, 3 for v1 -> v4 give [2, 3, 4].
            path.add(migrationFrom + 1);
        }

        return path;
    }

    /**
     * Returns the current latest schema version.
     */
    public int getCurrentVersion() {
        return ProfileConstants.CURRENT_SCHEMA_VERSION;
    }

    /**
     * Checks whether a profile needs migration (its schema version is older than current).
     */
    public boolean needsMigration(HeroProfile profile) {
        // A profile newer than the current version also reports false.
        return profile.schemaVersion() < getCurrentVersion();
    }

    /**
     * Validates that a profile is correct after migration.
     * Ensures essential fields are present and consistent.
     */
    public boolean validateAfterMigration(HeroProfile profile) {
        // isBlank also rejects ids and names made only of whitespace.
        if (profile.heroId() == null || profile.heroId().isBlank()) {
            return false;
        }
        if (profile.username() == null || profile.username().isBlank()) {
            return false;
        }
        if (profile.schemaVersion() < 1) {
            return false;
        }
        // A profile newer than the current version fails validation.
        if (profile.schemaVersion() > getCurrentVersion()) {
            return false;
        }
        return true;
    }

    /**
     * Represents a single migration step between two schema versions.
     *
     * @param fromVersion the source schema version
     * @param toVersion   the target schema version
     * @param apply       function to apply the migration
     * @param rollback    function to rollback the migration
     */
    public record Migration(
        int fromVersion,
        int toVersion,
        Consumer<HeroProfile> apply,
        Consumer<HeroProfile> rollback
    ) {
        /**
         * Applies this migration to the given profile, returning a new profile
         * with the updated schema version.
         */
        public HeroProfile apply(HeroProfile profile) {
            // Create a mutable working copy by reconstructing with mutable collections
            LinkedHashMap<String, String> prefs = new LinkedHashMap<>(profile.preferences());
            // Both maps are copied one level deep; the namespace maps inside extensionData are
            // still shared with the input profile.
            LinkedHashMap<String, Map<String, Object>> extData = new LinkedHashMap<>(profile.extensionData());

            // The working copy already carries toVersion and a fresh modifiedUtc before the step's
            // function runs.
            HeroProfile workProfile = new HeroProfile(
                profile.heroId(),
                profile.username(),
                profile.displayName(),
                profile.avatarAssetId(),
                profile.bannerAssetId(),
                profile.biography(),
                profile.accentColor(),
                profile.locale(),
                profile.timezone(),
                profile.privacySettings(),
                prefs,
                profile.statistics(),
                profile.reputation(),
                profile.badges(),
                extData,
                profile.createdUtc(),
                Instant.now(),
                toVersion
            );

            // The function mutates the working copy's prefs and extData maps, not the input
            // profile's top-level maps.
            apply.accept(workProfile);

            // Return a copy detached from the working maps
            return new HeroProfile(
                workProfile.heroId(),
                workProfile.username(),
                workProfile.displayName(),
                workProfile.avatarAssetId(),
                workProfile.bannerAssetId(),
                workProfile.biography(),
                workProfile.accentColor(),
                workProfile.locale(),
                workProfile.timezone(),
                workProfile.privacySettings(),
                new LinkedHashMap<>(workProfile.preferences()),
                workProfile.statistics(),
                workProfile.reputation(),
                workProfile.badges(),
                new LinkedHashMap<>(workProfile.extensionData()),
                workProfile.createdUtc(),
                Instant.now(),
                toVersion
            );
        }

        /**
         * Rolls back this migration from the given profile back to the source version.
         */
        public HeroProfile rollback(HeroProfile profile) {
            // Same copying as apply: outer maps are copied, namespace maps stay shared.
            LinkedHashMap<String, String> prefs = new LinkedHashMap<>(profile.preferences());
            LinkedHashMap<String, Map<String, Object>> extData = new LinkedHashMap<>(profile.extensionData());

            // The working copy already carries fromVersion when the rollback function runs.
            HeroProfile workProfile = new HeroProfile(
                profile.heroId(),
                profile.username(),
                profile.displayName(),
                profile.avatarAssetId(),
                profile.bannerAssetId(),
                profile.biography(),
                profile.accentColor(),
                profile.locale(),
                profile.timezone(),
                profile.privacySettings(),
                prefs,
                profile.statistics(),
                profile.reputation(),
                profile.badges(),
                extData,
                profile.createdUtc(),
                Instant.now(),
                fromVersion
            );

            rollback.accept(workProfile);

            // The maps are copied again so the returned profile does not hold the working maps.
            return new HeroProfile(
                workProfile.heroId(),
                workProfile.username(),
                workProfile.displayName(),
                workProfile.avatarAssetId(),
                workProfile.bannerAssetId(),
                workProfile.biography(),
                workProfile.accentColor(),
                workProfile.locale(),
                workProfile.timezone(),
                workProfile.privacySettings(),
                new LinkedHashMap<>(workProfile.preferences()),
                workProfile.statistics(),
                workProfile.reputation(),
                workProfile.badges(),
                new LinkedHashMap<>(workProfile.extensionData()),
                workProfile.createdUtc(),
                Instant.now(),
                fromVersion
            );
        }
    }
}
