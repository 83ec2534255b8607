/*
 * Tracks one transaction per thread, holding a map of changes recorded while it is open. begin
 * puts a fresh ACTIVE transaction in a ThreadLocal, recordChange and recordChanges add to its map,
 * and commit or rollback removes it and return an immutable snapshot with the final status.
 * Changes are only collected here and not applied to any store. Recording without a prior begin on
 * the same thread is silently ignored.
 */
package com.mivetix.core.persistence;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TransactionCoordinator {

    private static final Logger log = LoggerFactory.getLogger(TransactionCoordinator.class);

    public enum TransactionStatus {
        ACTIVE,
        COMMITTED,
        ROLLED_BACK,
        SAVEPOINT_REACHED
    }

    public record Transaction(
            String id,
            long startTime,
            Map<String, Object> changes,
            TransactionStatus status
    ) {}

    /**
     * Being thread-local, a transaction begun on one thread is invisible to recordChange, commit
     * and rollback called on other threads.
     */
    private final ThreadLocal<Transaction> currentTransaction = new ThreadLocal<>();
    /**
     * Gates only begin; a transaction already open can still record, commit and roll back after
     * disabling.
     */
    private volatile boolean enabled = true;

    public Transaction begin() {
        if (!enabled) return null;
        var tx = new Transaction(UUID.randomUUID().toString(), System.currentTimeMillis(),
                new ConcurrentHashMap<>(), TransactionStatus.ACTIVE);
        // Calling begin while one is open replaces it, and the earlier changes are discarded
        // without a log entry.
        currentTransaction.set(tx);
        log.debug("Transaction started: {}", tx.id());
        return tx;
    }

    public Transaction commit() {
        var tx = currentTransaction.get();
        if (tx == null) {
            log.warn("No active transaction to commit");
            return null;
        }
        // The change map is a ConcurrentHashMap, which refuses null keys and values at put time,
        // so Map.copyOf here never sees a null.
        var committed = new Transaction(tx.id(), tx.startTime(), Map.copyOf(tx.changes()),
                TransactionStatus.COMMITTED);
        // Clearing the ThreadLocal lets the same thread begin again; rollback works the same way
        // and differs only in status.
        currentTransaction.remove();
        log.info("Transaction committed: {} ({} changes)", tx.id(), tx.changes().size());
        return committed;
    }

    public Transaction rollback() {
        var tx = currentTransaction.get();
        if (tx == null) {
            log.warn("No active transaction to rollback");
            return null;
        }
        var rolledBack = new Transaction(tx.id(), tx.startTime(), Map.copyOf(tx.changes()),
                TransactionStatus.ROLLED_BACK);
        currentTransaction.remove();
        log.info("Transaction rolled back: {}", tx.id());
        return rolledBack;
    }

    public void recordChange(String key, Object value) {
        var tx = currentTransaction.get();
        // With no open transaction the change is dropped rather than raising an error.
        if (tx != null) {
            tx.changes().put(key, value);
        }
    }

    public void recordChanges(Map<String, Object> changes) {
        var tx = currentTransaction.get();
        if (tx != null) {
            tx.changes().putAll(changes);
        }
    }

    public Transaction getCurrent() { return currentTransaction.get(); }

    public boolean isActive() {
        var tx = currentTransaction.get();
        // Stored transactions are always ACTIVE, since commit and rollback remove them, so this is
        // effectively a presence check.
        return tx != null && tx.status() == TransactionStatus.ACTIVE;
    }

    public int changeCount() {
        var tx = currentTransaction.get();
        return tx != null ? tx.changes().size() : 0;
    }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public boolean isEnabled() { return enabled; }
}
