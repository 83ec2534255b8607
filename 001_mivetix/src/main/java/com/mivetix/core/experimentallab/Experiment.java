package com.mivetix.core.experimentallab;

import java.time.Instant;

/**
 * A lab experiment; status starts as "created".
 */
public record Experiment(String id, String name, String owner, String description, String status,
                         int rolloutPercentage, Instant createdAt) {}
