/*
 * Stores reviews both by generated id and in per-asset lists, keeping the two maps in step on
 * submit and remove. Ratings outside 1 to 5 are rejected, and an atomic counter tracks the number
 * of live reviews. Averages are computed on demand from the per-asset list.
 */
package com.mivetix.core.marketplaceservice;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class ReviewModerator {
    private static final Logger log = LoggerFactory.getLogger(ReviewModerator.class);
    private final ConcurrentMap<String, List<ReviewRecord>> assetReviews = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, ReviewRecord> reviewsById = new ConcurrentHashMap<>();
    private final AtomicInteger counter = new AtomicInteger();

    public ReviewRecord submitReview(String userId, String assetId, int rating, String comment) {
        if (userId == null || assetId == null) return null;
        // Inclusive range: 1 and 5 are accepted, 0 and 6 return null. A user may submit several
        // reviews for the same asset; each gets its own id.
        if (rating < 1 || rating > 5) return null;
        String id = UUID.randomUUID().toString();
        ReviewRecord record = new ReviewRecord(id, userId, assetId, rating, comment, System.currentTimeMillis());
        // The id map is written first so removeReview can find the record; the per-asset list is
        // created on the first review of that asset.
        reviewsById.put(id, record);
        assetReviews.computeIfAbsent(assetId, k -> new CopyOnWriteArrayList<>()).add(record);
        counter.incrementAndGet();
        log.info("Review submitted: {} for asset {} by {}", id, assetId, userId);
        return record;
    }

    public List<ReviewRecord> getReviews(String assetId) {
        if (assetId == null) return List.of();
        return assetReviews.getOrDefault(assetId, List.of());
    }

    public double getAverageRating(String assetId) {
        if (assetId == null) return 0;
        List<ReviewRecord> reviews = assetReviews.get(assetId);
        if (reviews == null || reviews.isEmpty()) return 0;
        // Mean of the ratings, e.g. 4 and 5 give 4.5; an unknown asset or one with no reviews
        // gives 0.
        return reviews.stream().mapToInt(ReviewRecord::rating).average().orElse(0);
    }

    public boolean removeReview(String reviewId) {
        if (reviewId == null) return false;
        // Removal looks the record up by id to find its asset, then drops it from that asset's
        // list; the counter falls only when the id existed, so removing the same id twice returns
        // false the second time.
        ReviewRecord removed = reviewsById.remove(reviewId);
        if (removed != null) {
            List<ReviewRecord> reviews = assetReviews.get(removed.assetId());
            if (reviews != null) {
                reviews.remove(removed);
            }
            counter.decrementAndGet();
            log.info("Review removed: {}", reviewId);
            return true;
        }
        return false;
    }

    public int reviewCount() {
        return counter.get();
    }
}
