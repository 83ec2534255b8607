package com.mivetix.mod.compat;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The state each feature reported; every feature not OK is a compatibility issue.
 */
public final class ModCompatibility {
    public enum FeatureState { OK, DEGRADED, ERROR }

    public record Issue(String feature, FeatureState severity, String details) {}

    private static final Map<String, Issue> states = new ConcurrentHashMap<>();

    private ModCompatibility() {}

    /** Starts a fresh record for this run. */
    public static void initialize() { states.clear(); }

    /** The latest report for a feature replaces its earlier one. */
    public static void reportFeatureState(String feature, FeatureState state, String details) {
        states.put(feature, new Issue(feature, state, details));
    }

    public static List<Issue> getIssues() {
        return states.values().stream().filter(i -> i.severity() != FeatureState.OK).toList();
    }

    public static boolean hasIssues() { return !getIssues().isEmpty(); }
    public static int issueCount() { return getIssues().size(); }
}
