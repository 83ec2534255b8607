/*
 * Registers three version adapters in the bootstrapped version container. Checks lookup by version
 * string or by value, priority among adapters for one version, the set of supported versions and
 * the current version.
 */
package com.mivetix.version.container;

import com.mivetix.api.version.MinecraftVersion;
import com.mivetix.api.version.VersionAdapter;
import com.mivetix.api.version.VersionContainer;
import com.mivetix.bootstrap.MiveTix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class VersionContainerTest {

    @TempDir
    Path configDir;

    record Adapter(MinecraftVersion supportedVersion, int priority) implements VersionAdapter {
    }

    @Test
    void adaptersAreFoundByVersionHighestPriorityFirstAndTheCurrentVersionIsKept() {
        System.setProperty("hero.client.config.dir", configDir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            VersionContainer versions = core.services().require(VersionContainer.class);
            Adapter low = new Adapter(MinecraftVersion.parse("1.21.4"), 1);
            Adapter high = new Adapter(MinecraftVersion.parse("1.21.4"), 5);
            versions.register(low);
            versions.register(high);
            versions.register(new Adapter(MinecraftVersion.parse("1.20"), 0));

            // Both adapters support 1.21.4; the one with priority 5 wins over the one with
            // priority 1.
            assertSame(high, versions.findAdapter("1.21.4").orElseThrow());
            // A version built from 1, 20, 0 finds the adapter parsed from 1.20, and that adapter's
            // id stays "1.20".
            assertEquals("1.20", versions.findAdapter(new MinecraftVersion(1, 20, 0)).orElseThrow().supportedVersion().id());
            assertTrue(versions.findAdapter("1.19.2").isEmpty());
            // Three adapters cover two distinct versions, so the supported list counts each
            // version once.
            assertEquals(2, versions.supportedVersions().size());

            versions.setCurrent(MinecraftVersion.parse("1.21.4"));
            assertEquals("1.21.4", versions.currentVersion().id());
            assertThrows(IllegalArgumentException.class, () -> MinecraftVersion.parse("latest"));
        } finally {
            core.shutdown();
        }
    }
}
