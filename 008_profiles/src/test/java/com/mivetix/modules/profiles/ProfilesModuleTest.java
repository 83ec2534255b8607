/*
 * Boots a core for each test with a temporary config folder and loads ProfilesModule without
 * enabling it. It points the module's profilesDir config at a temporary data folder and collects
 * five kinds of ProfileEvent from the event bus into a list. Each test enables the module itself,
 * so some tests can first write config values or old-schema profile files that enabling then picks
 * up. Tests cover create, switch, search and delete; export, import and backup; privacy, badges
 * and the stats text; and migration of an outdated active profile to schema 4 on enable and on
 * switch.
 */
package com.mivetix.modules.profiles;

import com.mivetix.api.config.Config;
import com.mivetix.api.event.EventBus;
import com.mivetix.api.module.ModuleState;
import com.mivetix.bootstrap.MiveTix;
import com.mivetix.core.module.ModuleLoader;
import com.mivetix.modules.profiles.event.ProfileEvent;
import com.mivetix.modules.profiles.model.Badge;
import com.mivetix.modules.profiles.model.HeroProfile;
import com.mivetix.modules.profiles.model.PrivacySettings;
import com.mivetix.modules.profiles.model.ProfileSerializer;
import com.mivetix.modules.profiles.model.ProfileStatistics;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ProfilesModuleTest {

    @TempDir
    Path tempDir;

    private MiveTix core;
    private ProfilesModule module;
    private Config config;
    /**
     * Filled by the bus listeners registered in load; assertions search it for specific event
     * types.
     */
    private final List<ProfileEvent> events = new ArrayList<>();

    @BeforeEach
    void load() {
        // Set before bootstrap so the config files go to the temporary folder.
        System.setProperty("hero.client.config.dir", tempDir.resolve("config").toString());
        core = MiveTix.bootstrap();
        module = new ProfilesModule();
        core.services().require(ModuleLoader.class).load(module);
        // This is the config the module reads, so values set here are seen when it is enabled and
        // can be read back afterwards.
        config = core.configManager().create("modules", "hero:profiles");
        config.set("profilesDir", tempDir.resolve("data").toString());
        EventBus bus = core.services().require(EventBus.class);
        for (Class<? extends ProfileEvent> type : List.of(ProfileEvent.ProfileCreatedEvent.class,
                ProfileEvent.ProfileActivatedEvent.class, ProfileEvent.ProfileDeletedEvent.class,
                ProfileEvent.ProfileSavedEvent.class, ProfileEvent.BadgeGrantedEvent.class)) {
            bus.register(type, events::add);
        }
    }

    /**
     * Enables the loaded module through its container and fails the test unless the module reaches
     * ENABLED.
     */
    private void enable() {
        var container = core.moduleManager().get("hero:profiles").orElseThrow();
        container.enable();
        assertEquals(ModuleState.ENABLED, container.state());
    }

    @AfterEach
    void shutdown() {
        core.moduleManager().get("hero:profiles").ifPresent(c -> c.disable());
        core.shutdown();
    }

    @Test
    void profilesAreCreatedSwitchedSearchedAndDeleted() {
        enable();
        HeroProfile steve = module.createProfile("Steve");
        HeroProfile alex = module.createProfile("Alex");

        module.switchProfile(alex.heroId());
        assertEquals(alex.heroId(), module.getActiveProfile().orElseThrow().heroId());
        // The active id is stored in config as well as held in memory.
        assertEquals(alex.heroId(), config.getString("activeProfileId", ""));

        // The lower-case query matches Steve, so search is expected to ignore case; Alex is left
        // out.
        assertEquals(List.of("Steve"), module.searchProfiles("stev").stream().map(HeroProfile::username).toList());
        assertEquals(2, module.getProfiles().size());

        // Deleting the active profile clears it. The config value becomes "" (the "x" default
        // shows the key is still present), and a deleted event carries Alex's id.
        module.deleteProfile(alex.heroId());
        assertTrue(module.getActiveProfile().isEmpty());
        assertEquals("", config.getString("activeProfileId", "x"));
        assertEquals(List.of(steve.heroId()), module.getProfiles().stream().map(HeroProfile::heroId).toList());
        assertTrue(events.stream().anyMatch(e -> e instanceof ProfileEvent.ProfileDeletedEvent
                && e.getHeroId().equals(alex.heroId())));
    }

    @Test
    void storedSettingsAreKeptWhenTheModuleIsConfiguredAgain() {
        config.set("activeProfileId", "hero-1");
        config.set("maxBackups", 3);

        // A fresh module configured against existing values must not reset them to its defaults.
        new ProfilesModule().onConfig(config);

        assertEquals("hero-1", config.getString("activeProfileId", ""));
        assertEquals(3, config.getInt("maxBackups", 0));
    }

    @Test
    void aProfileIsExportedToAFileImportedBackAndBackedUp() {
        enable();
        HeroProfile steve = module.createProfile("Steve");
        module.grantBadge(steve.heroId(), new Badge("beta", "Beta", "icon", "tested", Instant.now(), Badge.BadgeCategory.BETA_TESTER));
        Path file = tempDir.resolve("steve.json");

        // The profile is exported, deleted and re-imported, and the id, badges and creation time
        // come back from the file.
        module.exportProfile(steve.heroId(), file);
        module.deleteProfile(steve.heroId());
        HeroProfile back = module.importProfile(file);

        assertEquals(steve.heroId(), back.heroId());
        assertEquals("beta", back.badges().get(0).id());
        assertEquals(steve.createdUtc(), back.createdUtc());
        // Importing a file whose id is already stored is refused.
        assertThrows(IllegalArgumentException.class, () -> module.importProfile(file), "the id exists now");

        Path backup = module.backupProfile(steve.heroId());
        // Backups go under the data folder's backups directory and are ordinary profile files.
        assertTrue(backup.startsWith(tempDir.resolve("data").resolve("backups")));
        assertEquals("Steve", ProfileSerializer.deserializeFromFile(backup).username());
    }

    @Test
    void privacyBadgesAndStatsText() {
        enable();
        String id = module.createProfile("Steve").heroId();
        // Only the tenth flag is set, and the assertion below reads it back as anonymousMode.
        PrivacySettings hidden = new PrivacySettings(false, false, false, false, false, false, false, false, false, true);

        module.updatePrivacy(id, hidden);
        module.grantBadge(id, new Badge("early", "Early", "icon", "joined early", Instant.now(), Badge.BadgeCategory.EARLY_SUPPORTER));
        module.grantBadge(id, new Badge("staff", "Staff", "icon", "staff", Instant.now(), Badge.BadgeCategory.STAFF));
        module.revokeBadge(id, "early");

        // The profile is read back from storage so the checks see what was persisted.
        HeroProfile saved = module.getStorage().load(id).orElseThrow();
        assertTrue(saved.privacySettings().anonymousMode());
        assertEquals(List.of("staff"), saved.badges().stream().map(Badge::id).toList());
        // The early badge is already gone, so revoking it again throws.
        assertThrows(IllegalArgumentException.class, () -> module.revokeBadge(id, "early"));
        // Two grants give two BadgeGrantedEvents, and the revoke adds none of that type.
        assertEquals(2, events.stream().filter(e -> e instanceof ProfileEvent.BadgeGrantedEvent).count());

        // In the expected text, 2500 shows as 2km and 999 as 0km, so distances are cut to whole
        // kilometres; Badges counts the one badge left after the revoke.
        module.getStorage().save(saved.withStatistics(new ProfileStatistics(3, 0, 12, 500, 200, 7, 2, 2500, 999, 0, 0)));
        assertEquals("Steve | Level 1 Newcomer | Score: 0 | Worlds: 3 | Hours: 12 | Mined: 500 | Placed: 200"
                + " | Kills: 7 | Deaths: 2 | Walked: 2km | Flown: 0km | Badges: 1", module.getProfileStats(id));
        // An unknown id returns a message instead of throwing.
        assertEquals("Profile not found: nobody", module.getProfileStats("nobody"));
    }

    @Test
    void anOldProfileFileIsMigratedWhenTheActiveProfileLoads() {
        HeroProfile current = HeroProfile.create("Oldtimer");
        // Same id and times as a fresh profile, but at schema version 1 with empty preferences and
        // extension data.
        HeroProfile old = new HeroProfile(current.heroId(), "Oldtimer", "Oldtimer", "", "", "", 0, "en_US", "UTC",
                PrivacySettings.defaults(), new HashMap<>(), ProfileStatistics.empty(), current.reputation(),
                List.of(), new HashMap<>(), current.createdUtc(), current.modifiedUtc(), 1);
        // The old profile is written where the storage keeps profiles,
        // data/profiles/<id>/profile.json, and marked active in config before the module is
        // enabled.
        Path file = tempDir.resolve("data").resolve("profiles").resolve(old.heroId()).resolve("profile.json");
        ProfileSerializer.serializeToFile(old, file);
        config.set("activeProfileId", old.heroId());

        enable();

        // The file on disk is read directly: enabling rewrote it at schema 4, adding the default
        // dark theme and a _reserved extension key.
        HeroProfile migrated = ProfileSerializer.deserializeFromFile(file);
        assertEquals(4, migrated.schemaVersion());
        assertEquals("dark", migrated.preferences().get("theme"));
        assertTrue(migrated.extensionData().containsKey("_reserved"));
        assertTrue(events.stream().anyMatch(e -> e instanceof ProfileEvent.ProfileActivatedEvent));
    }

    @Test
    void theActivatedEventCarriesTheMigratedProfile() {
        List<String> ids = new ArrayList<>();
        // Two version-1 profiles go on disk; enabling activates the first, and switchProfile
        // activates the second.
        for (String name : List.of("Oldtimer", "Elder")) {
            HeroProfile current = HeroProfile.create(name);
            HeroProfile old = new HeroProfile(current.heroId(), name, name, "", "", "", 0, "en_US", "UTC",
                    PrivacySettings.defaults(), new HashMap<>(), ProfileStatistics.empty(), current.reputation(),
                    List.of(), new HashMap<>(), current.createdUtc(), current.modifiedUtc(), 1);
            ProfileSerializer.serializeToFile(old, tempDir.resolve("data/profiles").resolve(old.heroId()).resolve("profile.json"));
            ids.add(old.heroId());
        }
        config.set("activeProfileId", ids.get(0));
        enable();
        module.switchProfile(ids.get(1));
        // Both activation events must carry snapshots already migrated to schema 4.
        assertEquals(List.of(4, 4), events.stream().filter(e -> e instanceof ProfileEvent.ProfileActivatedEvent)
                .map(e -> e.getProfileSnapshot().orElseThrow().schemaVersion()).toList());
    }
}
