package com.mivetix.modules.profiles.model;

import java.time.Instant;

/**
 * Represents an achievement badge or cosmetic trophy on a hero profile.
 *
 * <p>This record is immutable.</p>
 *
 * @param id          unique badge identifier
 * @param name        display name shown to users
 * @param icon        icon asset identifier
 * @param description human-readable description of how it was earned
 * @param grantedDate when the badge was awarded to this hero
 * @param category    category grouping for UI display
 */
public record Badge(
    String id,
    String name,
    String icon,
    String description,
    Instant grantedDate,
    BadgeCategory category
) {

    /**
     * Badge category for UI grouping and filtering.
     */
    public enum BadgeCategory {
        /** Gameplay milestones */
        ACHIEVEMENT,
        /** Early supporter */
        EARLY_SUPPORTER,
        /** Content creator */
        CREATOR,
        /** Beta tester */
        BETA_TESTER,
        /** Staff member */
        STAFF,
        /** Community contributor */
        CONTRIBUTOR,
        /** Community moderator */
        MODERATOR,
        /** Legendary-tier badge */
        LEGENDARY
    }
}
