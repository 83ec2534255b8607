/*
 * Stores player reviews per item, at most one per player per item, with ratings from 1 to 5, and
 * keeps a running count of reviews across all items. Each item's list is copy-on-write, so readers
 * stream over it without locking, while addReview holds the list's lock for the check and the add
 * together. The total is changed and read under this object's lock, apart from the lists.
 */
package com.mivetix.core.marketplace;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReviewManager {
    private static final Logger log = LoggerFactory.getLogger(ReviewManager.class);
    private final ConcurrentMap<String, List<Review>> itemReviews = new ConcurrentHashMap<>();
    /**
     * A plain int, updated and read only while holding this object's lock.
     */
    private int totalReviews = 0;

    public record Review(String id, String itemId, String playerId, int rating, String comment, long timestamp) {}

    public boolean addReview(String itemId, String playerId, int rating, String comment) {
        // A rating out of range, such as 0 or 6, or a null id returns false before any list is
        // created for the item.
        if (itemId == null || playerId == null || rating < 1 || rating > 5) return false;
        List<Review> reviews = itemReviews.computeIfAbsent(itemId, k -> new CopyOnWriteArrayList<>());
        synchronized (reviews) {
            Optional<Review> existing = reviews.stream()
                    .filter(r -> playerId.equals(r.playerId()))
                    .findFirst();
            if (existing.isPresent()) return false; // Only one review per player per item

            // A null comment is stored as the empty string; the id is random and the timestamp is
            // the current time in milliseconds.
            Review review = new Review(
                    UUID.randomUUID().toString(), itemId, playerId, rating,
                    comment != null ? comment : "", System.currentTimeMillis()
            );
            reviews.add(review);
        }
        synchronized (this) { totalReviews++; }
        log.info("Review added for item {} by player {} with rating {}", itemId, playerId, rating);
        return true;
    }

    public List<Review> getReviews(String itemId) {
        if (itemId == null) return List.of();
        List<Review> reviews = itemReviews.get(itemId);
        if (reviews == null) return List.of();
        return List.copyOf(reviews);
    }

    public double getAverageRating(String itemId) {
        if (itemId == null) return 0.0;
        List<Review> reviews = itemReviews.get(itemId);
        if (reviews == null || reviews.isEmpty()) return 0.0;
        // For ratings 4, 5 and 3 this gives 4.0; an item with no reviews, or whose reviews were
        // all removed, gives 0.0.
        return reviews.stream().mapToInt(Review::rating).average().orElse(0.0);
    }

    public Review getPlayerReview(String itemId, String playerId) {
        if (itemId == null || playerId == null) return null;
        List<Review> reviews = itemReviews.get(itemId);
        if (reviews == null) return null;
        return reviews.stream().filter(r -> playerId.equals(r.playerId())).findFirst().orElse(null);
    }

    public boolean removeReview(String itemId, String playerId) {
        if (itemId == null || playerId == null) return false;
        List<Review> reviews = itemReviews.get(itemId);
        if (reviews == null) return false;
        // Removes every review by the player on the item, which addReview keeps to at most one, so
        // the total drops by one.
        boolean removed = reviews.removeIf(r -> playerId.equals(r.playerId()));
        if (removed) { synchronized (this) { totalReviews--; } log.info("Review removed for item {} by player {}", itemId, playerId); }
        return removed;
    }

    public synchronized int totalReviews() { return totalReviews; }
}
