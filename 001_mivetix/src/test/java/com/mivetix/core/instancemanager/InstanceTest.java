/*
 * Covers the instance registry from the running core, which creates, searches, duplicates and
 * deletes instances and links profiles to them, plus a standalone storage allocator whose shrink
 * is bounded by usage.
 */
package com.mivetix.core.instancemanager;

import com.mivetix.bootstrap.MiveTix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class InstanceTest {

    @TempDir
    Path configDir;

    @Test
    void instancesAreCreatedListedConfiguredDuplicatedAndRemoved() {
        System.setProperty("hero.client.config.dir", configDir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            InstanceRegistry instances = core.services().require(InstanceRegistry.class);
            GameInstance modded = instances.createInstance("Modded", "1.20.4", "fabric");
            GameInstance vanilla = instances.createInstance("Vanilla", "1.21", "vanilla");
            // Every generated instance id is 12 characters long.
            assertEquals(12, modded.id().length());
            // Search matches the loader regardless of case, and a blank query matches nothing
            // rather than everything.
            assertEquals(List.of(modded), instances.searchInstances("FABRIC"));
            assertEquals(List.of(), instances.searchInstances(" "));

            instances.profileResolver().linkHeroProfile(modded.id(), "pvp");
            instances.profileResolver().linkShaderProfile(modded.id(), "low");
            // Duplicating copies the name with a " (Copy)" suffix, and also copies the hero and
            // shader profile links held by the profile resolver.
            String copyId = instances.duplicateInstance(modded.id());
            assertEquals("Modded (Copy)", instances.getInstance(copyId).name());
            assertEquals("pvp", instances.profileResolver().getLinkedProfile(copyId));
            assertEquals("low", instances.profileResolver().getShaderProfile(copyId));
            assertNull(instances.duplicateInstance("nope"));

            assertTrue(instances.deleteInstance(vanilla.id()));
            assertFalse(instances.deleteInstance(vanilla.id()));
            // The count traces as two created, one copy added and one deleted, which leaves 2; the
            // repeated delete changes nothing.
            assertEquals(2, instances.instanceCount());
            assertNull(instances.getInstance(vanilla.id()));
            // A null version is rejected with an exception, not a null result.
            assertThrows(IllegalArgumentException.class, () -> instances.createInstance("x", null, "fabric"));
        } finally {
            core.shutdown();
        }
    }

    @Test
    void storageShrinksOnlyDownToWhatIsUsed() {
        StorageAllocator storage = new StorageAllocator();
        // An allocation of size 0 is refused with null.
        assertNull(storage.allocate("a", 0));
        storage.allocate("a", 1000);
        // Shrinking 1000 down to 400 succeeds because nothing in "a" is used.
        assertTrue(storage.shrink("a", 400));
        assertEquals(400, storage.getFreeSpace("a"));
        // A negative size is refused, and so is an unknown allocation id; neither changes the
        // report below.
        assertFalse(storage.shrink("a", -1));
        assertFalse(storage.shrink("b", 10));
        assertEquals(new StorageReport(400, 0, 400, 1), storage.getStorageReport());
    }
}
