/*
 * Keeps a running integer score per user and an append-only history of each change along with the
 * score it produced. Scores are updated atomically per user. The leaderboard and history readers
 * turn this data into userId:score and delta->score strings.
 */
package com.mivetix.core.governance;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/**
 * ReputationService – reputation scores and participation history.
 */
public class ReputationService {

  private static final Logger log = LoggerFactory.getLogger(ReputationService.class);

  private final ConcurrentHashMap<String, AtomicInteger> reputations = new ConcurrentHashMap<>();
  private final ConcurrentHashMap<String, List<ReputationChange>> history = new ConcurrentHashMap<>();

  private record ReputationChange(int delta, int newScore, long timestamp) {}

  public int getReputationScore(String userId) {
    // An unknown user reads as 0 and is not added to the map.
    return reputations.getOrDefault(userId, new AtomicInteger(0)).get();
  }

  public int addReputation(String userId, int points) {
    AtomicInteger score = reputations.computeIfAbsent(userId, k -> new AtomicInteger(0));
    // For example, a score of 4 plus 1 becomes 5 and the history gains +1->5; deducting 2
    // afterwards gives 3 and -2->3.
    int newScore = score.addAndGet(points);
    history.computeIfAbsent(userId, k -> new CopyOnWriteArrayList<>())
        .add(new ReputationChange(points, newScore, System.currentTimeMillis()));
    log.info("Added {} reputation to user {}", points, userId);
    return newScore;
  }

  public int deductReputation(String userId, int points) {
    AtomicInteger score = reputations.computeIfAbsent(userId, k -> new AtomicInteger(0));
    // Scores can drop below zero because nothing clamps them.
    int newScore = score.addAndGet(-points);
    history.computeIfAbsent(userId, k -> new CopyOnWriteArrayList<>())
        .add(new ReputationChange(-points, newScore, System.currentTimeMillis()));
    log.info("Deducted {} reputation from user {}", points, userId);
    return newScore;
  }

  /**
   * Gets top contributors by reputation, limited to N.
   */
  public List<String> getTopContributors(int limit) {
    // Highest score comes first and ties come out in no defined order; a negative limit makes
    // Stream.limit throw IllegalArgumentException.
    return reputations.entrySet().stream()
        .sorted(Comparator.comparing(e -> e.getValue().get(), Comparator.reverseOrder()))
        .limit(limit)
        .map(e -> e.getKey() + ":" + e.getValue().get())
        .collect(Collectors.toList());
  }

  /**
   * Gets reputation history for a user.
   */
  public List<String> getReputationHistory(String userId) {
    // A zero delta gets a plus sign, as in +0->5.
    List<ReputationChange> hist = history.get(userId);
    if (hist == null) return List.of();
    return hist.stream()
        .map(h -> (h.delta >= 0 ? "+" : "") + h.delta + "->" + h.newScore)
        .collect(Collectors.toList());
  }
}
