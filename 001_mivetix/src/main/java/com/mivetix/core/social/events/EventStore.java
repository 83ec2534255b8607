/*
 * Holds event records and participant lists in two maps keyed by event id. A participant list is
 * created on its first add, even for an id never passed to add. Capacity, duplicates and
 * registration state are not checked here. An unknown id reads as an empty list or zero.
 */
package com.mivetix.core.social.events;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps events by id and each event's participants in registration order, in memory.
 */
public class EventStore {

    private final Map<String, EventRecord> events = new ConcurrentHashMap<>();
    private final Map<String, List<EventParticipant>> participants = new ConcurrentHashMap<>();

    public void add(EventRecord record) {
        events.put(record.id(), record);
    }

    public Optional<EventRecord> get(String eventId) {
        return Optional.ofNullable(events.get(eventId));
    }

    public void addParticipant(String eventId, EventParticipant participant) {
        // computeIfAbsent creates each list once, so concurrent first registrations share it.
        participants.computeIfAbsent(eventId, k -> new CopyOnWriteArrayList<>()).add(participant);
    }

    public void removeParticipant(String eventId, String userId) {
        var list = participants.get(eventId);
        // Drops every entry for the user, duplicates included.
        if (list != null) list.removeIf(p -> p.userId().equals(userId));
    }

    public List<EventParticipant> getParticipants(String eventId) {
        // A snapshot; later registrations do not appear in it.
        return List.copyOf(participants.getOrDefault(eventId, List.of()));
    }

    public int participantCount(String eventId) {
        return participants.getOrDefault(eventId, List.of()).size();
    }
}
