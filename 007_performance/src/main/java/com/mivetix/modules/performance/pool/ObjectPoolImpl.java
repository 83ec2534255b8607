/*
 * Keeps a bounded set of reusable objects made by a supplied factory, guarded by one lock.
 * allCreated tracks every pooled instance ever made and available holds those waiting for reuse.
 * acquire draws from available, then makes a tracked instance, then makes an untracked one.
 * release only returns tracked instances, so the extra ones are simply dropped.
 */
package com.mivetix.modules.performance.pool;

import com.mivetix.api.performance.pool.ObjectPool;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Supplier;

public final class ObjectPoolImpl<T> implements ObjectPool<T> {

    /**
     * Idle tracked instances; release appends at the tail and acquire takes from the head, so
     * reuse is first-in first-out.
     */
    private final Deque<T> available = new ArrayDeque<>();
    private final List<T> allCreated = new ArrayList<>();
    private final Supplier<T> factory;
    private int maxSize;
    private final Object lock = new Object();

    public ObjectPoolImpl(Supplier<T> factory, int maxSize) {
        this.factory = factory;
        // Values below 1 become 1, e.g. 0 or -5 both give a pool of one.
        this.maxSize = Math.max(1, maxSize);
    }

    public T acquire() {
        synchronized (lock) {
            if (!available.isEmpty()) {
                return available.pollFirst();
            }
            if (allCreated.size() < maxSize) {
                T obj = factory.get();
                allCreated.add(obj);
                return obj;
            }
            // Pool exhausted; create temporary instance
            return factory.get();
        }
    }

    public void release(T obj) {
        if (obj == null) return;
        synchronized (lock) {
            // The contains checks make release ignore untracked objects and objects already idle,
            // so one instance never sits twice in available; both are linear scans.
            if (allCreated.contains(obj) && !available.contains(obj)) {
                if (available.size() < maxSize) {
                    available.addLast(obj);
                }
            }
        }
    }

    @Override
    public void clear() {
        synchronized (lock) {
            available.clear();
            // Objects still held by callers become untracked here, so releasing them afterwards
            // does nothing.
            allCreated.clear();
        }
    }

    public int getPoolSize() {
        synchronized (lock) {
            return allCreated.size();
        }
    }

    @Override
    public int getAvailable() {
        synchronized (lock) {
            return available.size();
        }
    }

    @Override
    public int getCreated() {
        synchronized (lock) {
            return allCreated.size();
        }
    }

    public int getMaxSize() {
        synchronized (lock) {
            return maxSize;
        }
    }

    public void setMaxSize(int maxSize) {
        synchronized (lock) {
            this.maxSize = Math.max(1, maxSize);
            // Trim if needed
            while (available.size() > this.maxSize) {
                // Trimming drops the most recently released idle objects first; allCreated keeps
                // them.
                available.pollLast();
            }
        }
    }
}
