package com.mivetix.api.render.texture;

import java.util.concurrent.CompletableFuture;

/**
 * Registers textures by path under numeric ids, binds one at a time and releases them.
 */
public interface TextureManager {

    enum TextureFormat {
        RGBA8(4), NORMAL(3), DEPTH(4);

        private final int bytesPerPixel;

        TextureFormat(int bytesPerPixel) {
            this.bytesPerPixel = bytesPerPixel;
        }

        public int bytesPerPixel() {
            return bytesPerPixel;
        }
    }

    /** Size in bytes covers every mip level. */
    record TextureInfo(int id, int width, int height, TextureFormat format, int mipLevels, long sizeBytes) {
    }

    /** The texture's id, or -1 for a blank path. */
    int load(String path);

    CompletableFuture<Integer> loadAsync(String path);

    void unload(int id);

    void bind(int id);

    void unbind();

    /** Null for an unknown id. */
    TextureInfo get(int id);

    void clear();

    double getMemoryUsageMb();

    int getTextureCount();
}
