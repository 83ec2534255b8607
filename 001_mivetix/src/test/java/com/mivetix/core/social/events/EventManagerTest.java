/*
 * Checks event registration: a new event is a draft that refuses sign-ups until registration
 * opens, the capacity of two caps participants, and a started event or a CLOSED policy blocks
 * registration even while it is open.
 */
package com.mivetix.core.social.events;

import org.junit.jupiter.api.Test;

import java.time.Instant;

import static org.junit.jupiter.api.Assertions.*;

class EventManagerTest {

    @Test
    void participantsRegisterOnlyWhileRegistrationIsOpenAndUpToTheLimit() {
        EventStore store = new EventStore();
        EventManager events = new EventManager(store);
        var cup = events.createEvent("Cup", "", "u-org", RegistrationPolicy.OPEN, BracketType.SINGLE_ELIMINATION,
                2, Instant.now(), Instant.now().plusSeconds(3600));
        assertFalse(events.registerParticipant(cup.id(), "u-a", "A"), "a draft takes no one");
        events.openRegistration(cup.id());
        assertTrue(events.registerParticipant(cup.id(), "u-a", "A"));
        assertTrue(events.registerParticipant(cup.id(), "u-b", "B"));
        assertFalse(events.registerParticipant(cup.id(), "u-c", "C"), "full");
        // Confirmation updates the stored participant record, which the store query below checks
        // directly.
        events.confirmParticipant(cup.id(), "u-a");
        assertTrue(store.getParticipants(cup.id()).stream().anyMatch(p -> p.userId().equals("u-a") && p.confirmed()));
        // Unregistering frees a slot and leaves one participant, yet after the start below a new
        // user is still refused.
        events.unregisterParticipant(cup.id(), "u-b");
        assertEquals(1, store.participantCount(cup.id()));
        events.startEvent(cup.id());
        assertFalse(events.registerParticipant(cup.id(), "u-c", "C"), "started");

        var invite = events.createEvent("Invite", "", "u-org", RegistrationPolicy.CLOSED, BracketType.SINGLE_ELIMINATION,
                8, Instant.now(), Instant.now());
        events.openRegistration(invite.id());
        assertFalse(events.registerParticipant(invite.id(), "u-a", "A"), "closed policy");
    }
}
