/*
 * Checks the resource layer of a bootstrapped core. It covers loading from a resources folder
 * under the config directory through a cache, checksum validation, dependency load order and cycle
 * finding, a time-limited byte cache and a resource cache capped by entry count. A fresh core is
 * bootstrapped before each test and shut down after it.
 */
package com.mivetix.core.resource;

import com.mivetix.bootstrap.MiveTix;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class ResourceTest {

    @TempDir
    Path dir;
    /**
     * Core for the current test, replaced in start and shut down in stop.
     */
    MiveTix core;

    @BeforeEach
    void start() {
        System.setProperty("hero.client.config.dir", dir.toString());
        core = MiveTix.bootstrap();
    }

    @AfterEach
    void stop() {
        core.shutdown();
    }

    @Test
    void loadsFromFolderSourceAndCachesUntilInvalidated() throws Exception {
        // Resources resolve relative to a resources folder inside the config directory.
        Path file = dir.resolve("resources/lang/en_us.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "{\"hello\":\"Hello\"}");
        ResourceManagerImpl resources = core.services().require(ResourceManagerImpl.class);

        assertEquals("{\"hello\":\"Hello\"}", resources.getString("lang/en_us.json"));
        // After the file is deleted the cached string is still returned; once invalidateCache
        // runs, reading it throws.
        Files.delete(file);
        assertEquals("{\"hello\":\"Hello\"}", resources.getString("lang/en_us.json"));
        resources.invalidateCache();
        assertThrows(RuntimeException.class, () -> resources.getBytes("lang/en_us.json"));
        // A path that climbs out of the resources folder yields an empty Optional rather than an
        // exception.
        assertEquals(Optional.empty(), resources.get("../outside.txt"));
    }

    @Test
    void validatesAssetsAndResolvesDependencies() throws Exception {
        AssetValidator validator = core.services().require(AssetValidator.class);
        byte[] data = "texture".getBytes(StandardCharsets.UTF_8);
        // The expected checksum is the lower-case hex SHA-256 of the same bytes.
        validator.expectChecksum("stone.png", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data)));
        assertTrue(validator.validate("stone.png", data));
        assertFalse(validator.validate("stone.png", "other".getBytes(StandardCharsets.UTF_8)));
        // An empty payload fails even though no checksum was registered for its name.
        assertFalse(validator.validate("empty.png", new byte[0]));

        DependencyResolver resolver = core.services().require(DependencyResolver.class);
        // Edges: model needs texture, and texture needs palette.
        resolver.graph().add("model", Set.of("texture"));
        resolver.graph().add("texture", Set.of("palette"));
        // The target pack with direct dependency model resolves dependencies first: palette,
        // texture, model, then pack.
        assertEquals(Optional.of(List.of("palette", "texture", "model", "pack")),
                resolver.resolveLoadOrder("pack", Set.of("model")));
        // With texture passed in, the only dependency reported missing for model is palette.
        assertEquals(List.of("palette"), resolver.findMissingDependencies("model", Set.of("texture")));
        assertFalse(resolver.isSatisfied("model"));
        // Giving palette a dependency on model closes palette → model → texture → palette. The
        // cycle is reported starting and ending at palette, and load order for that request comes
        // back empty.
        assertEquals(Optional.of(List.of("palette", "model", "texture", "palette")),
                resolver.findCycle("palette", Set.of("model")));
        assertTrue(resolver.resolveLoadOrder("palette", Set.of("model")).isEmpty());
    }

    @Test
    void cachesExpireAndEvict() throws Exception {
        CacheManager cache = core.services().require(CacheManager.class);
        // Both entries get a lifetime of 1. After 20 ms only b, whose boolean flag is true, is
        // still returned.
        cache.put("a", new byte[]{1}, 1, false);
        cache.put("b", new byte[]{2}, 1, true);
        Thread.sleep(20);
        assertNull(cache.get("a"));
        assertArrayEquals(new byte[]{2}, cache.get("b").data());

        ResourceCache resourceCache = core.services().require(ResourceCache.class);
        // With room for two entries, reading y leaves x least recently used, so adding z evicts x.
        resourceCache.setMaxMemoryEntries(2);
        resourceCache.put("x", new byte[]{1}, "c1");
        resourceCache.put("y", new byte[]{2}, "c2");
        resourceCache.get("y");
        resourceCache.put("z", new byte[]{3}, "c3");
        assertEquals(Set.of("y", "z"), resourceCache.getCachedPaths());
    }
}
