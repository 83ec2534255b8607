/*
 * Checks the friend request flow against a shared store: a request creates one outgoing pending
 * record per user, acceptance turns it into a friendship, and removal or decline deletes it.
 * Blocking keeps the record as BLOCKED, which also stops new requests to that user.
 */
package com.mivetix.core.social.friends;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class FriendRequestManagerTest {

    @Test
    void requestsAreSentAcceptedDeclinedAndRemovedInTheSharedStore() {
        FriendStore friendStore = new FriendStore();
        FriendRequestManager requests = new FriendRequestManager(friendStore);

        var alex = requests.sendRequest("u-alex", "Alex");
        assertEquals(RelationshipStatus.PENDING_OUTGOING, friendStore.findByUser("u-alex").orElseThrow().status());
        // A second request to the same user returns null and adds nothing.
        assertNull(requests.sendRequest("u-alex", "Alex"), "one relationship per user");
        assertEquals(List.of(alex), friendStore.all());

        requests.acceptRequest(alex.id());
        assertEquals(RelationshipStatus.FRIEND, friendStore.get(alex.id()).orElseThrow().status());
        requests.removeFriend(alex.id());
        assertTrue(friendStore.findByUser("u-alex").isEmpty());

        var sam = requests.sendRequest("u-sam", "Sam");
        requests.declineRequest(sam.id());
        assertTrue(friendStore.get(sam.id()).isEmpty());

        requests.sendRequest("u-kim", "Kim");
        // blockUser works from the user id, and afterwards the store holds only this user's
        // record.
        requests.blockUser("u-kim");
        assertEquals(RelationshipStatus.BLOCKED, friendStore.findByUser("u-kim").orElseThrow().status());
        assertNull(requests.sendRequest("u-kim", "Kim"), "a blocked user cannot be asked again");
        assertEquals(List.of("u-kim"), friendStore.all().stream().map(FriendRecord::userId).toList());
    }
}
