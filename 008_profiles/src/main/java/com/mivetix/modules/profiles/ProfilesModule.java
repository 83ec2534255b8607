/*
 * Runs the hero profile lifecycle as a pluggable module. onConfig binds the settings, onEvents
 * keeps the event bus, and onEnable builds the ProfileStorage and ProfileMigrator under the
 * configured directory, reactivates the saved profile and prunes old backups. The public
 * operations hand reads and writes to the storage and post a ProfileEvent after each change, so
 * they need onEnable to have run first. Profiles loaded at start, switched to or imported go
 * through the migrator and are saved back when it reports they need migration. onDisable stamps
 * and saves the active profile and can back it up; the enabled flag turns repeated enable or
 * disable calls into no-ops.
 */
package com.mivetix.modules.profiles;

import com.mivetix.api.config.Config;
import com.mivetix.api.config.ConfigValue;
import com.mivetix.api.event.EventBus;
import com.mivetix.api.module.HeroModule;
import com.mivetix.api.module.ModuleCategory;
import com.mivetix.api.service.ServiceContainer;
import com.mivetix.modules.profiles.event.ProfileEvent;
import com.mivetix.modules.profiles.migration.ProfileMigrator;
import com.mivetix.modules.profiles.model.Badge;
import com.mivetix.modules.profiles.model.HeroProfile;
import com.mivetix.modules.profiles.model.PrivacySettings;
import com.mivetix.modules.profiles.model.ProfileStatistics;
import com.mivetix.modules.profiles.model.Reputation;
import com.mivetix.modules.profiles.storage.ProfileStorage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Profiles module — manages Hero profile lifecycle.
 * <p>
 * Provides: profile creation, identity management, migration, persistence, import/export.
 */
public class ProfilesModule implements HeroModule {

    /**
     * Created in onEnable and null before it, so every profile operation called before onEnable
     * fails with a NullPointerException.
     */
    private ProfileStorage storage;
    private ProfileMigrator migrator;
    private EventBus eventBus;
    /**
     * Guards onEnable and onDisable so a second call in the same state returns at once instead of
     * rebuilding storage or saving twice.
     */
    private boolean enabled;

    /**
     * Bound in onConfig, so onConfig must run before onEnable reads the directory, the active ID
     * or the backup settings.
     */
    private ConfigValue<String> profilesDirPath;
    private ConfigValue<Boolean> autoBackup;
    private ConfigValue<Integer> backupIntervalDays;
    private ConfigValue<Integer> maxBackups;
    private ConfigValue<String> activeProfileId;
    private ConfigValue<Boolean> lazyLoading;
    private ConfigValue<String> validationStrictness;

    @Override public String id() { return "hero:profiles"; }
    @Override public String name() { return "Hero Profiles & Identity"; }
    @Override public String version() { return "1.0.0"; }
    @Override public ModuleCategory category() { return ModuleCategory.CORE; }
    @Override public String description() {
        return "Hero profile management, identity system, migration, and persistence";
    }

    @Override
    public void onConfig(Config config) {
        // Every key is bound first, then written back with its stored value or default. The key
        // strings here must match the ones passed to ConfigValue.of, or the binding reads a
        // different entry.
        profilesDirPath = ConfigValue.of(config, "profilesDir", "hero-client/profiles");
        autoBackup = ConfigValue.of(config, "autoBackup", true);
        backupIntervalDays = ConfigValue.of(config, "backupIntervalDays", 7);
        maxBackups = ConfigValue.of(config, "maxBackups", 10);
        activeProfileId = ConfigValue.of(config, "activeProfileId", "");
        lazyLoading = ConfigValue.of(config, "lazyLoading", true);
        validationStrictness = ConfigValue.of(config, "validationStrictness", "standard");

        config.set("profilesDir", profilesDirPath.get());
        config.set("autoBackup", autoBackup.get());
        config.set("backupIntervalDays", backupIntervalDays.get());
        config.set("maxBackups", maxBackups.get());
        config.set("activeProfileId", activeProfileId.get());
        config.set("lazyLoading", lazyLoading.get());
        config.set("validationStrictness", validationStrictness.get());
    }

    @Override
    public void onServices(ServiceContainer services) {
        // No external service dependencies for core profiles
    }

    @Override
    public void onEvents(EventBus eventBus) {
        // May never be set; fireEvent checks for null, so the module still works without a bus and
        // its events are simply not posted.
        this.eventBus = eventBus;
    }

    @Override
    public void onEnable() {
        // Without this guard a second call would replace storage and migrator with fresh instances
        // and fire the activation events again.
        if (enabled) return;

        Path profilesRoot = Path.of(profilesDirPath.get());
        storage = new ProfileStorage(profilesRoot);
        migrator = new ProfileMigrator();

        // Load active profile if one is configured
        String activeId = activeProfileId.get();
        // An empty or blank ID, which is the default, means no profile is activated at start.
        if (activeId != null && !activeId.isBlank()) {
            try {
                // The ID is set first, so getActiveProfile reads the profile it names; an empty
                // Optional fires no event.
                storage.setActiveProfile(activeId);
                Optional<HeroProfile> profile = storage.getActiveProfile();
                if (profile.isPresent()) {
                    // Apply migrations if needed
                    if (migrator.needsMigration(profile.get())) {
                        // A migrated profile is saved before activation, so the saved event comes
                        // first and the activated event then carries the migrated copy, not the
                        // stale one.
                        HeroProfile migrated = migrator.migrate(profile.get());
                        storage.save(migrated);
                        fireEvent(new ProfileEvent.ProfileSavedEvent(migrated));
                        profile = Optional.of(migrated);
                    }
                    fireEvent(new ProfileEvent.ProfileActivatedEvent(profile.get()));
                }
            } catch (Exception e) {
                // Non-fatal: log and continue
                System.err.println("[Profiles] Failed to load active profile: " + e.getMessage());
            }
        }

        // Prune old backups beyond the configured limit
        pruneOldBackups();

        // Set last, so if creating the storage throws, enabled stays false and a later call tries
        // the whole setup again.
        enabled = true;
    }

    @Override
    public void onDisable() {
        // Storage is null while disabled, so this guard also keeps the lambdas below from running
        // against it.
        if (!enabled) return;
        // Auto-save active profile
        storage.getActiveProfile().ifPresent(p -> {
            // Copies every component unchanged except the timestamp just before schemaVersion,
            // which becomes the current time, and saves that copy.
            HeroProfile updated = new HeroProfile(
                    p.heroId(), p.username(), p.displayName(),
                    p.avatarAssetId(), p.bannerAssetId(), p.biography(),
                    p.accentColor(), p.locale(), p.timezone(),
                    p.privacySettings(), p.preferences(),
                    p.statistics(), p.reputation(), p.badges(),
                    p.extensionData(), p.createdUtc(),
                    Instant.now(), p.schemaVersion()
            );
            // A save failure here is not caught, so it leaves the method before enabled is reset.
            storage.save(updated);
            fireEvent(new ProfileEvent.ProfileSavedEvent(updated));
        });

        // Auto-backup on disable
        if (autoBackup.get()) {
            // Runs after the save above, so the backup is taken once the stamped copy has been
            // written; a failed backup is only printed.
            storage.getActiveProfile().ifPresent(p -> {
                try {
                    storage.backupProfile(p.heroId());
                } catch (Exception e) {
                    System.err.println("[Profiles] Auto-backup failed: " + e.getMessage());
                }
            });
        }

        enabled = false;
    }

    // ── Profile Operations ──────────────────────────────────────────────

    /**
     * Create a new profile with the given username.
     */
    public HeroProfile createProfile(String username) {
        // The created event is posted only after storage returns the new profile, so an exception
        // from storage fires no event.
        HeroProfile profile = storage.createProfile(username);
        fireEvent(new ProfileEvent.ProfileCreatedEvent(profile));
        return profile;
    }

    /**
     * Get the active profile.
     */
    public Optional<HeroProfile> getActiveProfile() {
        return storage.getActiveProfile();
    }

    /**
     * Switch to a different profile by ID.
     */
    public void switchProfile(String heroId) {
        // Its result is discarded; the active profile is changed on the next line.
        storage.getActiveProfile();
        storage.setActiveProfile(heroId);
        // Writes the new ID to the activeProfileId setting, which onEnable reads to pick the
        // profile at start.
        activeProfileId.set(heroId);

        Optional<HeroProfile> newProfile = storage.getActiveProfile();
        // If storage finds no profile for the ID, the ID is still recorded above but no event is
        // fired.
        if (newProfile.isPresent()) {
            if (migrator.needsMigration(newProfile.get())) {
                HeroProfile migrated = migrator.migrate(newProfile.get());
                storage.save(migrated);
                fireEvent(new ProfileEvent.ProfileSavedEvent(migrated));
                newProfile = Optional.of(migrated);
            }
            fireEvent(new ProfileEvent.ProfileActivatedEvent(newProfile.get()));
        }
    }

    /**
     * Delete a profile by ID.
     */
    public void deleteProfile(String heroId) {
        // Loaded before deletion so the method knows whether the profile existed; only then are
        // the setting cleared and the deleted event fired.
        Optional<HeroProfile> profile = storage.load(heroId);
        storage.delete(heroId);
        profile.ifPresent(p -> {
            // Clears the startup setting only when the deleted profile is the one configured, so
            // the next onEnable does not try to load it.
            if (activeProfileId.get().equals(heroId)) {
                activeProfileId.set("");
            }
            fireEvent(new ProfileEvent.ProfileDeletedEvent(heroId));
        });
    }

    /**
     * List all available profiles.
     */
    public List<HeroProfile> getProfiles() {
        return storage.listProfiles();
    }

    /**
     * Export a profile to a file.
     */
    public void exportProfile(String heroId, Path file) {
        storage.exportProfile(heroId, file);
    }

    /**
     * Import a profile from a file.
     */
    public HeroProfile importProfile(Path file) {
        HeroProfile profile = storage.importProfile(file);
        // Apply migrations on import
        if (migrator.needsMigration(profile)) {
            profile = migrator.migrate(profile);
            storage.save(profile);
        }
        fireEvent(new ProfileEvent.ProfileCreatedEvent(profile));
        return profile;
    }

    /**
     * Create a backup of a profile.
     */
    public Path backupProfile(String heroId) {
        return storage.backupProfile(heroId);
    }

    /**
     * Get a human-readable stats string for a profile.
     */
    public String getProfileStats(String heroId) {
        Optional<HeroProfile> profile = storage.load(heroId);
        // A missing profile returns a message rather than throwing, unlike the update methods
        // below.
        if (profile.isEmpty()) return "Profile not found: " + heroId;

        HeroProfile p = profile.get();
        ProfileStatistics stats = p.statistics();
        Reputation rep = p.reputation();

        // Distances are divided by 1000 with integer division, so 2500 shows as 2 and anything
        // under 1000 as 0.
        return String.format(
                "%s | Level %d %s | Score: %d | Worlds: %d | Hours: %d | "
                + "Mined: %d | Placed: %d | Kills: %d | Deaths: %d | "
                + "Walked: %dkm | Flown: %dkm | Badges: %d",
                p.displayName(), rep.level(), rep.communityRank(), rep.totalScore(),
                stats.worldsCreated(), stats.hoursPlayed(),
                stats.blocksMined(), stats.blocksPlaced(),
                stats.mobsKilled(), stats.deaths(),
                stats.distanceWalked() / 1000, stats.distanceFlown() / 1000,
                p.badges().size()
        );
    }

    /**
     * Search profiles by username, display name or hero ID.
     */
    public List<HeroProfile> searchProfiles(String query) {
        // Case-insensitive substring match on three fields; an empty query matches every profile,
        // since contains("") is always true.
        String lower = query.toLowerCase();
        return storage.listProfiles().stream()
                .filter(p -> p.username().toLowerCase().contains(lower)
                          || p.displayName().toLowerCase().contains(lower)
                          || p.heroId().toLowerCase().contains(lower))
                .collect(Collectors.toList());
    }

    /**
     * Update privacy settings for a profile.
     */
    public void updatePrivacy(String heroId, PrivacySettings newSettings) {
        Optional<HeroProfile> profile = storage.load(heroId);
        if (profile.isEmpty()) throw new IllegalArgumentException("Profile not found: " + heroId);

        // Read before withPrivacy builds the updated profile, so the event carries both the old
        // and the new settings.
        PrivacySettings old = profile.get().privacySettings();
        HeroProfile updated = profile.get().withPrivacy(newSettings);
        storage.save(updated);
        fireEvent(new ProfileEvent.PrivacyChangedEvent(updated, old, newSettings));
    }

    /**
     * Grant a badge to a profile.
     */
    public void grantBadge(String heroId, Badge badge) {
        Optional<HeroProfile> profile = storage.load(heroId);
        if (profile.isEmpty()) throw new IllegalArgumentException("Profile not found: " + heroId);

        // The updated profile is saved before the event is posted, so listeners that reload from
        // storage see the new badge.
        HeroProfile updated = profile.get().addBadge(badge);
        storage.save(updated);
        fireEvent(new ProfileEvent.BadgeGrantedEvent(updated, badge));
    }

    /**
     * Revoke a badge from a profile.
     */
    public void revokeBadge(String heroId, String badgeId) {
        Optional<HeroProfile> profile = storage.load(heroId);
        if (profile.isEmpty()) throw new IllegalArgumentException("Profile not found: " + heroId);

        // Checked before any change, so an unknown badge ID throws without saving or firing an
        // event.
        boolean hasBadge = profile.get().badges().stream()
                .anyMatch(b -> b.id().equals(badgeId));
        if (!hasBadge) throw new IllegalArgumentException("Badge not found: " + badgeId);

        HeroProfile updated = profile.get().removeBadge(badgeId);
        storage.save(updated);
        fireEvent(new ProfileEvent.BadgeRevokedEvent(updated, badgeId));
    }

    // ── Accessors ───────────────────────────────────────────────────────

    public ProfileStorage getStorage() { return storage; }
    public ProfileMigrator getMigrator() { return migrator; }

    /**
     * Reads the setting on every call, so after the setting changes this can differ from the root
     * the storage was built with in onEnable.
     */
    public Path getProfilesDirectory() {
        return Path.of(profilesDirPath.get());
    }

    // ── Helpers ──────────────────────────────────────────────────────────

    private void fireEvent(ProfileEvent event) {
        // Events posted while no bus is set are dropped, not queued.
        if (eventBus != null) {
            eventBus.post(event);
        }
    }

    private void pruneOldBackups() {
        // Pruning runs only when auto-backup is on; with it off, backups are never deleted here.
        if (!autoBackup.get()) return;

        try {
            Path backupsDir = storage.getLayout().backupsDir();
            if (!Files.exists(backupsDir)) return;

            List<Path> backups = new ArrayList<>();
            try (var stream = Files.list(backupsDir)) {
                stream.forEach(backups::add);
            }

            // Sort by modification time (newest first)
            backups.sort((a, b) -> {
                try {
                    return Long.compare(
                            Files.getLastModifiedTime(b).toMillis(),
                            Files.getLastModifiedTime(a).toMillis());
                } catch (Exception e) {
                    return 0;
                }
            });

            // Enforce max backups limit
            int max = maxBackups.get();
            // Starts at index max, so with 12 files and max 10 it deletes indexes 10 and 11, the
            // two oldest; a failed delete is skipped and the loop goes on.
            for (int i = max; i < backups.size(); i++) {
                try {
                    Files.deleteIfExists(backups.get(i));
                } catch (Exception ignored) {}
            }
        } catch (Exception e) {
            // Failures in listing the directory or reading the layout are only printed, so
            // onEnable still completes.
            System.err.println("[Profiles] Backup cleanup failed: " + e.getMessage());
        }
    }
}
