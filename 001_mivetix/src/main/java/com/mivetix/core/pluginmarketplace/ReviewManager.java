/*
 * Stores player reviews of plugins in per-plugin lists and derives averages and lookups from them.
 * A list is created with a plugin's first review and is kept even after it is emptied. A player
 * may hold several reviews of one plugin: getPlayerReview returns the earliest, and removeReview
 * deletes them all.
 */
package com.mivetix.core.pluginmarketplace;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReviewManager {
    private static final Logger log = LoggerFactory.getLogger(ReviewManager.class);

    public record PluginReview(String id, String pluginId, String playerId, int rating,
                               String comment, long timestamp) {}

    private final Map<String, List<PluginReview>> reviewsByPlugin = new ConcurrentHashMap<>();

    public boolean addReview(String pluginId, String playerId, int rating, String comment) {
        // A rating outside 1 to 5 inclusive, or a null plugin or player ID, is refused with false
        // and nothing is stored.
        if (pluginId == null || playerId == null || rating < 1 || rating > 5) return false;
        // The first 8 characters of a random UUID; the result is not checked against existing
        // review IDs.
        String id = UUID.randomUUID().toString().substring(0, 8);
        var review = new PluginReview(id, pluginId, playerId, rating,
            comment == null ? "" : comment,
            Instant.now().toEpochMilli());
        // CopyOnWriteArrayList lets readers iterate without locking while reviews are added or
        // removed.
        reviewsByPlugin.computeIfAbsent(pluginId, k -> new CopyOnWriteArrayList<>()).add(review);
        log.info("Review added for plugin {} by {}", pluginId, playerId);
        return true;
    }

    public List<PluginReview> getReviews(String pluginId) {
        var reviews = reviewsByPlugin.get(pluginId);
        return reviews == null ? List.of() : List.copyOf(reviews);
    }

    public double getAverageRating(String pluginId) {
        var reviews = reviewsByPlugin.get(pluginId);
        if (reviews == null || reviews.isEmpty()) return 0;
        // The mean of the stored ratings, so ratings of 4 and 5 give 4.5; a plugin with no
        // reviews, or whose list was emptied, gives 0.
        return reviews.stream().mapToInt(PluginReview::rating).average().orElse(0);
    }

    public PluginReview getPlayerReview(String pluginId, String playerId) {
        var reviews = reviewsByPlugin.get(pluginId);
        if (reviews == null) return null;
        for (PluginReview r : reviews) {
            if (r.playerId().equals(playerId)) return r;
        }
        return null;
    }

    public boolean removeReview(String pluginId, String playerId) {
        var reviews = reviewsByPlugin.get(pluginId);
        if (reviews != null) {
            // Every review by that player for the plugin is removed, not only the first.
            boolean removed = reviews.removeIf(r -> r.playerId().equals(playerId));
            if (removed) {
                log.info("Review removed for plugin {} by {}", pluginId, playerId);
                return true;
            }
        }
        return false;
    }

    public int totalReviews() {
        return reviewsByPlugin.values().stream().mapToInt(List::size).sum();
    }
}
