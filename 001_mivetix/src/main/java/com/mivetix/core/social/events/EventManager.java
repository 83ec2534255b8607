/*
 * Creates events, moves them through their statuses, and keeps each event's participant list in an
 * EventStore. Records are treated as immutable: every status change builds a copy with withStatus
 * and passes it to store.add, and confirming a participant removes and re-adds its entry. The
 * status methods look the event up by id and do nothing when it is absent, and none of them reads
 * the current status. Registration needs the record's isRegistrationOpen to hold and a free place.
 */
package com.mivetix.core.social.events;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Instant;
import java.util.UUID;

public class EventManager {

    private static final Logger log = LoggerFactory.getLogger(EventManager.class);

    private final EventStore store;

    public EventManager(EventStore store) {
        this.store = store;
    }

    public EventRecord createEvent(String name, String description, String organizerId, RegistrationPolicy regPolicy, BracketType bracketType, int maxParticipants, Instant startTime, Instant endTime) {
        // Ids are random UUID strings; every new event starts as DRAFT with its creation time set
        // to now.
        var id = UUID.randomUUID().toString();
        var record = new EventRecord(id, name, description, organizerId, EventStatus.DRAFT, regPolicy, bracketType, maxParticipants, startTime, endTime, Instant.now());
        store.add(record);
        log.info("Event created: {} by {}", name, organizerId);
        return record;
    }

    public void publishEvent(String eventId) {
        store.get(eventId).ifPresent(r -> {
            store.add(r.withStatus(EventStatus.PUBLISHED));
            log.info("Event published: {}", r.name());
        });
    }

    public void openRegistration(String eventId) {
        store.get(eventId).ifPresent(r -> {
            store.add(r.withStatus(EventStatus.REGISTRATION));
            log.info("Registration opened: {}", r.name());
        });
    }

    public void startEvent(String eventId) {
        store.get(eventId).ifPresent(r -> {
            store.add(r.withStatus(EventStatus.ACTIVE));
            log.info("Event started: {}", r.name());
        });
    }

    public void completeEvent(String eventId) {
        store.get(eventId).ifPresent(r -> {
            store.add(r.withStatus(EventStatus.COMPLETED));
            log.info("Event completed: {}", r.name());
        });
    }

    public void archiveEvent(String eventId) {
        store.get(eventId).ifPresent(r -> {
            store.add(r.withStatus(EventStatus.ARCHIVED));
            log.info("Event archived: {}", r.name());
        });
    }

    public boolean registerParticipant(String eventId, String userId, String displayName) {
        var record = store.get(eventId).orElse(null);
        if (record != null && record.isRegistrationOpen()) {
            // Capacity check before adding: with maxParticipants 16 and 16 entries already stored,
            // the count gives 16 >= 16 and the call returns false.
            if (store.participantCount(eventId) >= record.maxParticipants()) return false;
            store.addParticipant(eventId, new EventParticipant(userId, displayName, Instant.now(), false, 0));
            log.info("Participant registered: {} in {}", displayName, record.name());
            return true;
        }
        return false;
    }

    public void unregisterParticipant(String eventId, String userId) {
        // The removal is logged even when the store had no such participant.
        store.removeParticipant(eventId, userId);
        log.info("Participant unregistered: {} from {}", userId, eventId);
    }

    /**
     * Only the first entry with the user id is replaced; display name, registration time and seed
     * are carried over and the confirmed flag becomes true. Nothing happens when the user is not
     * registered.
     */
    public void confirmParticipant(String eventId, String userId) {
        store.getParticipants(eventId).stream()
                .filter(p -> p.userId().equals(userId))
                .findFirst()
                .ifPresent(p -> {
                    store.removeParticipant(eventId, userId);
                    store.addParticipant(eventId, new EventParticipant(p.userId(), p.displayName(), p.registeredAt(), true, p.seed()));
                });
    }
}
