/*
 * Derives a biome for a chunk from its coordinates alone and maps it to climate data, a terrain
 * class or a risk label. selectBiome hashes chunk coordinates into one of ten names; analyze looks
 * that name up in the static BIOME_MAP table, while classifyTerrain and riskAssessment take block
 * coordinates and shift them to chunks first. The same coordinates always yield the same biome.
 */
package com.mivetix.core.worldintelligence;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BiomeAnalyzer {
  public record BiomeData(String biomeName, double temperature, double humidity, String precipitation) {}

  private static final Logger log = LoggerFactory.getLogger(BiomeAnalyzer.class);
  /**
   * Filled once in the static block and only read afterwards; it is shared by every instance.
   */
  private static final Map<String, BiomeData> BIOME_MAP = new ConcurrentHashMap<>();
  /**
   * Maps an "x,z" chunk key to the time in milliseconds that chunk was last analyzed.
   */
  private final Map<String, Long> analysisCache = new ConcurrentHashMap<>();

  static {
    BIOME_MAP.put("plains", new BiomeData("plains", 0.8, 0.4, "none"));
    BIOME_MAP.put("desert", new BiomeData("desert", 2.0, 0.0, "none"));
    BIOME_MAP.put("forest", new BiomeData("forest", 0.7, 0.8, "rain"));
    BIOME_MAP.put("taiga", new BiomeData("taiga", 0.25, 0.8, "snow"));
    BIOME_MAP.put("swamp", new BiomeData("swamp", 0.8, 0.9, "rain"));
    BIOME_MAP.put("ocean", new BiomeData("ocean", 0.5, 0.5, "rain"));
    BIOME_MAP.put("jungle", new BiomeData("jungle", 0.95, 0.9, "rain"));
    BIOME_MAP.put("badlands", new BiomeData("badlands", 2.0, 0.0, "none"));
    BIOME_MAP.put("snowy_plains", new BiomeData("snowy_plains", 0.0, 0.5, "snow"));
    BIOME_MAP.put("mushroom_fields", new BiomeData("mushroom_fields", 0.9, 1.0, "rain"));
  }

  public BiomeData analyze(int chunkX, int chunkZ) {
    String key = key(chunkX, chunkZ);
    String biomeName = selectBiome(chunkX, chunkZ);
    BiomeData data = BIOME_MAP.getOrDefault(biomeName, new BiomeData(biomeName, 0.5, 0.5, "none"));
    analysisCache.put(key, System.currentTimeMillis());
    log.info("Analyzed biome at chunk ({},{}): {}", chunkX, chunkZ, biomeName);
    return data;
  }

  public String classifyTerrain(int x, int z) {
    // x >> 4 divides by 16 rounding toward negative infinity, so block x -1 lands in chunk -1, not
    // 0.
    String biomeName = selectBiome(x >> 4, z >> 4);
    return switch (biomeName) {
      case "desert", "badlands" -> "desert";
      case "ocean" -> "ocean";
      case "jungle" -> "jungle";
      case "taiga", "snowy_plains" -> "snowy";
      case "swamp" -> "swamp";
      case "mushroom_fields" -> "mushroom";
      default -> "plains";
    };
  }

  public String riskAssessment(int x, int z) {
    String biomeName = selectBiome(x >> 4, z >> 4);
    return switch (biomeName) {
      case "jungle", "swamp" -> "dangerous";
      case "ocean" -> "high";
      case "badlands" -> "moderate";
      default -> "safe";
    };
  }

  private String selectBiome(int chunkX, int chunkZ) {
    // Example: chunk (1, 2) gives 31 ^ 74 = 85, and floorMod(85, 10) = 5 selects ocean.
    int hash = (chunkX * 31) ^ (chunkZ * 37);
    // floorMod keeps the index in 0 to 9 even when the hash is negative, where plain % would give
    // a negative remainder.
    int index = Math.floorMod(hash, 10);
    return switch (index) {
      case 0 -> "plains";
      case 1 -> "desert";
      case 2 -> "forest";
      case 3 -> "taiga";
      case 4 -> "swamp";
      case 5 -> "ocean";
      case 6 -> "jungle";
      case 7 -> "badlands";
      case 8 -> "snowy_plains";
      case 9 -> "mushroom_fields";
      default -> "plains";
    };
  }

  private static String key(int chunkX, int chunkZ) { return chunkX + "," + chunkZ; }
}
