/*
 * Checks the core cache service end to end. Entries live in named namespaces with a lifetime in
 * milliseconds, and expired or absent entries read as null. Invalidating a namespace removes its
 * entries and returns how many there were.
 */
package com.mivetix.core.cache;

import com.mivetix.bootstrap.MiveTix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class CacheManagerTest {

    @TempDir
    Path dir;

    @Test
    void putGetExpireAndInvalidate() throws Exception {
        System.setProperty("hero.client.config.dir", dir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            CacheManager cache = core.services().require(CacheManager.class);
            cache.put("skins", "steve", "skin-bytes", 60_000);
            cache.put("skins", "alex", "other", 60_000);
            cache.put("motd", "server", "hello", 1);
            assertEquals("skin-bytes", cache.get("skins", "steve").value());
            // The 1 ms lifetime has surely passed after this sleep.
            Thread.sleep(10);
            assertNull(cache.get("motd", "server"));
            assertNull(cache.get("nothing", "x"));

            assertEquals(2, cache.invalidateNamespace("skins"));
            assertNull(cache.get("skins", "steve"));
            assertFalse(cache.remove("skins", "alex"));

            // One hit against three misses (the expired entry, the unknown namespace and the
            // invalidated key) gives 1 / (1 + 3) = 0.25. Only one eviction is counted, so the two
            // invalidated entries are not counted as evictions, and the failed remove is not
            // counted as a miss.
            CacheStats stats = cache.getStats();
            assertEquals(1, stats.hits());
            assertEquals(3, stats.misses());
            assertEquals(1, stats.evictions());
            assertEquals(0.25, stats.hitRate());
            assertEquals(0, stats.size());
        } finally {
            core.shutdown();
        }
    }
}
