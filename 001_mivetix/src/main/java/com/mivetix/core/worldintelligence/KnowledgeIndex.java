/*
 * Stores one text summary per world id and a growing list of discovery strings per world, both in
 * concurrent maps. Summaries can be replaced, searched and removed; discoveries are only appended
 * and are read back as copies.
 */
package com.mivetix.core.worldintelligence;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class KnowledgeIndex {
  private static final Logger log = LoggerFactory.getLogger(KnowledgeIndex.class);
  private final Map<String, String> summaries = new ConcurrentHashMap<>();
  private final Map<String, List<String>> discoveries = new ConcurrentHashMap<>();

  public boolean indexSummary(String worldId, String summary) {
    // Null or blank ids and summaries are rejected with false; a valid call replaces any earlier
    // summary for the id.
    if (worldId == null || summary == null || worldId.isBlank() || summary.isBlank()) {
      return false;
    }
    summaries.put(worldId, summary);
    log.info("Indexed summary for world: {}", worldId);
    return true;
  }

  public String getSummary(String worldId) {
    if (worldId == null) return "";
    return summaries.getOrDefault(worldId, "");
  }

  public List<String> search(String query) {
    if (query == null || query.isBlank()) return List.of();
    // Matching is a case-insensitive substring test on both world id and summary text; Locale.ROOT
    // keeps lowercasing independent of the default locale. Result order follows map iteration and
    // is not fixed.
    String lower = query.toLowerCase(Locale.ROOT);
    return summaries.entrySet().stream()
      .filter(e -> e.getKey().toLowerCase(Locale.ROOT).contains(lower)
        || e.getValue().toLowerCase(Locale.ROOT).contains(lower))
      .map(Map.Entry::getKey)
      .toList();
  }

  public void addDiscovery(String worldId, String discovery) {
    // The list is created on first use per world and wrapped as synchronized so appends from
    // several threads stay consistent.
    discoveries.computeIfAbsent(worldId, k -> Collections.synchronizedList(new ArrayList<>())).add(discovery);
    log.info("Added discovery to world {}: {}", worldId, discovery);
  }

  public List<String> getDiscoveries(String worldId) {
    if (worldId == null) return List.of();
    List<String> disc = discoveries.get(worldId);
    if (disc == null) return List.of();
    // Copying iterates the list, so it holds the list's lock to keep a concurrent append from
    // landing midway.
    synchronized (disc) {
      return List.copyOf(disc);
    }
  }

  public int summaryCount() { return summaries.size(); }

  public int discoveryCount(String worldId) {
    List<String> disc = discoveries.get(worldId);
    return disc != null ? disc.size() : 0;
  }

  public boolean removeSummary(String worldId) {
    // The world's discoveries are kept.
    return summaries.remove(worldId) != null;
  }

  public void clear() {
    summaries.clear();
    discoveries.clear();
  }
}
