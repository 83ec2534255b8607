/*
 * Tests file sync for one data type through the core's cloud service. Once configured, the service
 * pushes a file into a per-type folder under the user's home and pulls it onto another path. Sync
 * works in both directions and picks a direction by modification time. The conflict resolver
 * returns a per-type strategy override, or last-write-wins by default.
 */
package com.mivetix.core.cloud;

import com.mivetix.api.cloud.CloudConfig;
import com.mivetix.bootstrap.MiveTix;
import com.mivetix.core.cloud.ConflictResolver.Conflict;
import com.mivetix.core.cloud.ConflictResolver.ConflictStrategy;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.UUID;
import java.util.concurrent.CompletionException;

import static com.mivetix.api.cloud.CloudSync.CloudDataType.WAYPOINTS;
import static org.junit.jupiter.api.Assertions.*;

class CloudTest {

    @TempDir
    Path dir;

    @Test
    void aDataTypeIsPushedPulledAndSyncedBothWaysAndConflictsGetTheirStrategy() throws Exception {
        System.setProperty("hero.client.config.dir", dir.resolve("config").toString());
        // A random file name keeps this run clear of files in the shared home folder; the finally
        // block deletes the synced copy.
        String name = "waypoints-" + UUID.randomUUID() + ".txt";
        // The synced copy lives under the user's home folder, in a subfolder for each data type,
        // outside the temporary directory.
        Path synced = Path.of(System.getProperty("user.home"), ".mivetix", "sync", "waypoints", name);
        MiveTix core = MiveTix.bootstrap();
        try {
            CloudSyncImpl cloud = core.services().require(CloudSyncImpl.class);
            assertFalse(cloud.isConfigured());
            cloud.setConfig(new CloudConfig("local", "token", "http://127.0.0.1:1", "", false, 60_000));
            assertTrue(cloud.isConfigured());

            Path laptop = Files.createDirectories(dir.resolve("laptop")).resolve(name);
            Path desktop = Files.createDirectories(dir.resolve("desktop")).resolve(name);
            // Pulling before anything has been pushed fails the future, and join wraps that error
            // in a CompletionException.
            CompletionException missing = assertThrows(CompletionException.class,
                    () -> cloud.pull(WAYPOINTS, desktop).join());
            assertTrue(missing.getCause().getMessage().startsWith("No synced file found"));

            Files.writeString(laptop, "home=1,64,1");
            cloud.push(WAYPOINTS, laptop).join();
            assertEquals("home=1,64,1", Files.readString(synced));
            // After a push, the local file matches the synced state and reads as unchanged.
            assertFalse(cloud.hasChanged(WAYPOINTS, laptop));
            cloud.pull(WAYPOINTS, desktop).join();
            assertEquals("home=1,64,1", Files.readString(desktop));

            // The desktop's newer edit goes up; the laptop's older copy is then replaced by it.
            Files.writeString(desktop, "home=1,64,1;mine=40,12,-8");
            // The modification time is moved 10 seconds ahead so the desktop copy is surely newer
            // than the synced one, whatever the file system's time resolution.
            Files.setLastModifiedTime(desktop, FileTime.from(Instant.now().plusSeconds(10)));
            assertTrue(cloud.hasChanged(WAYPOINTS, desktop));
            cloud.sync(WAYPOINTS, desktop).join();
            assertEquals("home=1,64,1;mine=40,12,-8", Files.readString(synced));
            assertFalse(cloud.hasChanged(WAYPOINTS, desktop), "the synced edit is no longer a change");
            // The laptop's file is older than the synced copy, so sync brings the newer content
            // down instead of pushing.
            cloud.sync(WAYPOINTS, laptop).join();
            assertEquals("home=1,64,1;mine=40,12,-8", Files.readString(laptop));

            ConflictResolver resolver = core.services().require(ConflictResolver.class);
            Conflict conflict = new Conflict("waypoints", laptop, synced, Instant.now(), Instant.now(), "a", "b");
            assertEquals(ConflictStrategy.LAST_WRITE_WINS, resolver.resolve(conflict));
            resolver.setStrategy("waypoints", ConflictStrategy.MERGE);
            assertEquals(ConflictStrategy.MERGE, resolver.resolve(conflict));
            // Merging joins the two contents with a marker line between them.
            assertEquals("a\n--- MERGED ---\nb", resolver.mergeContent("a", "b"));
            // Clearing the overrides brings back the default strategy.
            resolver.clearOverrides();
            assertEquals(ConflictStrategy.LAST_WRITE_WINS, resolver.resolve(conflict));
        } finally {
            core.shutdown();
            Files.deleteIfExists(synced);
        }
    }
}
