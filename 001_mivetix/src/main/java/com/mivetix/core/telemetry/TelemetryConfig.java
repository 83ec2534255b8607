package com.mivetix.core.telemetry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Whether the user consented to telemetry, and which categories are on. Without consent no
 * category is allowed; with it, a category is allowed until it is switched off.
 */
public class TelemetryConfig {

    private volatile boolean consent;
    private final Map<MetricCategory, Boolean> categories = new ConcurrentHashMap<>();

    public void setConsent(boolean consent) {
        this.consent = consent;
    }

    public boolean hasConsent() {
        return consent;
    }

    public void setCategoryEnabled(MetricCategory category, boolean enabled) {
        categories.put(category, enabled);
    }

    public boolean isCategoryAllowed(MetricCategory category) {
        return consent && categories.getOrDefault(category, true);
    }
}
