/*
 * Keeps hero profiles on disk under five folders (profiles, cache, backups, avatars, banners), all
 * created when the object is built. Each profile is stored as profile.json inside a folder named
 * by its id, and every save also rewrites a small summary JSON in the cache folder. Backup,
 * export, restore, import, create and clone all go through load and save, so the cache follows
 * every profile written here. Folder and file names built from ids pass through resolveWithin
 * before any disk access. The active profile is tracked only in memory by this instance and is
 * cleared when that profile is deleted.
 */
package com.mivetix.modules.profiles.storage;

import com.mivetix.modules.profiles.model.HeroProfile;
import com.mivetix.modules.profiles.model.ProfileSerializer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

public class ProfileStorage {

    private final StorageLayout layout;
    /**
     * Id of the active profile, or null when none; it is set only after load confirms the profile
     * exists and is never persisted, so each new instance starts with no active profile.
     */
    private String activeProfileId;

    private static final String PROFILE_FILE = "profile.json";
    private static final String CACHE_FILE = "cache.json";
    /**
     * Second-resolution UTC stamp used in backup names; two backups of one hero within the same
     * second map to the same file name.
     */
    private static final DateTimeFormatter TIMESTAMP_FMT = DateTimeFormatter
            .ofPattern("yyyyMMdd-HHmmss").withZone(ZoneId.of("UTC"));

    public ProfileStorage(StorageLayout layout) {
        this.layout = layout;
        ensureLayout();
    }

    /**
     * Places all five folders as fixed subfolders of a single root.
     */
    public ProfileStorage(Path rootDir) {
        this(new StorageLayout(
                rootDir.resolve("profiles"),
                rootDir.resolve("cache"),
                rootDir.resolve("backups"),
                rootDir.resolve("avatars"),
                rootDir.resolve("banners")
        ));
    }

    private void ensureLayout() {
        // createDirectories does nothing for folders that already exist, so reopening an existing
        // root is fine; any failure becomes an unchecked exception.
        try {
            Files.createDirectories(layout.profilesDir());
            Files.createDirectories(layout.cacheDir());
            Files.createDirectories(layout.backupsDir());
            Files.createDirectories(layout.avatarsDir());
            Files.createDirectories(layout.bannersDir());
        } catch (IOException e) {
            throw new RuntimeException("Failed to create storage directories", e);
        }
    }

    // ── Profile CRUD ──────────────────────────────────────────────────────

    public void save(HeroProfile profile) {
        // resolveWithin rejects ids that would leave the profiles folder or name the folder
        // itself, before anything is created.
        Path profileDir = resolveWithin(layout.profilesDir(), profile.heroId());
        try {
            Files.createDirectories(profileDir);
        } catch (IOException e) {
            throw new RuntimeException("Failed to create profile directory: " + profileDir, e);
        }

        Path profileFile = profileDir.resolve(PROFILE_FILE);
        ProfileSerializer.serializeToFile(profile, profileFile);

        // The cache is written only after the profile file, so if serialization throws, the cache
        // entry is left unchanged.
        updateCache(profile);
    }

    public Optional<HeroProfile> load(String heroId) {
        Path profileFile = resolveWithin(layout.profilesDir(), heroId).resolve(PROFILE_FILE);
        // A missing file yields empty, while a corrupt file propagates whatever the serializer
        // throws.
        if (!Files.exists(profileFile)) {
            return Optional.empty();
        }
        return Optional.of(ProfileSerializer.deserializeFromFile(profileFile));
    }

    public void delete(String heroId) {
        Path profileDir = resolveWithin(layout.profilesDir(), heroId);
        if (Files.exists(profileDir)) {
            try (Stream<Path> walk = Files.walk(profileDir)) {
                // Reverse path order puts children before their parents, so files are removed
                // before the folder holding them; a failure on one entry is ignored and the walk
                // continues.
                walk.sorted(Comparator.reverseOrder())
                    .forEach(p -> {
                        try { Files.deleteIfExists(p); } catch (IOException ignored) {}
                    });
            } catch (IOException e) {
                throw new RuntimeException("Failed to delete profile: " + heroId, e);
            }
        }

        // The cache entry is removed even when no profile folder existed.
        Path cacheFile = resolveWithin(layout.cacheDir(), heroId + ".json");
        try { Files.deleteIfExists(cacheFile); } catch (IOException ignored) {}

        if (heroId.equals(activeProfileId)) {
            activeProfileId = null;
        }
    }

    public List<HeroProfile> listProfiles() {
        List<HeroProfile> profiles = new ArrayList<>();
        try {
            if (!Files.exists(layout.profilesDir())) return profiles;
            try (Stream<Path> dirs = Files.list(layout.profilesDir())) {
                // Only subfolders count; loose files in the profiles folder are skipped.
                List<Path> heroDirs = dirs.filter(Files::isDirectory).toList();
                for (Path dir : heroDirs) {
                    Path profileFile = dir.resolve(PROFILE_FILE);
                    if (Files.exists(profileFile)) {
                        // A profile that fails to deserialize is skipped, so one bad file does not
                        // hide the rest; result order follows Files.list.
                        try {
                            profiles.add(ProfileSerializer.deserializeFromFile(profileFile));
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("Failed to list profiles", e);
        }
        return profiles;
    }

    // ── Active Profile ────────────────────────────────────────────────────

    public Optional<HeroProfile> getActiveProfile() {
        if (activeProfileId == null) return Optional.empty();
        // Reads from disk on every call, so this returns empty if the folder was removed without
        // going through delete.
        return load(activeProfileId);
    }

    public void setActiveProfile(String heroId) {
        Optional<HeroProfile> profile = load(heroId);
        if (profile.isEmpty()) {
            throw new IllegalArgumentException("Profile not found: " + heroId);
        }
        this.activeProfileId = heroId;
    }

    // ── Backup / Restore ──────────────────────────────────────────────────

    public Path backupProfile(String heroId) {
        Optional<HeroProfile> profile = load(heroId);
        if (profile.isEmpty()) {
            throw new IllegalArgumentException("Profile not found: " + heroId);
        }

        String timestamp = TIMESTAMP_FMT.format(Instant.now());
        // For id "abc" at 09:05:03 UTC the name ends in "-…-090503.json" after the date part,
        // prefixed by "abc".
        String backupFileName = heroId + "-" + timestamp + ".json";
        Path backupFile = resolveWithin(layout.backupsDir(), backupFileName);
        ProfileSerializer.serializeToFile(profile.get(), backupFile);
        return backupFile;
    }

    public HeroProfile restoreProfile(String heroId, Path backup) {
        // The profile is saved under the id stored inside the backup content, overwriting any
        // current profile file with that id.
        if (!Files.exists(backup)) {
            throw new IllegalArgumentException("Backup file not found: " + backup);
        }
        HeroProfile profile = ProfileSerializer.deserializeFromFile(backup);
        save(profile);
        return profile;
    }

    // ── Import / Export ───────────────────────────────────────────────────

    public HeroProfile importProfile(Path file) {
        if (!Files.exists(file)) {
            throw new IllegalArgumentException("Import file not found: " + file);
        }
        HeroProfile profile = ProfileSerializer.deserializeFromFile(file);
        // Import refuses an id that already has a profile, unlike restore, which overwrites it.
        Optional<HeroProfile> existing = load(profile.heroId());
        if (existing.isPresent()) {
            throw new IllegalArgumentException(
                    "Profile with id " + profile.heroId() + " already exists. " +
                    "Delete it first or use restore."
            );
        }
        save(profile);
        return profile;
    }

    public void exportProfile(String heroId, Path file) {
        Optional<HeroProfile> profile = load(heroId);
        if (profile.isEmpty()) {
            throw new IllegalArgumentException("Profile not found: " + heroId);
        }
        // The target path is used exactly as given and is not checked with resolveWithin.
        ProfileSerializer.serializeToFile(profile.get(), file);
    }

    // ── Profile creation helpers ──────────────────────────────────────────

    public HeroProfile createProfile(String username) {
        HeroProfile profile = HeroProfile.create(username);
        save(profile);
        return profile;
    }

    public HeroProfile cloneProfile(String sourceId, String newUsername) {
        Optional<HeroProfile> source = load(sourceId);
        if (source.isEmpty()) {
            throw new IllegalArgumentException("Source profile not found: " + sourceId);
        }

        Instant now = Instant.now();
        // The clone gets a fresh random UUID, uses the new username for both username and display
        // name, and resets both timestamps to now; every other field is taken from the source's
        // accessors.
        HeroProfile clone = new HeroProfile(
                UUID.randomUUID().toString(),
                newUsername,
                newUsername,
                source.get().avatarAssetId(),
                source.get().bannerAssetId(),
                source.get().biography(),
                source.get().accentColor(),
                source.get().locale(),
                source.get().timezone(),
                source.get().privacySettings(),
                source.get().preferences(),
                source.get().statistics(),
                source.get().reputation(),
                source.get().badges(),
                source.get().extensionData(),
                now,
                now,
                source.get().schemaVersion()
        );
        save(clone);
        return clone;
    }

    // ── Internal ──────────────────────────────────────────────────────────

    private void updateCache(HeroProfile profile) {
        Path cacheFile = resolveWithin(layout.cacheDir(), profile.heroId() + ".json");
        try {
            Files.createDirectories(layout.cacheDir());
            // Summary JSON is assembled by hand, with string values passed through escapeJson; for
            // example, the username He"ro is written as He\"ro. lastSaved records the time of this
            // write.
            String cacheJson = String.format(
                    "{\"heroId\":\"%s\",\"username\":\"%s\",\"displayName\":\"%s\",\"schemaVersion\":%d,\"lastSaved\":\"%s\"}",
                    escapeJson(profile.heroId()), escapeJson(profile.username()), escapeJson(profile.displayName()),
                    profile.schemaVersion(), Instant.now().toString()
            );
            Files.writeString(cacheFile, cacheJson);
        } catch (IOException e) {
            throw new RuntimeException("Failed to update cache for profile: " + profile.heroId(), e);
        }
    }

    // Resolves a profile-derived name against a storage folder, keeping it inside that folder
    private static Path resolveWithin(Path base, String name) {
        Path normalizedBase = base.toAbsolutePath().normalize();
        Path target = normalizedBase.resolve(name).normalize();
        // With base /data/profiles, "../x" normalizes to /data/x and fails startsWith, while "."
        // normalizes to the base itself and is rejected by the equals check.
        if (!target.startsWith(normalizedBase) || target.equals(normalizedBase)) {
            throw new IllegalArgumentException("Invalid profile id: " + name);
        }
        // Returns the unnormalized resolution, so the result keeps the base's relative or absolute
        // form.
        return base.resolve(name);
    }

    // Escapes backslashes and quotes so values stay valid inside a JSON string
    private static String escapeJson(String value) {
        // A null value passes through unchanged, and String.format then writes it as the text null
        // inside the quotes.
        if (value == null) return null;
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Exposes the folder record so callers can locate the avatars and banners folders, which this
     * class only creates.
     */
    public StorageLayout getLayout() {
        return layout;
    }

    // ── StorageLayout record ──────────────────────────────────────────────

    public record StorageLayout(
            Path profilesDir,
            Path cacheDir,
            Path backupsDir,
            Path avatarsDir,
            Path bannersDir
    ) {}
}
