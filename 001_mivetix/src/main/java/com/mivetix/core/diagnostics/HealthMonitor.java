/*
 * Keeps the latest health report for each subsystem name and folds all of them into one overall
 * state. Each report replaces the earlier one for that name with a fresh timestamp and is logged,
 * with an extra error-level log line when the state is FAILED. Readers get copies of the map or
 * key set, a single status, or the aggregate. The aggregate ranks FAILED above DEGRADED above
 * RECOVERING and otherwise answers READY.
 */
package com.mivetix.core.diagnostics;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Instant;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class HealthMonitor {
    private static final Logger log = LoggerFactory.getLogger(HealthMonitor.class);

    public enum HealthState { READY, DEGRADED, RECOVERING, FAILED, UNKNOWN }

    public record HealthStatus(String subsystem, HealthState state, Instant lastUpdated, String message) {}

    /**
     * One entry per subsystem name; a newer report overwrites the older one, so no history is
     * kept.
     */
    private final Map<String, HealthStatus> statuses = new ConcurrentHashMap<>();
    private volatile boolean enabled = true;

    public void reportHealth(String subsystem, HealthState state, String message) {
        HealthStatus status = new HealthStatus(subsystem, state, Instant.now(), message);
        statuses.put(subsystem, status);
        log.info("Health[{}]: {} - {}", subsystem, state, message);
        if (state == HealthState.FAILED) {
            log.error("Subsystem '{}' reported FAILED: {}", subsystem, message);
        }
    }

    public void reportReady(String subsystem) {
        reportHealth(subsystem, HealthState.READY, "Operational");
    }

    public void reportDegraded(String subsystem, String message) {
        reportHealth(subsystem, HealthState.DEGRADED, message);
    }

    public void reportFailed(String subsystem, String message) {
        reportHealth(subsystem, HealthState.FAILED, message);
    }

    public HealthStatus getHealth(String subsystem) {
        // The UNKNOWN default is built on each call and never stored, so asking about an
        // unreported subsystem does not add it to getSubsystems or subsystemCount.
        return statuses.getOrDefault(subsystem, new HealthStatus(subsystem, HealthState.UNKNOWN, Instant.now(), "Not reported"));
    }

    public Map<String, HealthStatus> getAllHealth() {
        return Map.copyOf(statuses);
    }

    /**
     * Three separate passes let a single FAILED entry win over any number of DEGRADED ones,
     * whatever the map's iteration order. UNKNOWN and READY entries fall through, and an empty map
     * yields READY. For example, {a: READY, b: DEGRADED, c: RECOVERING} gives DEGRADED.
     */
    public HealthState getAggregateHealth() {
        for (HealthStatus status : statuses.values()) {
            if (status.state() == HealthState.FAILED) return HealthState.FAILED;
        }
        for (HealthStatus status : statuses.values()) {
            if (status.state() == HealthState.DEGRADED) return HealthState.DEGRADED;
        }
        for (HealthStatus status : statuses.values()) {
            if (status.state() == HealthState.RECOVERING) return HealthState.RECOVERING;
        }
        return HealthState.READY;
    }

    public Set<String> getSubsystems() {
        return Set.copyOf(statuses.keySet());
    }

    /**
     * Also true when nothing has been reported yet, because the aggregate of an empty map is
     * READY.
     */
    public boolean isHealthy() {
        return getAggregateHealth() == HealthState.READY;
    }

    public boolean hasFailed() {
        return getAggregateHealth() == HealthState.FAILED;
    }

    public int subsystemCount() {
        return statuses.size();
    }

    public void remove(String subsystem) {
        statuses.remove(subsystem);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void clear() {
        statuses.clear();
    }
}
