package com.mivetix.core.website;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Status of each service component, by name, and the incidents reported, oldest first in the list.
 */
public class StatusPage {
    private final Map<String, String> components = new ConcurrentHashMap<>();
    private final List<String> incidents = new CopyOnWriteArrayList<>();

    /**
     * "operational" while every component is, else "degraded".
     */
    public String getOverallStatus() {
        return components.values().stream().allMatch("operational"::equals) ? "operational" : "degraded";
    }

    public Map<String, String> getAllComponents() {
        return Map.copyOf(components);
    }

    /**
     * At most limit incidents, newest first.
     */
    public List<String> getIncidentHistory(int limit) {
        return incidents.reversed().stream().limit(limit).toList();
    }
}
