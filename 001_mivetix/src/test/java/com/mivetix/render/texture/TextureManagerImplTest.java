/*
 * Checks the texture manager's two limits: 32 slots with least-recently-used eviction, and a
 * memory cap that evicts for a new texture's own size. Also checks that a blank path is refused
 * with -1 and that the name picks the format.
 */
package com.mivetix.render.texture;

import com.mivetix.api.render.texture.TextureManager.TextureFormat;
import com.mivetix.bootstrap.MiveTix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class TextureManagerImplTest {

    @Test
    void fullSlotsEvictTheLeastRecentlyUsedAndPathsPickTheFormat() {
        TextureManagerImpl textures = new TextureManagerImpl();
        assertEquals(-1, textures.load(" "));
        int first = textures.load("tex/0.png");
        int second = textures.load("tex/1.png");
        for (int i = 2; i < 32; i++) {
            textures.load("tex/" + i + ".png");
        }
        // Binding the first texture marks it used, so when the extra load needs a slot, the second
        // texture is the least recently used and is evicted.
        textures.bind(first);
        int extra = textures.load("tex/32.png");
        assertEquals(32, textures.getTextureCount());
        assertNotNull(textures.get(first));
        assertNull(textures.get(second));
        // Ids are not reused: loading the evicted path again gives a new id.
        assertNotEquals(second, textures.load("tex/1.png"));
        assertTrue(extra > second);

        textures.clear();
        var depth = textures.get(textures.load("shadow_depth"));
        assertEquals(TextureFormat.DEPTH, depth.format());
        assertEquals(1024, depth.width());
        // Halving 1024 down to 1 gives 11 sizes: 1024, 512 and so on to 1.
        assertEquals(11, depth.mipLevels());
        assertEquals(TextureFormat.NORMAL, textures.get(textures.load("stone_n")).format());
        textures.shutdown();
    }

    @Test
    void aNewTextureEvictsForItsOwnSizeWithinTheMemoryCap(@TempDir Path dir) {
        System.setProperty("hero.client.config.dir", dir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            TextureManagerImpl textures = core.services().require(TextureManagerImpl.class);
            for (int i = 0; i < 13; i++) {
                textures.load("shadow_depth_" + i);
            }
            // The thirteenth depth texture has to evict one so usage stays within 64 MB, leaving
            // 12.
            assertTrue(textures.getMemoryUsageMb() <= 64.0, textures.getMemoryUsageMb() + " MB");
            assertEquals(12, textures.getTextureCount());
        } finally {
            core.shutdown();
        }
    }
}
