package com.mivetix.core.experimentallab;

import java.time.Instant;

/**
 * A user's rating (1 to 5) and comments on an experiment.
 */
public record FeedbackRecord(String id, String experimentId, String userId, int rating, String comments,
                             Instant createdAt) {}
