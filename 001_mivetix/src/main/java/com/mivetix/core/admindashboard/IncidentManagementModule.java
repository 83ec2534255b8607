/*
 * Tracks incidents in memory in a map keyed by id, and each status change replaces the stored
 * immutable record with a new one. An incident starts as OPEN with its report time. A later update
 * can set any status string, and moving to RESOLVED stamps resolvedAt. Queries filter or sort the
 * current map values to give the active incidents, the newest history, the total count, and how
 * many were resolved since the current UTC day began.
 */
package com.mivetix.core.admindashboard;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class IncidentManagementModule {

    private static final Logger log = LoggerFactory.getLogger(IncidentManagementModule.class);

    private final Map<String, Incident> incidents = new ConcurrentHashMap<>();

    public Incident reportIncident(String title, String description, String severity) {
        Incident incident = new Incident(title, title, description, severity, "OPEN", System.currentTimeMillis(), null);
        incidents.put(title, incident);
        log.info("Incident {} reported: {}", title, title);
        return incident;
    }

    public Incident getIncident(String incidentId) {
        return incidents.get(incidentId);
    }

    /**
     * An unknown id is ignored without any error. Resolving again re-stamps resolvedAt with the
     * new time, while moving away from RESOLVED keeps the old stamp.
     */
    public void updateIncidentStatus(String incidentId, String status) {
        Incident existing = incidents.get(incidentId);
        if (existing != null) {
            // boxed on both branches so an unresolved incident keeps a null resolvedAt
            Long resolvedAt = "RESOLVED".equals(status) ? Long.valueOf(System.currentTimeMillis()) : existing.resolvedAt();
            incidents.put(incidentId, new Incident(incidentId, existing.title(), existing.description(),
                    existing.severity(), status, existing.reportedAt(), resolvedAt));
            log.info("Incident {} status updated to {}", incidentId, status);
        }
    }

    /**
     * Only OPEN and IN_PROGRESS count as active; any other status, including custom strings, is
     * left out.
     */
    public List<Incident> getActiveIncidents() {
        return incidents.values().stream()
                .filter(i -> "OPEN".equals(i.status()) || "IN_PROGRESS".equals(i.status()))
                .collect(Collectors.toList());
    }

    /**
     * Sorts newest reported first. A negative limit makes Stream.limit throw
     * IllegalArgumentException.
     */
    public List<Incident> getIncidentHistory(int limit) {
        return incidents.values().stream()
                .sorted(Comparator.comparingLong(Incident::reportedAt).reversed())
                .limit(limit)
                .collect(Collectors.toList());
    }

    public int getTotalIncidents() {
        return incidents.size();
    }

    public long getResolvedToday() {
        long now = System.currentTimeMillis();
        // Rounds down to midnight UTC. For example, now = 90,000,000 gives 90,000,000 % 86,400,000
        // = 3,600,000, so dayStart = 86,400,000.
        long dayStart = now - (now % 86_400_000L);
        // An incident reopened after being resolved still has a resolvedAt value, but it is left
        // out because its status is no longer RESOLVED.
        return incidents.values().stream()
                .filter(i -> "RESOLVED".equals(i.status()) && i.resolvedAt() != null && i.resolvedAt() >= dayStart)
                .count();
    }

    /**
     * resolvedAt stays null until the incident is first resolved.
     */
    public record Incident(
        String id,
        String title,
        String description,
        String severity,
        String status,
        long reportedAt,
        Long resolvedAt
    ) {}

    public record IncidentManagement(
        List<Incident> activeIncidents,
        int totalIncidents,
        int resolvedToday
    ) {}
}
