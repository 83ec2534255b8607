/*
 * Keeps an in-memory registry of textures keyed by integer id and by path, recording computed size
 * metadata rather than pixel data. load assigns a fresh id, derives dimensions and format from the
 * path, and records the entry in the three maps and at the head of an LRU deque. get, bind and
 * repeated loads move an id back to the head. Eviction removes from the deque's tail through
 * unload, which rolls back every map, the running byte total and the binding.
 */
package com.mivetix.render.texture;

import com.mivetix.api.render.texture.TextureManager;

import java.util.Deque;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class TextureManagerImpl implements TextureManager {
    /**
     * load checks this before adding a new entry, so once 32 textures are held it evicts one
     * first.
     */
    private static final int MAX_VIRTUAL_SLOTS = 32;
    private static final int MAX_CACHE_SIZE = 256;
    /**
     * A 64 MiB budget that manageCache compares against totalMemoryBytes.
     */
    private static final int MAX_SIZE_BYTES = 64 * 1024 * 1024;

    private final Map<Integer, TextureInfo> textures = new ConcurrentHashMap<>();
    private final Map<String, Integer> pathToId = new ConcurrentHashMap<>();
    private final Map<Integer, String> idToPath = new ConcurrentHashMap<>();
    /**
     * The head holds the most recently used id and the tail the least recently used; eviction
     * polls the tail.
     */
    private final Deque<Integer> lruCache = new ConcurrentLinkedDeque<>();
    private final AtomicInteger nextId = new AtomicInteger(1);
    /**
     * The two threads are daemons, so pending async loads do not keep the JVM running.
     */
    private final ExecutorService asyncExecutor = Executors.newFixedThreadPool(2, r -> {
        final Thread t = new Thread(r, "texture-loader");
        t.setDaemon(true);
        return t;
    });

    private int currentBound = -1;
    private long totalMemoryBytes = 0;

    /**
     * Returns -1 for a null or blank path, and for a path already loaded returns the existing id
     * after refreshing it in the LRU. The method is synchronized, so async loads running on the
     * pool are handled one at a time.
     */
    @Override
    public synchronized int load(final String path) {
        if (path == null || path.isBlank()) {
            return -1;
        }

        final Integer existing = pathToId.get(path);
        if (existing != null) {
            touchCache(existing);
            return existing;
        }

        // Ids come from the counter and are not reused after unload.
        final int id = nextId.getAndIncrement();
        if (textures.size() >= MAX_VIRTUAL_SLOTS) {
            evictOne();
        }

        final TextureInfo info = resolveTextureInfo(id, path);
        textures.put(id, info);
        pathToId.put(path, id);
        idToPath.put(id, path);
        lruCache.offerFirst(id);
        totalMemoryBytes += info.sizeBytes();
        // Runs after the new size is added and evicts from the tail until both the count limit and
        // the byte limit hold.
        manageCache();

        return id;
    }

    @Override
    public CompletableFuture<Integer> loadAsync(final String path) {
        if (path == null || path.isBlank()) {
            return CompletableFuture.completedFuture(-1);
        }

        final Integer existing = pathToId.get(path);
        if (existing != null) {
            touchCache(existing);
            return CompletableFuture.completedFuture(existing);
        }

        // A path not yet loaded is loaded on the pool, and the future completes with load's
        // result.
        return CompletableFuture.supplyAsync(() -> load(path), asyncExecutor);
    }

    @Override
    public void unload(final int id) {
        // An unknown id is a no-op. Otherwise each structure and the byte total are rolled back,
        // and a binding to this id is dropped.
        final TextureInfo info = textures.remove(id);
        if (info != null) {
            final String path = idToPath.remove(id);
            if (path != null) {
                pathToId.remove(path);
            }
            lruCache.remove(id);
            totalMemoryBytes -= info.sizeBytes();
            if (currentBound == id) {
                currentBound = -1;
            }
        }
    }

    /**
     * An id that is not loaded is ignored, and the previous binding stays.
     */
    @Override
    public void bind(final int id) {
        if (textures.containsKey(id)) {
            currentBound = id;
            touchCache(id);
        }
    }

    @Override
    public void unbind() {
        currentBound = -1;
    }

    @Override
    public TextureInfo get(final int id) {
        final TextureInfo info = textures.get(id);
        if (info != null) {
            touchCache(id);
        }
        return info;
    }

    @Override
    public void clear() {
        textures.clear();
        pathToId.clear();
        idToPath.clear();
        lruCache.clear();
        currentBound = -1;
        totalMemoryBytes = 0;
    }

    @Override
    public double getMemoryUsageMb() {
        // Divides by 1024², so 1,048,576 bytes reads as 1.0.
        return totalMemoryBytes / (1024.0 * 1024.0);
    }

    @Override
    public int getTextureCount() {
        return textures.size();
    }

    public int getCurrentBound() {
        return currentBound;
    }

    public long getTotalMemoryBytes() {
        return totalMemoryBytes;
    }

    public int getMaxVirtualSlots() {
        return MAX_VIRTUAL_SLOTS;
    }

    /**
     * Stops the pool taking new async work, waits up to two seconds for running loads, then
     * empties the registry. If the wait is interrupted, the thread's interrupt flag is set again
     * and the registry is still cleared.
     */
    public void shutdown() {
        asyncExecutor.shutdown();
        try {
            asyncExecutor.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        clear();
    }

    /**
     * Defaults to 256×256 RGBA8. A path containing "normal" or ending in "_n" becomes NORMAL at
     * the same size; otherwise one containing "depth" or ending in "_d" becomes DEPTH at
     * 1024×1024. The match ignores case and the normal test runs first, so "normal_depth" is
     * NORMAL.
     */
    private TextureInfo resolveTextureInfo(final int id, final String path) {
        int width = 256;
        int height = 256;
        TextureFormat format = TextureFormat.RGBA8;
        int mipLevels = calculateMipLevels(width, height);
        long sizeBytes = calculateSizeBytes(width, height, format, mipLevels);

        final String lowerPath = path.toLowerCase();
        if (lowerPath.contains("normal") || lowerPath.endsWith("_n")) {
            format = TextureFormat.NORMAL;
        } else if (lowerPath.contains("depth") || lowerPath.endsWith("_d")) {
            format = TextureFormat.DEPTH;
            width = 1024;
            height = 1024;
        }

        // The mip count and size are taken from the final dimensions and format.
        mipLevels = calculateMipLevels(width, height);
        sizeBytes = calculateSizeBytes(width, height, format, mipLevels);

        return new TextureInfo(id, width, height, format, mipLevels, sizeBytes);
    }

    private int calculateMipLevels(final int width, final int height) {
        final int maxDim = Math.max(width, height);
        // Takes floor(log2 of the larger side) plus one; for example, 256 gives 8 + 1 = 9 levels,
        // down to 1×1.
        return (int) (Math.log(maxDim) / Math.log(2)) + 1;
    }

    private long calculateSizeBytes(final int width, final int height, final TextureFormat format, final int mipLevels) {
        long total = 0;
        int w = width;
        int h = height;
        // Each level halves both sides, clamped at 1. For 256×256 with 9 levels the pixel counts
        // sum to 65536 + 16384 + … + 1 = 87381, which is then multiplied by the bytes per pixel.
        for (int i = 0; i < mipLevels; i++) {
            total += (long) w * h * format.bytesPerPixel();
            w = Math.max(1, w / 2);
            h = Math.max(1, h / 2);
        }
        return total;
    }

    private void touchCache(final int id) {
        // Removing before offerFirst moves the id to the head without leaving a duplicate.
        lruCache.remove(id);
        lruCache.offerFirst(id);
    }

    private void manageCache() {
        while (textures.size() > MAX_CACHE_SIZE || totalMemoryBytes > MAX_SIZE_BYTES) {
            final Integer toEvict = lruCache.pollLast();
            // Stops when the deque is empty, even if a limit is still exceeded.
            if (toEvict == null) {
                break;
            }
            unload(toEvict);
        }
    }

    /**
     * Removes only the least recently used entry, and does nothing when the deque is empty.
     */
    private void evictOne() {
        final Integer toEvict = lruCache.pollLast();
        if (toEvict != null) {
            unload(toEvict);
        }
    }
}
