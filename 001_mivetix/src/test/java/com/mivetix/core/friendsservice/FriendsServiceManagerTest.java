/*
 * Checks the friends service taken from the running core. Requests go through sendRequest and
 * acceptRequest into friend lists, and those lists then drive recommendations, mutual-friend
 * lookups and favorites. Blocking ends a friendship and gates later requests. Both tests first
 * befriend the same pair, so each relies on getting a manager with no earlier friendships.
 */
package com.mivetix.core.friendsservice;

import com.mivetix.core.authservice.RunningCore;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class FriendsServiceManagerTest extends RunningCore {

    @Test
    void requestsAcceptedIntoTheFriendListAndRecommendations() {
        FriendsServiceManager friends = require(FriendsServiceManager.class);
        FriendRequestResult sent = friends.sendRequest("alex", "sam");
        assertTrue(sent.success());
        // A second request for the same pair while the first is still pending gets this message
        // and no new request.
        assertEquals("Pending request already exists", friends.sendRequest("alex", "sam").message());
        assertTrue(friends.acceptRequest(sent.requestId()));
        assertFalse(friends.acceptRequest(sent.requestId()), "a request is accepted once");
        assertEquals(List.of("sam"), friends.getFriends("alex"));
        // Once the two are friends, a request in the reverse direction is refused too, so the
        // check covers the pair in either order.
        assertEquals("Already friends", friends.sendRequest("sam", "alex").message());

        assertTrue(friends.acceptRequest(friends.sendRequest("sam", "kim").requestId()));
        // "kim" is a friend of alex's friend "sam" but not of alex, which makes "kim" the only
        // friend-of-friend recommended here.
        assertEquals(List.of("kim"), friends.getRecommendations("alex", 5));
        assertEquals(List.of("sam"), friends.getMutualFriends("alex", "kim"));
        assertTrue(friends.addFavorite("alex", "sam"));
        // Favorites are limited to current friends, so a recommended non-friend is refused.
        assertFalse(friends.addFavorite("alex", "kim"), "only friends can be favorites");
    }

    @Test
    void blockingEndsTheFriendshipAndStopsRequests() {
        FriendsServiceManager friends = require(FriendsServiceManager.class);
        assertTrue(friends.acceptRequest(friends.sendRequest("alex", "sam").requestId()));
        // This request is left pending on purpose, so the later block can be seen to reject it.
        String pending = friends.sendRequest("kim", "alex").requestId();

        assertTrue(friends.blockUser("alex", "sam"));
        assertTrue(friends.getFriends("alex").isEmpty());
        assertEquals("You are blocked by this user", friends.sendRequest("sam", "alex").message());
        assertTrue(friends.blockUser("alex", "kim"));
        // Blocking the sender of a pending request rejects that request, so accepting it
        // afterwards fails.
        assertFalse(friends.acceptRequest(pending), "the blocked user's request was rejected");
        assertTrue(friends.unblockUser("alex", "sam"));
        // Unblocking lifts the gate, so the once-blocked user can send a request again.
        assertTrue(friends.sendRequest("sam", "alex").success());
    }
}
