/*
 * Produces deterministic resource figures for a chunk from arithmetic on its coordinates:
 * densities per block type, spawn chances and a list of ore deposits. Only analyzeResourceDensity
 * stores its result, in densityCache under an "x,z" key, which getCachedDensity later returns as a
 * copy; the other two methods compute afresh on each call.
 */
package com.mivetix.core.worldintelligence;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ResourceAnalyzer {
  public record SpawnData(double hostileChance, double passiveChance, double ambientChance) {}
  public record OreDeposit(String oreType, int veinCount, double estimatedQuantity) {}

  private static final Logger log = LoggerFactory.getLogger(ResourceAnalyzer.class);
  private final Map<String, Map<String, Double>> densityCache = new ConcurrentHashMap<>();

  public Map<String, Double> analyzeResourceDensity(int chunkX, int chunkZ) {
    String key = key(chunkX, chunkZ);
    ConcurrentHashMap<String, Double> densities = new ConcurrentHashMap<>();
    // Math.abs folds negative coordinates onto positive ones, so chunkX 3 and -3 both give stone
    // 0.6 + 3 * 0.02 = 0.66; stone ranges from 0.6 to 0.78.
    densities.put("stone", 0.6 + Math.abs(chunkX) % 10 * 0.02);
    densities.put("dirt", 0.15 + Math.abs(chunkZ) % 10 * 0.01);
    densities.put("coal_ore", 0.08 + Math.abs(chunkX + chunkZ) % 7 * 0.005);
    densities.put("iron_ore", 0.05 + Math.abs(chunkX * 3 + chunkZ) % 9 * 0.003);
    densities.put("gold_ore", 0.02 + Math.abs(chunkX * 7 - chunkZ * 2) % 5 * 0.002);
    // Diamond needs both coordinates divisible by 4 (chunk (4, 8) gives 0.003 + 1 * 0.001 =
    // 0.004), while emerald needs both at 3 mod 6, an odd value, so one chunk never gets both.
    if (Math.abs(chunkX) % 4 == 0 && Math.abs(chunkZ) % 4 == 0) {
      densities.put("diamond_ore", 0.003 + Math.abs(chunkX) % 3 * 0.001);
    }
    if (Math.abs(chunkX) % 6 == 3 && Math.abs(chunkZ) % 6 == 3) {
      densities.put("emerald_ore", 0.001);
    }
    densityCache.put(key, densities);
    log.info("Analyzed resource density at chunk ({},{})", chunkX, chunkZ);
    // The cache keeps the mutable map while callers get an immutable copy.
    return Map.copyOf(densities);
  }

  public SpawnData spawnAnalysis(int x, int z) {
    int chunkX = x >> 4;
    int chunkZ = z >> 4;
    // Before the clamp the largest reachable values are 0.595 hostile, 0.692 passive and 0.167
    // ambient.
    double hostile = 0.1 + Math.abs(chunkX * 7 + chunkZ * 13) % 100 * 0.005;
    double passive = 0.3 + Math.abs(chunkX * 3 + chunkZ * 5) % 50 * 0.008;
    double ambient = 0.05 + Math.abs(chunkX * 11 + chunkZ * 17) % 40 * 0.003;
    return new SpawnData(Math.min(1.0, hostile), Math.min(1.0, passive), Math.min(1.0, ambient));
  }

  public List<OreDeposit> findOres(int chunkX, int chunkZ) {
    ArrayList<OreDeposit> ores = new ArrayList<>();
    int baseAmount = Math.abs(chunkX * 31 + chunkZ * 17) % 20;
    // baseAmount runs from 0 to 19; for chunk (1, 1) it is 48 % 20 = 8, giving coal with 4 veins
    // and quantity 32.0.
    if (baseAmount > 5) {
      ores.add(new OreDeposit("coal", baseAmount / 2, baseAmount * 4.0));
    }
    if (Math.abs(chunkX) % 3 == 0) {
      ores.add(new OreDeposit("iron", 3 + Math.abs(chunkX + chunkZ) % 5, 10.0 + Math.abs(chunkZ) % 10 * 2.0));
    }
    if (Math.abs(chunkX) % 4 == 0 && Math.abs(chunkZ) % 4 == 0) {
      ores.add(new OreDeposit("diamond", 1 + Math.abs(chunkX) % 3, 2.0 + Math.abs(chunkZ) % 4 * 1.5));
    }
    if (Math.abs(chunkX) % 7 == 3 && Math.abs(chunkZ) % 7 == 5) {
      ores.add(new OreDeposit("emerald", 1, 1.5));
    }
    // Gravel is added unconditionally, so the returned list is never empty.
    ores.add(new OreDeposit("gravel", 5 + Math.abs(chunkX + chunkZ) % 10, 15.0 + Math.abs(chunkX) % 20 * 3.0));
    log.info("Found {} ore deposits at chunk ({},{})", ores.size(), chunkX, chunkZ);
    return List.copyOf(ores);
  }

  public Map<String, Double> getCachedDensity(int chunkX, int chunkZ) {
    Map<String, Double> densities = densityCache.get(key(chunkX, chunkZ));
    return densities != null ? Map.copyOf(densities) : Map.of();
  }

  private static String key(int chunkX, int chunkZ) { return chunkX + "," + chunkZ; }
}
