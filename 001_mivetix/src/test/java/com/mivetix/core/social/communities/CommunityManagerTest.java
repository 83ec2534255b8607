/*
 * Checks community membership rules: a user joins once, the owner already counts as a member,
 * unknown ids refuse joins, and a ban keeps the user listed until they leave. A private community
 * queues joiners as applicants, and a disbanded one takes no one.
 */
package com.mivetix.core.social.communities;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class CommunityManagerTest {

    @Test
    void membersJoinOnceAndBannedMembersStayOutUntilTheyLeave() {
        CommunityManager communities = new CommunityManager(new CommunityStore());
        var open = communities.createCommunity("Open", "", CommunityVisibility.PUBLIC, "u-o", "O");
        assertTrue(communities.joinCommunity(open.id(), "u-a", "A"));
        assertFalse(communities.joinCommunity(open.id(), "u-a", "A"));
        assertFalse(communities.joinCommunity(open.id(), "u-o", "O"), "the owner is a member");
        assertFalse(communities.joinCommunity("nope", "u-a", "A"));

        // Banning does not remove the member, so a rejoin fails until leaveCommunity drops the
        // entry.
        communities.banMember(open.id(), "u-a");
        assertFalse(communities.joinCommunity(open.id(), "u-a", "A"), "a banned member is still listed");
        communities.leaveCommunity(open.id(), "u-a");
        assertTrue(communities.joinCommunity(open.id(), "u-a", "A"));

        var closed = communities.createCommunity("Closed", "", CommunityVisibility.PRIVATE, "u-o", "O");
        assertTrue(communities.joinCommunity(closed.id(), "u-b", "B"), "queued as an applicant");
        // Null arguments leave those fields unchanged, and the new name shows on the object the
        // caller already holds.
        communities.updateCommunity(closed.id(), "Renamed", null, null);
        assertEquals("Renamed", closed.name());
        communities.disbandCommunity(closed.id());
        assertFalse(communities.joinCommunity(closed.id(), "u-c", "C"));
    }
}
