/*
 * Owns one instance of each world-analysis component and exposes them through getters, while its
 * own methods chain them and feed WorldDiagnostics. analyzeChunk runs the scanner, biome and
 * resource steps for one chunk; analyzeRegion and the two structure methods forward to a component
 * and then update the diagnostic counters. Work done directly on a component taken from a getter
 * is not counted in diagnostics.
 */
package com.mivetix.core.worldintelligence;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;

public class WorldIntelligenceManager {
  private static final Logger log = LoggerFactory.getLogger(WorldIntelligenceManager.class);
  private final WorldScanner scanner = new WorldScanner();
  private final StructureDetector structureDetector = new StructureDetector();
  private final BiomeAnalyzer biomeAnalyzer = new BiomeAnalyzer();
  private final ResourceAnalyzer resourceAnalyzer = new ResourceAnalyzer();
  private final KnowledgeIndex knowledgeIndex = new KnowledgeIndex();
  private final WorldDiagnostics diagnostics = new WorldDiagnostics();

  public WorldScanner scanner() { return scanner; }
  public StructureDetector structureDetector() { return structureDetector; }
  public BiomeAnalyzer biomeAnalyzer() { return biomeAnalyzer; }
  public ResourceAnalyzer resourceAnalyzer() { return resourceAnalyzer; }
  public KnowledgeIndex knowledgeIndex() { return knowledgeIndex; }
  public WorldDiagnostics diagnostics() { return diagnostics; }

  public WorldScanner.ChunkData analyzeChunk(int x, int z) {
    // Counted before scanning, so a scan that throws still raises the total.
    diagnostics.recordScan();
    WorldScanner.ChunkData chunk = scanner.scanChunk(x, z);
    // The biome and resource results are discarded here; the resource densities stay retrievable
    // through resourceAnalyzer().getCachedDensity.
    biomeAnalyzer.analyze(x, z);
    resourceAnalyzer.analyzeResourceDensity(x, z);
    log.info("Full analysis complete for chunk ({},{})", x, z);
    return chunk;
  }

  public List<WorldScanner.ChunkData> analyzeRegion(int x1, int z1, int x2, int z2) {
    List<WorldScanner.ChunkData> chunks = scanner.scanRegion(x1, z1, x2, z2);
    // One scan is recorded per returned chunk, and no biome or resource analysis runs for the
    // region.
    chunks.forEach(c -> diagnostics.recordScan());
    return chunks;
  }

  public List<StructureDetector.Structure> detectStructures(String type, int chunkX, int chunkZ) {
    List<StructureDetector.Structure> found = structureDetector.detect(type, chunkX, chunkZ);
    // Each structure is counted under its own type, which for the built-in scanners matches the
    // requested type.
    found.forEach(s -> diagnostics.recordStructureFound(s.type()));
    return found;
  }

  public List<StructureDetector.Structure> detectStructuresNearby(int x, int z, int radius) {
    List<StructureDetector.Structure> found = structureDetector.detectNearby(x, z, radius);
    found.forEach(s -> diagnostics.recordStructureFound(s.type()));
    return found;
  }

  public void registerStructureDetector(String type, StructureDetector.Scanner detector) {
    structureDetector.registerDetector(type, detector);
  }

  public WorldDiagnostics.DiagnosticReport getDiagnosticReport() {
    return diagnostics.generateReport();
  }
}
