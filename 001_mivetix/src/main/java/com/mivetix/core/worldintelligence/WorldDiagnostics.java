/*
 * Counts errors, scans and structures found per type with atomic counters that callers raise
 * through the record methods, and packages them into an immutable DiagnosticReport snapshot. reset
 * zeroes every counter and empties the maps.
 */
package com.mivetix.core.worldintelligence;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class WorldDiagnostics {
  public record DiagnosticReport(long errorCount, long totalScans, Map<String, Long> structureCounts) {
    public DiagnosticReport {
      // Copies the map so the report cannot change after it is built; Map.copyOf also rejects null
      // keys or values.
      structureCounts = Map.copyOf(structureCounts);
    }
  }

  private static final Logger log = LoggerFactory.getLogger(WorldDiagnostics.class);
  private final AtomicLong errors = new AtomicLong();
  private final AtomicLong scans = new AtomicLong();
  private final Map<String, AtomicLong> structureCounts = new ConcurrentHashMap<>();
  private final Map<String, String> errorLog = new ConcurrentHashMap<>();

  public void recordError(String source, String message) {
    errors.incrementAndGet();
    // Identical source and message pairs share one entry, yet each call still adds one to the
    // error count.
    String key = source + ":" + message;
    errorLog.put(key, message);
    log.warn("Error recorded from {}: {}", source, message);
  }

  public void recordScan() {
    scans.incrementAndGet();
  }

  public void recordStructureFound(String type) {
    // The counter is created on the first report of a type, so types never found do not appear.
    structureCounts.computeIfAbsent(type, k -> new AtomicLong()).incrementAndGet();
  }

  public long errorCount() { return errors.get(); }

  public long totalScans() { return scans.get(); }

  public Map<String, Long> structureCounts() {
    Map<String, Long> result = new HashMap<>();
    // Reads each counter once into a plain map, giving a snapshot that later increments do not
    // affect.
    structureCounts.forEach((k, v) -> result.put(k, v.get()));
    return Map.copyOf(result);
  }

  public DiagnosticReport generateReport() {
    DiagnosticReport report = new DiagnosticReport(errors.get(), scans.get(), structureCounts());
    log.info("Generated diagnostic report: {} errors, {} scans, {} structure types",
      report.errorCount(), report.totalScans(), report.structureCounts().size());
    return report;
  }

  public void reset() {
    errors.set(0);
    scans.set(0);
    structureCounts.clear();
    errorLog.clear();
  }
}
