/*
 * Stores submitted reports by id and records which ones have been resolved in a separate id set,
 * leaving the report records themselves unchanged. Lookups by target or reporter scan every stored
 * report.
 */
package com.mivetix.core.moderation;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/** Manages moderation reports. */
public class ReportManager {
    private static final Logger log = LoggerFactory.getLogger(ReportManager.class);
    private final Map<String, Report> reports = new ConcurrentHashMap<>();
    private final Set<String> resolvedIds = ConcurrentHashMap.newKeySet();

    /** Submits a new report. */
    public boolean submitReport(Report report) {
        // A report with an id already stored replaces the earlier one. The method returns true in
        // every case.
        reports.put(report.id(), report);
        log.info("Report {} submitted by {} against {}", report.id(), report.reporterId(), report.targetId());
        return true;
    }

    /** Gets a report by ID. */
    public Report getReport(String reportId) { return reports.get(reportId); }

    /** Returns all reports for a target. */
    public List<Report> getReportsByTarget(String targetId) {
        return reports.values().stream().filter(r -> r.targetId().equals(targetId)).collect(Collectors.toList());
    }

    /** Returns reports submitted by a user. */
    public List<Report> getReportsByReporter(String reporterId) {
        // The reporter id must match exactly. Each call builds a new list.
        return reports.values().stream().filter(r -> r.reporterId().equals(reporterId)).collect(Collectors.toList());
    }

    /** Resolves a report. */
    public boolean resolveReport(String reportId, String resolution) {
        // Only ids of stored reports are marked resolved. The resolution text is logged but not
        // kept.
        if (reports.containsKey(reportId)) {
            // Adding to a set means resolving the same report again returns true without adding a
            // second entry.
            resolvedIds.add(reportId);
            log.info("Report {} resolved: {}", reportId, resolution);
            return true;
        }
        return false;
    }

    /** Returns total report count. */
    public int reportCount() { return reports.size(); }
}
