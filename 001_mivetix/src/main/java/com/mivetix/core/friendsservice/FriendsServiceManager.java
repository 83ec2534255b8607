/*
 * Coordinates friend operations by checking input, then delegating to the graph, request, block,
 * favorite and privacy components passed in at construction, and counting successful sends,
 * acceptances and blocks in the diagnostics object. Requests move from send to accept, reject or
 * cancel by request ID. Only acceptance writes a friendship into the graph, and it reads the
 * request first to get its two user IDs. Removing a friend also clears favorites both ways.
 * Blocking clears the friendship and requests between the pair. Recommendations are built from
 * friends of friends.
 */
package com.mivetix.core.friendsservice;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * FriendsServiceManager – central orchestrator for the friends module.
 * <p>
 * Delegates to FriendGraph, RequestManager, BlockManager, FavoriteManager,
 * PrivacyManager, and FriendDiagnostics.
 */
public class FriendsServiceManager {

  private static final Logger log = LoggerFactory.getLogger(FriendsServiceManager.class);

  /**
   * All six collaborators come from the caller and are never reassigned; this class keeps no state
   * of its own, so its thread safety depends on those components.
   */
  private final FriendGraph friendGraph;
  private final RequestManager requestManager;
  private final BlockManager blockManager;
  private final FavoriteManager favoriteManager;
  private final PrivacyManager privacyManager;
  private final FriendDiagnostics diagnostics;

  public FriendsServiceManager(FriendGraph friendGraph,
                                RequestManager requestManager,
                                BlockManager blockManager,
                                FavoriteManager favoriteManager,
                                PrivacyManager privacyManager,
                                FriendDiagnostics diagnostics) {
    this.friendGraph = friendGraph;
    this.requestManager = requestManager;
    this.blockManager = blockManager;
    this.favoriteManager = favoriteManager;
    this.privacyManager = privacyManager;
    this.diagnostics = diagnostics;
  }

  /**
   * Sends a friend request after privacy and block checks.
   */
  public FriendRequestResult sendRequest(String fromUserId, String toUserId) {
    if (fromUserId == null || toUserId == null) {
      return new FriendRequestResult(false, null, "Invalid user IDs");
    }
    if (fromUserId.equals(toUserId)) {
      return new FriendRequestResult(false, null, "Cannot send request to yourself");
    }
    // Checks run in a fixed order and return the first failing reason. The block lookup passes the
    // recipient first and the sender second, which matches the message that the sender is blocked
    // by the recipient.
    if (blockManager.isBlocked(toUserId, fromUserId)) {
      return new FriendRequestResult(false, null, "You are blocked by this user");
    }
    if (!privacyManager.canSendRequest(fromUserId, toUserId)) {
      return new FriendRequestResult(false, null, "User does not accept friend requests");
    }
    if (friendGraph.areFriends(fromUserId, toUserId)) {
      return new FriendRequestResult(false, null, "Already friends");
    }
    // Only a pending request in the same direction is detected, so a pending request from toUserId
    // to fromUserId does not stop this one and both can coexist.
    if (requestManager.hasPendingRequest(fromUserId, toUserId)) {
      return new FriendRequestResult(false, null, "Pending request already exists");
    }

    FriendRequest request = requestManager.sendRequest(fromUserId, toUserId);
    if (request == null) {
      return new FriendRequestResult(false, null, "Failed to send request");
    }

    // The counter is bumped only after the request is stored, so failed attempts are not counted.
    diagnostics.recordRequest();
    log.info("Friend request sent via manager: {} -> {} ({})", fromUserId, toUserId, request.id());
    return new FriendRequestResult(true, request.id(), "Request sent");
  }

  /**
   * Accepts a friend request and adds them to the friend graph.
   */
  public boolean acceptRequest(String requestId) {
    if (requestId == null) return false;

    // Find the request
    FriendRequest request = findRequestById(requestId);
    // The request is fetched before accepting because its two user IDs are needed for the graph;
    // an unknown ID returns false without touching the request store.
    if (request == null) return false;

    boolean accepted = requestManager.acceptRequest(requestId);

    // RequestManager.acceptRequest returns false for a request that is no longer pending or was
    // changed concurrently, so a request accepted twice adds no second graph edge and is not
    // counted again.
    if (accepted) {
      // Add mutual friendship
      friendGraph.addFriend(request.fromUserId(), request.toUserId());
      diagnostics.recordAcceptance();
      log.info("Friend request accepted via manager: {}", requestId);
    }

    return accepted;
  }

  /**
   * Rejects a friend request.
   */
  public boolean rejectRequest(String requestId) {
    if (requestId == null) return false;
    // Rejection only changes the stored status to rejected and keeps the record, whereas
    // cancellation deletes it.
    return requestManager.rejectRequest(requestId);
  }

  /**
   * Cancels a friend request you sent.
   */
  public boolean cancelRequest(String requestId) {
    if (requestId == null) return false;
    return requestManager.cancelRequest(requestId);
  }

  /**
   * Removes a friendship between two users.
   */
  public boolean removeFriend(String userId, String friendId) {
    if (userId == null || friendId == null) return false;

    boolean removed = friendGraph.removeFriend(userId, friendId);

    // Favorites are cleared in both directions only when the graph reports a removed friendship;
    // if there was no edge, favorites are left as they are.
    if (removed) {
      favoriteManager.removeFavorite(userId, friendId);
      favoriteManager.removeFavorite(friendId, userId);
      log.info("Friend removed via manager: {} <-> {}", userId, friendId);
    }

    return removed;
  }

  /**
   * Blocks a user, removing any existing friendship and pending requests.
   */
  public boolean blockUser(String userId, String blockedUserId) {
    if (userId == null || blockedUserId == null) return false;

    boolean blocked = blockManager.blockUser(userId, blockedUserId);

    if (blocked) {
      // Remove friendship
      friendGraph.removeFriend(userId, blockedUserId);
      // Both argument orders are removed, and their results are ignored because the block itself
      // has already succeeded.
      friendGraph.removeFriend(blockedUserId, userId);

      // Cancel sent requests
      requestManager.getSentRequests(userId).stream()
          .filter(r -> r.toUserId().equals(blockedUserId))
          .forEach(r -> requestManager.cancelRequest(r.id()));

      // Reject incoming requests
      requestManager.getPendingRequests(userId).stream()
          .filter(r -> r.fromUserId().equals(blockedUserId))
          .forEach(r -> requestManager.rejectRequest(r.id()));

      // By this point every request from the user to the blocked user, whatever its status, has
      // been deleted by cancelRequest. Only pending requests from the blocked user to the user
      // have been marked rejected.
      diagnostics.recordBlock();
      log.info("User blocked via manager: {} blocked {}", userId, blockedUserId);
    }

    return blocked;
  }

  /**
   * Unblocks a user.
   */
  public boolean unblockUser(String userId, String blockedUserId) {
    if (userId == null || blockedUserId == null) return false;
    // Unblocking restores nothing, so the friendship and requests cleared by blockUser stay gone.
    return blockManager.unblockUser(userId, blockedUserId);
  }

  /**
   * Gets a user's friends list.
   */
  public List<String> getFriends(String userId) {
    // A null ID yields an immutable empty list without reaching the graph.
    if (userId == null) return List.of();
    return friendGraph.getFriends(userId);
  }

  /**
   * Gets mutual friends between two users.
   */
  public List<String> getMutualFriends(String userId, String otherUserId) {
    if (userId == null || otherUserId == null) return List.of();
    return friendGraph.getMutualFriends(userId, otherUserId);
  }

  /**
   * Generates friend recommendations based on mutual connections.
   */
  public List<String> getRecommendations(String userId, int limit) {
    // A non-positive limit returns empty early, which also keeps the subList call below from
    // getting a negative end index.
    if (userId == null || limit <= 0) return List.of();

    // A candidate must not be in this set of the user plus current friends; the user is added in
    // case a friend's list contains them.
    Set<String> existing = new HashSet<>(friendGraph.getFriends(userId));
    existing.add(userId);

    // Simple friend-of-friend recommendations
    List<String> recommendations = new ArrayList<>();
    for (String friend : friendGraph.getFriends(userId)) {
      for (String friendOfFriend : friendGraph.getFriends(friend)) {
        // Duplicates are skipped with a linear contains on the result list, so a person reached
        // through several friends appears once, at a cost that grows with the result size.
        if (!existing.contains(friendOfFriend)
            && !blockManager.isBlocked(userId, friendOfFriend)
            && !recommendations.contains(friendOfFriend)) {
          recommendations.add(friendOfFriend);
        }
      }
    }

    // Shuffle for variety and limit
    Collections.shuffle(recommendations);
    // For example, 5 candidates with limit 3 give 3 random ones, and 2 candidates with limit 10
    // give both. The order differs between calls because of the shuffle.
    return recommendations.subList(0, Math.min(limit, recommendations.size()));
  }

  /**
   * Adds a friend to favorites.
   */
  public boolean addFavorite(String userId, String friendId) {
    if (userId == null || friendId == null) return false;
    // Favorites are limited to current friends, so a non-friend returns false without reaching
    // FavoriteManager.
    if (!friendGraph.areFriends(userId, friendId)) return false;
    return favoriteManager.addFavorite(userId, friendId);
  }

  /**
   * Removes a friend from favorites.
   */
  public boolean removeFavorite(String userId, String friendId) {
    if (userId == null || friendId == null) return false;
    // No friendship check is made here, so a favorite that outlived a friendship can still be
    // removed.
    return favoriteManager.removeFavorite(userId, friendId);
  }

  // ---- Internals ----

  private FriendRequest findRequestById(String requestId) {
    // Returns null for an unknown ID, which acceptRequest treats as failure.
    return requestManager.getRequest(requestId);
  }
}
