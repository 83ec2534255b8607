package com.mivetix.core.social.parties;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class PartyManagerTest {

    @Test
    void partiesFindTheirMembersUntilDisbanded() {
        PartyManager parties = new PartyManager();
        var party = parties.createParty("Raid", "u-lead", "Lead");
        party.addMember(new PartyMember("u-two", "Two", PartyRole.LEADER, false, 0L));
        assertSame(party, parties.findPartyByMember("u-two"));
        assertTrue(parties.isInParty("u-lead"));
        parties.disbandParty(party.id());
        assertFalse(parties.isInParty("u-lead"));
    }
}
