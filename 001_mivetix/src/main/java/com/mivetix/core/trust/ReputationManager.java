/*
 * Tracks, for each user, a reputation score, an interaction count and the reports filed against
 * them. Scores move in steps of 5 from a default of 50, and every positive or negative event also
 * raises the interaction count. Each report is held twice, in a list for the reported user and in
 * an index by report id, and resolveReport replaces the record in both places so the two views
 * agree. standing turns the score into a label.
 */
package com.mivetix.core.trust;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Manages user reputation scores based on interactions
 */
public class ReputationManager {
    private static final Logger log = LoggerFactory.getLogger(ReputationManager.class);

    /**
     * Status starts as "open". Resolving a report stores the resolution text as its status.
     */
    public record ReportRecord(String id, String reporterId, String reportedId, String reason,
                                long createdAt, String status) {}

    /**
     * Stored scores are kept within 0–100 on every update.
     */
    private final ConcurrentHashMap<String, AtomicInteger> scores = new ConcurrentHashMap<>();
    /**
     * Counts positive and negative interactions together.
     */
    private final ConcurrentHashMap<String, AtomicLong> interactions = new ConcurrentHashMap<>();
    /**
     * Lists are keyed by the reported user, not the reporter.
     */
    private final ConcurrentHashMap<String, List<ReportRecord>> reports = new ConcurrentHashMap<>();
    /**
     * Lets resolveReport find a report by id without scanning every user's list.
     */
    private final ConcurrentHashMap<String, ReportRecord> reportIndex = new ConcurrentHashMap<>();

    public void recordPositiveInteraction(String userId) {
        if (userId == null) return;
        // A new user starts at 50, so the first positive interaction gives 55. The score stops at
        // 100, so one negative after reaching it gives 95.
        scores.computeIfAbsent(userId, k -> new AtomicInteger(50)).updateAndGet(s -> Math.min(100, s + 5));
        // The interaction is counted even when the score is already at its limit and does not
        // move.
        interactions.computeIfAbsent(userId, k -> new AtomicLong()).incrementAndGet();
        log.debug("Positive interaction recorded for user: {}", userId);
    }

    public void recordNegativeInteraction(String userId) {
        if (userId == null) return;
        // A new user's first negative interaction gives 45. The score stops at 0.
        scores.computeIfAbsent(userId, k -> new AtomicInteger(50)).updateAndGet(s -> Math.max(0, s - 5));
        interactions.computeIfAbsent(userId, k -> new AtomicLong()).incrementAndGet();
        log.debug("Negative interaction recorded for user: {}", userId);
    }

    /**
     * A null id gives 0, but a user with no recorded interactions gets the default 50 and no entry
     * is created.
     */
    public int getReputationScore(String userId) {
        if (userId == null) return 0;
        AtomicInteger score = scores.get(userId);
        if (score == null) return 50;
        return Math.max(0, Math.min(100, score.get()));
    }

    public long getInteractionCount(String userId) {
        if (userId == null) return 0;
        AtomicLong count = interactions.get(userId);
        return count != null ? count.get() : 0;
    }

    public int getReportCount(String userId) {
        if (userId == null) return 0;
        List<ReportRecord> userReports = reports.get(userId);
        // Counts open and resolved reports alike. Adding a report does not change the reputation
        // score.
        return userReports != null ? userReports.size() : 0;
    }

    public ReportRecord addReport(String reporterId, String reportedId, String reason) {
        if (reporterId == null || reportedId == null || reason == null) {
            log.warn("Cannot add report with null fields");
            return null;
        }
        String id = UUID.randomUUID().toString();
        ReportRecord record = new ReportRecord(id, reporterId, reportedId, reason,
                System.currentTimeMillis(), "open");
        reports.computeIfAbsent(reportedId, k -> new CopyOnWriteArrayList<>()).add(record);
        reportIndex.put(id, record);
        log.debug("Report {} created by {} against {}", id, reporterId, reportedId);
        return record;
    }

    public void resolveReport(String reportId, String resolution) {
        if (reportId == null || resolution == null) return;
        ReportRecord existing = reportIndex.get(reportId);
        if (existing == null) return;
        // The resolution text replaces the status field, so resolving with "dismissed" leaves that
        // record's status as "dismissed".
        ReportRecord resolved = new ReportRecord(existing.id(), existing.reporterId(),
                existing.reportedId(), existing.reason(), existing.createdAt(), resolution);
        reportIndex.put(reportId, resolved);
        // Update in reports list
        List<ReportRecord> userReports = reports.get(existing.reportedId());
        if (userReports != null) {
            // A linear search by id. Replacing the element in a copy-on-write list copies the
            // whole list, so readers already iterating still see the old record.
            int idx = -1;
            for (int i = 0; i < userReports.size(); i++) {
                if (userReports.get(i).id().equals(reportId)) {
                    idx = i;
                    break;
                }
            }
            if (idx >= 0) {
                userReports.set(idx, resolved);
            }
        }
        log.debug("Report {} resolved with: {}", reportId, resolution);
    }

    public String standing(String userId) {
        if (userId == null) return "neutral";
        int score = getReputationScore(userId);
        // Thresholds: 80 and above is good, 40–79 neutral, 10–39 poor, and below 10 banned. From
        // the default 50, eight negative interactions give 10 (poor) and a ninth gives 5 (banned).
        if (score >= 80) return "good";
        if (score >= 40) return "neutral";
        if (score >= 10) return "poor";
        return "banned";
    }
}
