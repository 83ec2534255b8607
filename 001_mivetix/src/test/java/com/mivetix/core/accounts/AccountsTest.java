/*
 * Drives identity links, profiles, sessions, devices and preference sync through a bootstrapped
 * core. Each service comes from the core's registry except ProfileManager, which is built
 * directly.
 */
package com.mivetix.core.accounts;

import com.mivetix.bootstrap.MiveTix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class AccountsTest {

    @TempDir
    Path configDir;

    @Test
    @SuppressWarnings("unchecked")
    void identityProfileSessionsDevicesAndPreferenceSyncWorkThroughTheRunningCore() throws Exception {
        // Set before bootstrap so config goes to the temp folder.
        System.setProperty("hero.client.config.dir", configDir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            var identity = core.services().require(IdentityManager.class);
            assertTrue(identity.linkMinecraftAccount("h-1", "mc-1"));
            assertFalse(identity.linkMinecraftAccount("h-2", "mc-1"), "one hero per account");
            assertEquals("h-1", identity.getHeroByMinecraft("mc-1"));

            var profiles = new ProfileManager();
            assertTrue(profiles.createProfile(new ProfileManager.HeroProfile("h-1", "steve", "Steve", "s@x", "a.png", false)));
            // A second profile with the same hero id is refused even though its other fields
            // differ.
            assertFalse(profiles.createProfile(new ProfileManager.HeroProfile("h-1", "alex", "Alex", "a@x", "b.png", false)));
            // Search ignores case: "STEV" finds "steve".
            assertEquals("steve", profiles.search("STEV").get(0).username());

            var sessions = core.services().require(SessionManager.class);
            var session = sessions.createSession("h-1");
            assertTrue(sessions.validateSession(session.token()));
            assertTrue(sessions.revokeSession(session.token()));
            assertFalse(sessions.validateSession(session.token()));
            assertFalse(sessions.validateSession("forged"));
            // Plants a session straight into the private sessions map through reflection,
            // bypassing createSession.
            var stored = SessionManager.class.getDeclaredField("sessions");
            stored.setAccessible(true);
            ((Map<String, SessionManager.Session>) stored.get(sessions))
                    .put("old", new SessionManager.Session("old", "h-1", 0, 1, true));
            // The zero also shows that the session revoked above is no longer counted.
            assertEquals(0, sessions.sessionCount("h-1"), "a session past its expiry is not active");

            var devices = core.services().require(DeviceManager.class);
            assertTrue(devices.registerDevice("h-1", "d-1", "Phone"));
            // Registering the same device id again returns false.
            assertFalse(devices.registerDevice("h-1", "d-1", "Phone"));
            // A new device stays untrusted until trustDevice is called.
            assertFalse(devices.isTrustedDevice("h-1", "d-1"));
            devices.trustDevice("h-1", "d-1");
            assertTrue(devices.isTrustedDevice("h-1", "d-1"));

            var sync = core.services().require(SyncManager.class);
            // SYNCED while nothing is queued for the user.
            assertEquals("SYNCED", sync.getSyncStatus("h-1").status());
            assertTrue(sync.syncPreference("h-1", "theme", "dark"));
            // A null user id is refused and queues nothing, as the single entry on the next line
            // shows.
            assertFalse(sync.syncPreference(null, "theme", "dark"));
            // Queued changes are named "preference:" plus the preference key.
            assertEquals(List.of("preference:theme"), sync.pendingChanges("h-1"));
            assertEquals("PENDING", sync.getSyncStatus("h-1").status());
        } finally {
            // Shut down in finally so a failed assertion does not leave the single core running,
            // which would make later bootstraps throw.
            core.shutdown();
        }
    }
}
