package com.mivetix.core.friendsservice;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * RequestManager – handles friend request lifecycle.
 * <p>
 * Statuses: pending, accepted, rejected. Cancelled requests are removed.
 */
public class RequestManager {

  private static final Logger log = LoggerFactory.getLogger(RequestManager.class);

  private final ConcurrentMap<String, FriendRequest> requests = new ConcurrentHashMap<>();
  private final AtomicInteger counter = new AtomicInteger();

  /**
   * Sends a new friend request.
   */
  public FriendRequest sendRequest(String fromUserId, String toUserId) {
    if (fromUserId == null || toUserId == null) return null;
    if (fromUserId.equals(toUserId)) return null;

    String id = UUID.randomUUID().toString();
    FriendRequest request = new FriendRequest(
        id, fromUserId, toUserId, "pending", System.currentTimeMillis());

    requests.put(id, request);
    counter.incrementAndGet();
    log.info("Friend request sent: {} -> {} ({})", fromUserId, toUserId, id);
    return request;
  }

  /**
   * Accepts a friend request by ID.
   */
  public boolean acceptRequest(String requestId) {
    if (requestId == null) return false;
    FriendRequest existing = requests.get(requestId);
    if (existing == null) return false;
    if (!"pending".equals(existing.status())) return false;

    FriendRequest accepted = new FriendRequest(
        existing.id(), existing.fromUserId(), existing.toUserId(),
        "accepted", existing.createdAt());
    if (!requests.replace(requestId, existing, accepted)) return false;
    log.info("Friend request accepted: {}", requestId);
    return true;
  }

  /**
   * Rejects a friend request by ID.
   */
  public boolean rejectRequest(String requestId) {
    if (requestId == null) return false;
    FriendRequest existing = requests.get(requestId);
    if (existing == null) return false;
    if (!"pending".equals(existing.status())) return false;

    FriendRequest rejected = new FriendRequest(
        existing.id(), existing.fromUserId(), existing.toUserId(),
        "rejected", existing.createdAt());
    if (!requests.replace(requestId, existing, rejected)) return false;
    log.info("Friend request rejected: {}", requestId);
    return true;
  }

  /**
   * Cancels a sent friend request.
   */
  public boolean cancelRequest(String requestId) {
    if (requestId == null) return false;
    FriendRequest removed = requests.remove(requestId);
    if (removed != null) {
      counter.decrementAndGet();
      log.info("Friend request cancelled: {}", requestId);
      return true;
    }
    return false;
  }

  /**
   * Lists pending requests for a specific user (as recipient).
   */
  public List<FriendRequest> getPendingRequests(String userId) {
    if (userId == null) return List.of();
    return requests.values().stream()
        .filter(r -> r.toUserId().equals(userId) && "pending".equals(r.status()))
        .toList();
  }

  /**
   * Lists all requests sent by a user.
   */
  public List<FriendRequest> getSentRequests(String userId) {
    if (userId == null) return List.of();
    return requests.values().stream()
        .filter(r -> r.fromUserId().equals(userId))
        .toList();
  }

  /**
   * Returns whether a pending request exists between two users.
   */
  public boolean hasPendingRequest(String fromUserId, String toUserId) {
    if (fromUserId == null || toUserId == null) return false;
    return requests.values().stream()
        .anyMatch(r -> r.fromUserId().equals(fromUserId)
            && r.toUserId().equals(toUserId)
            && "pending".equals(r.status()));
  }

  /**
   * Gets a request by ID.
   */
  public FriendRequest getRequest(String requestId) {
    if (requestId == null) return null;
    return requests.get(requestId);
  }

  /**
   * Gets the number of sent requests that have not been cancelled.
   */
  public int requestCount() {
    return counter.get();
  }
}
