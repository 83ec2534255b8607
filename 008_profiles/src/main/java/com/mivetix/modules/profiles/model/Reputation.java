package com.mivetix.modules.profiles.model;

import java.util.List;

/**
 * Community reputation metadata for a hero profile.
 *
 * @param totalScore   aggregate reputation score
 * @param level        reputation level
 * @param achievements list of earned reputation achievements
 * @param titles       list of cosmetic titles
 * @param communityRank community rank name
 */
public record Reputation(
    int totalScore,
    int level,
    List<String> achievements,
    List<String> titles,
    String communityRank
) {

    /**
     * Returns an empty reputation with default values.
     */
    public static Reputation empty() {
        // Level starts at 1, not 0. The lists from List.of are immutable.
        return new Reputation(0, 1, List.of(), List.of(), "Newcomer");
    }
}
