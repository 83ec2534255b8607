package com.mivetix.modules.profiles.model;

/**
 * Aggregated gameplay statistics for a hero profile.
 *
 * <p>This record is immutable and thread-safe.</p>
 *
 * @param worldsCreated    number of worlds this hero has created
 * @param structuresBuilt  number of structures built by this hero
 * @param hoursPlayed      total hours played across all worlds
 * @param blocksMined      total blocks mined
 * @param blocksPlaced     total blocks placed
 * @param mobsKilled       total mobs killed
 * @param deaths           total deaths
 * @param distanceWalked   total distance walked
 * @param distanceFlown    total distance flown
 * @param commandsUsed     total commands executed
 * @param screenshotsTaken total screenshots captured
 */
public record ProfileStatistics(
    long worldsCreated,
    long structuresBuilt,
    long hoursPlayed,
    long blocksMined,
    long blocksPlaced,
    long mobsKilled,
    long deaths,
    long distanceWalked,
    long distanceFlown,
    long commandsUsed,
    long screenshotsTaken
) {

    /**
     * Returns an empty statistics instance with all zeros.
     */
    public static ProfileStatistics empty() {
        // Eleven zeros, one per component in declaration order; adding a statistic means adding an
        // argument here too.
        return new ProfileStatistics(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    }
}
