/*
 * An immutable event description whose status moves through EventStatus by copies made with
 * withStatus.
 */
package com.mivetix.core.social.events;

import java.time.Instant;

public record EventRecord(String id, String name, String description, String organizerId, EventStatus status,
                          RegistrationPolicy registrationPolicy, BracketType bracketType, int maxParticipants,
                          Instant startTime, Instant endTime, Instant createdAt) {

    public EventRecord withStatus(EventStatus status) {
        // Every other field carries over unchanged, and no timestamp is refreshed, unlike
        // FriendRecord.withStatus.
        return new EventRecord(id, name, description, organizerId, status, registrationPolicy, bracketType,
                maxParticipants, startTime, endTime, createdAt);
    }

    /**
     * Registration is open only in the REGISTRATION status and under the OPEN policy.
     */
    public boolean isRegistrationOpen() {
        // An OPEN event still PUBLISHED gives false, as does a REGISTRATION event with a CLOSED
        // policy.
        return status == EventStatus.REGISTRATION && registrationPolicy == RegistrationPolicy.OPEN;
    }
}
