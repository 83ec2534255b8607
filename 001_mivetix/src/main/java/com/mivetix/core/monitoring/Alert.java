package com.mivetix.core.monitoring;

import java.time.Instant;

public record Alert(String alertId, String ruleId, String metricId, String severity, String message,
                    AlertState state, double value, double threshold, Instant firedAt, Instant resolvedAt) {

    /**
     * A copy in the new state. Moving to RESOLVED stamps the resolve time.
     */
    public Alert withState(AlertState newState) {
        return new Alert(alertId, ruleId, metricId, severity, message, newState, value, threshold, firedAt,
                newState == AlertState.RESOLVED ? Instant.now() : resolvedAt);
    }
}
