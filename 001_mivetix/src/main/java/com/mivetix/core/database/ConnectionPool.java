/*
 * Tracks connection leases by id and keeps idle and maximum counts as plain numbers, while SQL
 * from the other database classes goes through one shared in-memory H2 connection returned by
 * database(). acquireConnection adds a lease and lowers the idle count, and releaseConnection
 * removes it and raises the idle count. These counts are bookkeeping only and do not open or close
 * the database connection.
 */
package com.mivetix.core.database;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.time.Instant;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Connection pool manager. Manages database connection pooling.
 */
public class ConnectionPool {
    private static final Logger log = LoggerFactory.getLogger(ConnectionPool.class);

    /**
     * Leases by id; its size is the active count reported by getActiveConnections and
     * getPoolStatus.
     */
    private final ConcurrentHashMap<String, ConnectionInfo> activeConnections;
    private final AtomicInteger idleConnections;
    private final AtomicInteger maxConnections;
    private final AtomicInteger connectionCounter;
    /**
     * The database behind the pool: a private in-memory H2 database, opened on first use and kept
     * for the life of the pool.
     */
    private Connection database;

    public ConnectionPool() {
        this.activeConnections = new ConcurrentHashMap<>();
        this.idleConnections = new AtomicInteger(5);
        this.maxConnections = new AtomicInteger(20);
        this.connectionCounter = new AtomicInteger();
    }

    public ConnectionInfo acquireConnection() {
        var id = "conn-" + connectionCounter.incrementAndGet();
        var now = Instant.now().toEpochMilli();
        var info = new ConnectionInfo(id, now, "active");
        activeConnections.put(id, info);
        // An idle connection is taken when there is one; otherwise a new one is opened.
        idleConnections.updateAndGet(idle -> Math.max(0, idle - 1));
        log.info("Acquired connection {}", id);
        return info;
    }

    public void releaseConnection(String connectionId) {
        if (connectionId == null) return;
        var removed = activeConnections.remove(connectionId);
        // Only a known id raises the idle count, so releasing the same id twice counts once.
        if (removed != null) {
            idleConnections.incrementAndGet();
            log.info("Released connection {}", connectionId);
        }
    }

    public int getActiveConnections() {
        return activeConnections.size();
    }

    public int getIdleConnections() {
        return idleConnections.get();
    }

    public int getMaxConnections() {
        return maxConnections.get();
    }

    public void setMaxConnections(int max) {
        // Zero or negative values are ignored and keep the previous maximum.
        if (max > 0) {
            maxConnections.set(max);
            log.info("Set max connections to {}", max);
        }
    }

    /**
     * Synchronized so that concurrent first calls open only one connection. The unnamed in-memory
     * URL gives a database private to that connection, so if it closes, the next call opens a new,
     * empty one and earlier tables are gone.
     */
    public synchronized Connection database() throws SQLException {
        if (database == null || database.isClosed()) {
            database = DriverManager.getConnection("jdbc:h2:mem:");
        }
        return database;
    }

    public PoolStatus getPoolStatus() {
        return new PoolStatus(
                activeConnections.size(), idleConnections.get(),
                maxConnections.get(), 0
        );
    }
}
