/*
 * An experiment's flag: enabled or not and its rollout percentage.
 */
package com.mivetix.core.experimentallab;

public record FeatureFlagState(String experimentId, String flagKey, boolean enabled, int rolloutPercentage) {}
