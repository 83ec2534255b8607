package com.mivetix.api.performance.pool;

/**
 * Hands out reusable objects and takes them back.
 */
public interface ObjectPool<T> {

    T acquire();

    void release(T obj);

    void clear();

    /** Objects waiting in the pool. */
    int getAvailable();

    /** Objects the pool has made and tracks. */
    int getCreated();
}
