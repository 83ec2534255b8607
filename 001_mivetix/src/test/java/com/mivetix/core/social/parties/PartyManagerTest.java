/*
 * Checks party membership lookups: members are found through their party until they leave or it is
 * disbanded, and a party is removed when its last member leaves.
 */
package com.mivetix.core.social.parties;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class PartyManagerTest {

    @Test
    void partiesFindTheirMembersUntilDisbanded() {
        PartyManager parties = new PartyManager();
        var party = parties.createParty("Raid", "u-lead", "Lead");
        // The manager's lookup sees a member added straight to the party object.
        party.addMember(new PartyMember("u-two", "Two", PartyRole.LEADER, false, 0L));
        assertSame(party, parties.findPartyByMember("u-two"));
        parties.leaveParty(party.id(), "u-two");
        // Leaving removes only that member; the leader stays in the party.
        assertFalse(parties.isInParty("u-two"));
        assertEquals(List.of("u-lead"), party.members().stream().map(PartyMember::userId).toList());
        assertTrue(parties.isInParty("u-lead"));
        parties.disbandParty(party.id());
        assertFalse(parties.isInParty("u-lead"));

        var duo = parties.createParty("Duo", "u-a", "A");
        parties.leaveParty(duo.id(), "u-a");
        assertNull(parties.getParty(duo.id()), "the last one out disbands the party");
    }
}
