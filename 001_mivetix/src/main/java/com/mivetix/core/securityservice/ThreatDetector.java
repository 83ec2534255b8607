/*
 * Turns reported events into ThreatReport objects kept in memory, with a severity taken from
 * substring rules added at run time. analyze tries the rules in insertion order against the type
 * and the details, and the first match wins. With no match the severity is "low", and the types
 * "critical" and "attack" always end as "critical". Reports start "active"; resolveThreat swaps in
 * a copy marked "resolved" with a resolution time.
 */
package com.mivetix.core.securityservice;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

public class ThreatDetector {

    private static final Logger log = LoggerFactory.getLogger(ThreatDetector.class);

    private final CopyOnWriteArrayList<ThreatReport> threats = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<ThreatRule> rules = new CopyOnWriteArrayList<>();

    private record ThreatRule(String name, String pattern, String severity) {}

    public ThreatReport analyze(String type, String details) {
        String id = UUID.randomUUID().toString();
        long now = System.currentTimeMillis();

        String severity = "low";
        for (ThreatRule rule : rules) {
            // Example: with rule A (pattern "scan", "medium") added before rule B (pattern "port",
            // "high"), details "port scan" match A first, so severity is "medium". type must be
            // non-null; null details only skip the details test.
            if (type.contains(rule.pattern()) || (details != null && details.contains(rule.pattern()))) {
                severity = rule.severity();
                break;
            }
        }

        // Critical and attack types override any rule severity
        if ("critical".equals(type) || "attack".equals(type)) {
            // Applied after the rule loop, so it overrides whatever rule matched.
            severity = "critical";
        }

        // The trailing null marks a report that is not yet resolved.
        ThreatReport report = new ThreatReport(id, type, details, severity, "active", now, null);
        threats.add(report);
        log.warn("Threat detected: {} ({})", type, severity);
        return report;
    }

    public List<ThreatReport> getActiveThreats() {
        return threats.stream()
                .filter(t -> "active".equals(t.status()))
                .collect(Collectors.toList());
    }

    public boolean resolveThreat(String threatId) {
        // Replaces the report in place so its position in the history is kept; only the first
        // report with that id is changed.
        for (int i = 0; i < threats.size(); i++) {
            ThreatReport t = threats.get(i);
            if (t.threatId().equals(threatId)) {
                threats.set(i, new ThreatReport(t.threatId(), t.type(), t.details(),
                        t.severity(), "resolved", t.detectedAt(), System.currentTimeMillis()));
                log.info("Resolved threat {}", threatId);
                return true;
            }
        }
        return false;
    }

    public List<ThreatReport> getThreatHistory(int limit) {
        // Returns the first limit reports in insertion order, which are the oldest, resolved ones
        // included.
        return threats.stream()
                .limit(limit)
                .collect(Collectors.toList());
    }

    public void addRule(String name, String pattern, String severity) {
        rules.add(new ThreatRule(name, pattern, severity));
        log.info("Added threat rule: {}", name);
    }
}
