package com.mivetix.core.friendsservice;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * PrivacyManager – per-user visibility and request acceptance rules.
 */
public class PrivacyManager {

  private static final Logger log = LoggerFactory.getLogger(PrivacyManager.class);

  private final ConcurrentMap<String, ConcurrentMap<String, String>> rules = new ConcurrentHashMap<>();

  /**
   * Sets a privacy rule for a user.
   */
  public void setPrivacyRule(String userId, String rule, String value) {
    if (userId == null || rule == null) return;
    rules.computeIfAbsent(userId, k -> new ConcurrentHashMap<>()).put(rule, value);
    log.info("Privacy rule set for {}: {}={}", userId, rule, value);
  }

  /**
   * Gets a privacy rule for a user, returns null if unset.
   */
  public String getPrivacyRule(String userId, String rule) {
    if (userId == null || rule == null) return null;
    Map<String, String> userRules = rules.get(userId);
    return userRules != null ? userRules.get(rule) : null;
  }

  /**
   * Checks if viewer can see target's friends list.
   * Rule "friendsVisibility": "everyone", "friends", "none"
   */
  public boolean canViewFriends(String viewerId, String targetId) {
    if (viewerId == null || targetId == null) return false;
    // Owner can always see own friends
    if (viewerId.equals(targetId)) return true;

    String rule = getPrivacyRule(targetId, "friendsVisibility");
    if (rule == null || "everyone".equals(rule)) return true;
    if ("friends".equals(rule)) {
      return false;
    }
    return false;
  }

  /**
   * Checks if a user can send a friend request to another user.
   * Rule "friendRequests": "everyone", "none"
   */
  public boolean canSendRequest(String fromUserId, String toUserId) {
    if (fromUserId == null || toUserId == null) return false;
    if (fromUserId.equals(toUserId)) return false;

    String rule = getPrivacyRule(toUserId, "friendRequests");
    if (rule == null || "everyone".equals(rule)) return true;
    if ("none".equals(rule)) return false;
    return false;
  }

  /**
   * Gets all privacy rules for a user.
   */
  public Map<String, String> getAllRules(String userId) {
    if (userId == null) return Collections.emptyMap();
    Map<String, String> userRules = rules.get(userId);
    return userRules != null ? Collections.unmodifiableMap(userRules) : Collections.emptyMap();
  }
}
