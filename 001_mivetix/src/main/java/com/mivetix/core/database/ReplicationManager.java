/*
 * Keeps replica addresses and the current primary as strings, starting with one primary and two
 * replicas. The primary can only be switched to an address in the replica list; the old primary is
 * not added as a replica, and the new one stays in the list. Lag readings for known replicas are
 * random numbers.
 */
package com.mivetix.core.database;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Replication manager. Manages database replication.
 */
public class ReplicationManager {
    private static final Logger log = LoggerFactory.getLogger(ReplicationManager.class);

    /**
     * Copy-on-write, so getReplicas and contains read a stable snapshot without locks.
     */
    private final CopyOnWriteArrayList<String> replicas;
    private volatile String primary;

    public ReplicationManager() {
        this.replicas = new CopyOnWriteArrayList<>();
        this.primary = "primary://localhost:5432";
        // Add some default replicas
        this.replicas.add("replica://replica1:5432");
        this.replicas.add("replica://replica2:5432");
    }

    public void addReplica(String replicaUrl) {
        // addIfAbsent keeps addresses unique, and a duplicate returns without logging.
        if (replicaUrl == null || !replicas.addIfAbsent(replicaUrl)) return;
        log.info("Added replica: {}", replicaUrl);
    }

    public void removeReplica(String replicaUrl) {
        if (replicaUrl == null) return;
        replicas.remove(replicaUrl);
        // Logs even when the address was not in the list.
        log.info("Removed replica: {}", replicaUrl);
    }

    public List<String> getReplicas() {
        return List.copyOf(replicas);
    }

    public long checkReplicationLag(String replicaUrl) {
        // -1 marks a null or unknown address. A known one gets a value from 0 to 4999, since the
        // upper bound of nextLong is exclusive.
        if (replicaUrl == null) return -1L;
        var exists = replicas.contains(replicaUrl);
        if (!exists) return -1L;
        // Simulate lag between 0 and 5000 ms
        return ThreadLocalRandom.current().nextLong(0, 5000);
    }

    public boolean isReplicationHealthy() {
        // Healthy means at least two replicas are listed; neither lag nor the primary is checked.
        return replicas.size() >= 2;
    }

    public boolean switchover(String newPrimaryUrl) {
        if (newPrimaryUrl == null) return false;
        var isReplica = replicas.contains(newPrimaryUrl);
        if (!isReplica) {
            log.warn("Cannot switchover to unknown replica: {}", newPrimaryUrl);
            return false;
        }
        this.primary = newPrimaryUrl;
        log.info("Switched primary to {}", newPrimaryUrl);
        return true;
    }

    public String getPrimary() {
        return primary;
    }
}
