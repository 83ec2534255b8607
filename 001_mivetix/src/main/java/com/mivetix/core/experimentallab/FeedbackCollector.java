/*
 * Stores user feedback per experiment in lists created on first use. Ratings are forced into 1..5
 * before they are stored. Reads return copies or computed values, and recent feedback is gathered
 * across every experiment.
 */
package com.mivetix.core.experimentallab;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class FeedbackCollector {

    private static final Logger log = LoggerFactory.getLogger(FeedbackCollector.class);
    private final Map<String, List<FeedbackRecord>> feedback = new ConcurrentHashMap<>();

    public FeedbackRecord recordFeedback(String experimentId, String userId, int rating, String comments) {
        var id = UUID.randomUUID().toString();
        // For example, 0 becomes 1, 9 becomes 5 and 3 stays 3.
        var clampedRating = Math.max(1, Math.min(5, rating));
        var record = new FeedbackRecord(id, experimentId, userId, clampedRating, comments, Instant.now());
        // Copy-on-write lists let readers iterate while other threads append.
        feedback.computeIfAbsent(experimentId, k -> new CopyOnWriteArrayList<>()).add(record);
        log.debug("Feedback recorded for {} by user {}: rating {}", experimentId, userId, clampedRating);
        return record;
    }

    public List<FeedbackRecord> getFeedback(String experimentId) {
        return List.copyOf(feedback.getOrDefault(experimentId, List.of()));
    }

    public double getAverageRating(String experimentId) {
        var records = feedback.get(experimentId);
        // No feedback gives 0.0, which lies below any real average because ratings are at least 1;
        // ratings 4 and 5 give 4.5.
        if (records == null || records.isEmpty()) return 0.0;
        return records.stream().mapToInt(FeedbackRecord::rating).average().orElse(0.0);
    }

    public List<FeedbackRecord> getExperimentFeedback(String experimentId) {
        return getFeedback(experimentId);
    }

    public List<FeedbackRecord> getRecentFeedback(int limit) {
        return feedback.values().stream()
            .flatMap(Collection::stream)
            .sorted((a, b) -> b.createdAt().compareTo(a.createdAt()))
            .limit(limit)
            .toList();
    }
}
