/*
 * Keeps moderation cases in a concurrent map keyed by the id of the report each case was opened
 * from, and replaces the whole record on every change instead of editing it. createCase opens a
 * case as OPEN with no moderator; assign and updateStatus rebuild the record while keeping its
 * report id and creation time and refreshing its update time. Calls for an unknown case id change
 * nothing and log nothing. The query methods scan the values present at the time of the call.
 */
package com.mivetix.core.moderation;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/** Manages moderation cases. */
public class CaseManager {
    private static final Logger log = LoggerFactory.getLogger(CaseManager.class);
    private final Map<String, ModerationCase> cases = new ConcurrentHashMap<>();

    /** Creates a new case from a report. */
    public ModerationCase createCase(Report report) {
        long now = System.currentTimeMillis();
        // The case id is the report id, so creating a case for a report id already present
        // replaces that case and resets it to OPEN with no moderator. Both timestamps start at the
        // same instant.
        ModerationCase mc = new ModerationCase(report.id(), report.id(), "OPEN", null, now, now);
        cases.put(report.id(), mc);
        log.info("Created case {} for report {}", report.id(), report.id());
        return mc;
    }

    /** Assigns a case to a moderator. */
    public void assign(String caseId, String moderatorId) {
        // computeIfPresent does the read and the replacement as one step per key, so a concurrent
        // assign and updateStatus cannot overwrite each other's field. It returns null for an
        // unknown id, which skips the log line.
        ModerationCase updated = cases.computeIfPresent(caseId, (id, existing) ->
                new ModerationCase(caseId, existing.reportId(), existing.status(), moderatorId, existing.createdAt(), System.currentTimeMillis()));
        if (updated != null) {
            log.info("Assigned case {} to moderator {}", caseId, moderatorId);
        }
    }

    /** Updates case status. */
    public void updateStatus(String caseId, String status) {
        // Any status string is accepted, with no check on which status it replaces.
        ModerationCase updated = cases.computeIfPresent(caseId, (id, existing) ->
                new ModerationCase(caseId, existing.reportId(), status, existing.moderatorId(), existing.createdAt(), System.currentTimeMillis()));
        if (updated != null) {
            log.info("Updated case {} status to {}", caseId, status);
        }
    }

    /** Gets a case by ID. */
    public ModerationCase getCase(String caseId) { return cases.get(caseId); }

    /** Returns all cases. */
    public List<ModerationCase> getAllCases() { return List.copyOf(cases.values()); }

    /** Returns cases by status. */
    public List<ModerationCase> getCasesByStatus(String status) {
        // Status must match exactly, including case. The result is a new list, not a live view of
        // the map.
        return cases.values().stream().filter(c -> c.status().equals(status)).collect(Collectors.toList());
    }

    /** Returns cases assigned to moderator. */
    public List<ModerationCase> getCasesByModerator(String moderatorId) {
        // Calling equals on the argument keeps unassigned cases, whose moderator is null, out of
        // the result. The argument itself must be non-null.
        return cases.values().stream().filter(c -> moderatorId.equals(c.moderatorId())).collect(Collectors.toList());
    }

    /** Returns total case count. */
    public int caseCount() { return cases.size(); }
}
