/*
 * One play session of a survival project: its span and what it achieved.
 */
package com.mivetix.core.survival;

import java.time.Instant;

public record SessionRecord(String sessionId, Instant start, Instant end, long elapsedMinutes,
                            int resourcesCollected, int objectivesCompleted) {
}
