/*
 * Registers named object pools and reports on them. createPool fills each new pool in advance and
 * stores it under its name, replacing any earlier pool with that name. The stats, clearAll and
 * dispose methods walk every registered pool.
 */
package com.mivetix.modules.performance.pool;

import com.mivetix.api.performance.pool.ObjectPool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public final class PoolManager {

    private final Map<String, ObjectPool<?>> pools = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public <T> ObjectPool<T> createPool(String name, Supplier<T> factory, int initialSize, int maxSize) {
        ObjectPoolImpl<T> pool = new ObjectPoolImpl<>(factory, maxSize);

        // Pre-create initial objects
        List<T> created = new ArrayList<>();
        // Every object is acquired before any is released; releasing inside the loop would hand
        // the same instance back each time and fill only one slot. With initialSize 5 and maxSize
        // 3, three objects are made and all end up idle. A maxSize of 0 or less makes no objects
        // here, though the pool itself is clamped to 1.
        for (int i = 0; i < Math.min(initialSize, maxSize); i++) {
            created.add(pool.acquire());
        }
        created.forEach(pool::release);

        pools.put(name, pool);
        return (ObjectPool<T>) pool;
    }

    @SuppressWarnings("unchecked")
    public <T> Optional<ObjectPool<T>> getPool(String name) {
        ObjectPool<?> pool = pools.get(name);
        // The cast is unchecked, so asking for the wrong type succeeds here and fails later where
        // an element is used.
        return Optional.ofNullable((ObjectPool<T>) pool);
    }

    public void clearAll() {
        pools.values().forEach(ObjectPool::clear);
    }

    public Map<String, PoolStats> getPoolStats() {
        Map<String, PoolStats> stats = new LinkedHashMap<>();
        pools.forEach((name, pool) -> {
            stats.put(name, new PoolStats(
                    name,
                    pool.getAvailable(),
                    pool.getCreated(),
                    getMaxSize(pool)
            ));
        });
        // Entries follow the map's iteration order at the time of the call; the returned map
        // cannot be modified.
        return Collections.unmodifiableMap(stats);
    }

    public void dispose() {
        pools.values().forEach(ObjectPool::clear);
        // Unlike clearAll, this also forgets the registrations, so getPool returns empty
        // afterwards.
        pools.clear();
    }

    @SuppressWarnings("unchecked")
    private int getMaxSize(ObjectPool<?> pool) {
        if (pool instanceof ObjectPoolImpl<?>) {
            return ((ObjectPoolImpl<?>) pool).getMaxSize();
        }
        // For pools of other types the created count stands in as the maximum.
        return pool.getCreated();
    }

    public record PoolStats(String name, int available, int created, int maxSize) {

        public double utilizationPercent() {
            if (maxSize <= 0) return 0.0;
            // Counts objects in use against the cap: created 8, available 2, maxSize 10 gives (8 -
            // 2) / 10 * 100 = 60.0.
            return (double) (created - available) / maxSize * 100.0;
        }
    }
}
