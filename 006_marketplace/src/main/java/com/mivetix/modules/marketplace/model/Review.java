package com.mivetix.modules.marketplace.model;

import java.time.Instant;
import java.util.Objects;

/**
 * A user review of a package.
 *
 * @param id              unique review identifier
 * @param packageId       the package being reviewed
 * @param userId          the reviewer's user ID
 * @param username        the reviewer's display name
 * @param rating          star rating (1–5)
 * @param title           review title / summary
 * @param body            full review text
 * @param created         timestamp when the review was created
 * @param edited          timestamp of last edit (defaults to {@code created} if null)
 * @param helpfulCount    number of users who marked this review as helpful
 * @param reported        whether this review has been flagged for moderation
 */
public record Review(
        String id,
        String packageId,
        String userId,
        String username,
        int rating,
        String title,
        String body,
        Instant created,
        Instant edited,
        int helpfulCount,
        boolean reported
) {
    /**
     * Validates the review data.
     */
    public Review {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(packageId, "packageId");
        Objects.requireNonNull(userId, "userId");
        Objects.requireNonNull(username, "username");
        if (rating < 1 || rating > 5) {
            throw new IllegalArgumentException("Rating must be between 1 and 5, got: " + rating);
        }
        Objects.requireNonNull(title, "title");
        Objects.requireNonNull(body, "body");
        Objects.requireNonNull(created, "created");
        edited = edited != null ? edited : created;
        helpfulCount = Math.max(0, helpfulCount);
    }

    /**
     * Returns whether this review is positive (rating >= 4).
     */
    public boolean isPositive() {
        return rating >= 4;
    }
}
