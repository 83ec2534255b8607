/*
 * Finds structures in chunks through pluggable Scanner functions keyed by type, three of which the
 * constructor registers. detect runs one scanner and appends its result to foundStructures;
 * detectNearby calls detect for every registered type over a square of chunks, so it feeds the
 * same record. Ids come from one counter per detector and are issued when a scanner creates a
 * structure.
 */
package com.mivetix.core.worldintelligence;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class StructureDetector {
  public record Structure(String id, String type, int x, int z, long foundAt) {}

  @FunctionalInterface
  public interface Scanner {
    List<Structure> scan(int chunkX, int chunkZ);
  }

  private static final Logger log = LoggerFactory.getLogger(StructureDetector.class);
  private final Map<String, Scanner> detectors = new ConcurrentHashMap<>();
  private final Map<String, List<Structure>> foundStructures = new ConcurrentHashMap<>();
  private final AtomicLong idCounter = new AtomicLong();

  public StructureDetector() {
    // Villages appear where the chunk is 3 mod 8 in x and 5 mod 8 in z, placed at the chunk
    // centre; chunk (3, 5) gives block (56, 88).
    detectors.put("village", (cx, cz) -> {
      if (Math.floorMod(cx, 8) == 3 && Math.floorMod(cz, 8) == 5) {
        return List.of(new Structure(nextId(), "village", cx * 16 + 8, cz * 16 + 8, Instant.now().toEpochMilli()));
      }
      return List.of();
    });
    detectors.put("temple", (cx, cz) -> {
      if (Math.floorMod(cx, 12) == 7 && Math.floorMod(cz, 12) == 3) {
        return List.of(new Structure(nextId(), "temple", cx * 16, cz * 16, Instant.now().toEpochMilli()));
      }
      return List.of();
    });
    detectors.put("stronghold", (cx, cz) -> {
      // Plain % still matches negative multiples, since -20 % 20 is 0; chunk (0, 0) also holds a
      // stronghold.
      if (cx % 20 == 0 && cz % 20 == 0) {
        return List.of(new Structure(nextId(), "stronghold", cx * 16, cz * 16, Instant.now().toEpochMilli()));
      }
      return List.of();
    });
  }

  public List<Structure> detect(String type, int chunkX, int chunkZ) {
    Scanner detector = detectors.get(type);
    if (detector == null) {
      log.warn("No detector registered for type: {}", type);
      return List.of();
    }
    List<Structure> structures = detector.scan(chunkX, chunkZ);
    // Detecting the same chunk again appends another record with a new id, so the found list grows
    // with each scan.
    foundStructures.computeIfAbsent(type, k -> new CopyOnWriteArrayList<>()).addAll(structures);
    return structures;
  }

  public List<Structure> detectNearby(int x, int z, int radius) {
    ArrayList<Structure> results = new ArrayList<>();
    // The square spans 2 * radius + 1 chunks per side, so radius 1 means 9 chunks per type; a
    // negative radius makes start exceed end and yields an empty list.
    int startChunkX = (x >> 4) - radius;
    int startChunkZ = (z >> 4) - radius;
    int endChunkX = (x >> 4) + radius;
    int endChunkZ = (z >> 4) + radius;
    for (String type : detectors.keySet()) {
      for (int cx = startChunkX; cx <= endChunkX; cx++) {
        for (int cz = startChunkZ; cz <= endChunkZ; cz++) {
          results.addAll(detect(type, cx, cz));
        }
      }
    }
    return List.copyOf(results);
  }

  public void registerDetector(String type, Scanner detector) {
    // A type already registered is replaced.
    detectors.put(type, detector);
    log.info("Registered detector for type: {}", type);
  }

  public List<Structure> getAllFound() {
    return foundStructures.values().stream()
      .flatMap(Collection::stream)
      .toList();
  }

  public long structureCount() {
    return getAllFound().size();
  }

  private String nextId() { return "struct-" + idCounter.incrementAndGet(); }
}
