/*
 * Holds alert rules keyed by rule id and checks each incoming sample against the rules for its
 * metric. When the comparison holds, it appends an ACTIVE alert. A per-rule last-fired time
 * enforces a cooldown, so a rule fires at most once per cooldown window. Alerts live in one list
 * whose entries are replaced, not changed, when acknowledged or resolved.
 */
package com.mivetix.core.monitoring;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AlertManager {

    private static final Logger log = LoggerFactory.getLogger(AlertManager.class);

    private final Map<String, AlertRule> rules = new ConcurrentHashMap<>();
    private final List<Alert> alerts = new CopyOnWriteArrayList<>();
    /**
     * Written only when a rule fires; removing a rule leaves its entry here.
     */
    private final Map<String, Instant> lastFired = new ConcurrentHashMap<>();

    public void addRule(AlertRule rule) {
        rules.put(rule.ruleId(), rule);
        log.info("Alert rule added: {} for metric {}", rule.ruleId(), rule.metricId());
    }

    public void removeRule(String ruleId) {
        rules.remove(ruleId);
    }

    public void evaluate(MetricSample sample) {
        for (AlertRule rule : rules.values()) {
            if (!rule.metricId().equals(sample.metricId())) {
                continue;
            }
            // Checked before the comparison, so samples during cooldown are skipped even if they
            // would trigger; with cooldownMs 60000 and a last fire 30 s ago, the rule is skipped.
            if (isCooldownActive(rule)) {
                continue;
            }
            boolean triggered = switch (rule.operator()) {
                case ">" -> sample.value() > rule.threshold();
                case "<" -> sample.value() < rule.threshold();
                case ">=" -> sample.value() >= rule.threshold();
                case "<=" -> sample.value() <= rule.threshold();
                case "==" -> sample.value() == rule.threshold();
                // An operator string not listed above never triggers.
                default -> false;
            };
            if (triggered) {
                Alert alert = new Alert(UUID.randomUUID().toString(), rule.ruleId(), rule.metricId(),
                        rule.severity(), "Metric " + rule.metricId() + " " + rule.operator() + " " + rule.threshold()
                        + " (value: " + sample.value() + ")", AlertState.ACTIVE, sample.value(), rule.threshold(),
                        Instant.now(), null);
                alerts.add(alert);
                // Takes a second Instant.now(), so the cooldown starts slightly after the alert's
                // own timestamp.
                lastFired.put(rule.ruleId(), Instant.now());
                log.warn("Alert triggered: {} (severity: {})", alert.message(), rule.severity());
            }
        }
    }

    public void acknowledge(String alertId) {
        alerts.stream().filter(a -> a.alertId().equals(alertId)).findFirst().ifPresent(a -> {
            // The alert is swapped for a copy with the new state; removing and then appending
            // moves it to the end of the list, so list order is not creation order.
            alerts.remove(a);
            alerts.add(a.withState(AlertState.ACKNOWLEDGED));
        });
    }

    public void resolve(String alertId) {
        alerts.stream().filter(a -> a.alertId().equals(alertId)).findFirst().ifPresent(a -> {
            alerts.remove(a);
            alerts.add(a.withState(AlertState.RESOLVED));
        });
    }

    public List<Alert> getAlerts(AlertState state) {
        return alerts.stream().filter(a -> a.state() == state).toList();
    }

    public List<Alert> getAllAlerts() {
        return List.copyOf(alerts);
    }

    private boolean isCooldownActive(AlertRule rule) {
        Instant last = lastFired.get(rule.ruleId());
        if (last == null) {
            return false;
        }
        return (Instant.now().toEpochMilli() - last.toEpochMilli()) < rule.cooldownMs();
    }
}
