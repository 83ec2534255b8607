/*
 * A user registered for an event, with a confirmation flag and a seed.
 */
package com.mivetix.core.social.events;

import java.time.Instant;

public record EventParticipant(String userId, String displayName, Instant registeredAt, boolean confirmed, int seed) {
}
