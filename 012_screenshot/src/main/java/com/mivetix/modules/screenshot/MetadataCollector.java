/*
 * Holds the player's current world, position, dimension, biome, time, packs, shaders and client
 * version, and copies them into immutable ScreenshotMetadata snapshots. Update and set methods
 * change the held state; collect copies it into a record, and collectAt and collectInDimension
 * adjust one field of that copy without touching the state. toMap, toJson, fromMap and fromJson
 * convert between records and flat string maps or pretty-printed JSON, with lists joined by
 * commas. Changing the dimension also rolls a random biome from that dimension, so an explicit
 * biome must be set afterwards to stick.
 */
package com.mivetix.modules.screenshot;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class MetadataCollector {

    private static final List<String> DEFAULT_DIMENSIONS = List.of("overworld", "nether", "end");
    /**
     * Order matters: pickRandomBiomeForDimension picks by index, so indices 0 to 14 must stay
     * overworld biomes, 15 to 19 nether and 20 to 22 end; inserting a name anywhere shifts those
     * ranges.
     */
    private static final List<String> DEFAULT_BIOMES = List.of(
        "plains", "forest", "dark_forest", "desert", "mountains", "swamp",
        "taiga", "snowy_tundra", "jungle", "savanna", "ocean",
        "lukewarm_ocean", "deep_ocean", "river", "beach",
        "nether_wastes", "crimson_forest", "warped_forest", "soul_sand_valley", "basalt_deltas",
        "end_barrens", "end_midlands", "end_highlands"
    );
    private static final List<String> DEFAULT_PACKS = List.of(
        "hero:default", "hero:enhanced", "minecraft:programmer_art"
    );
    private static final List<String> DEFAULT_SHADERS = List.of(
        "hero:cinematic", "hero:performance", "hero:vibrant"
    );

    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Used only to pick a biome when the dimension changes.
     */
    private final Random random = new Random();

    // Current state; world and seed are unknown, as in ScreenshotMetadata.empty(), until setWorld
    private String currentWorld = "unknown";
    private long currentSeed = 0;
    private String currentDimension = "overworld";
    private String currentBiome = "plains";
    private double playerX = 0;
    private double playerY = 64;
    private double playerZ = 0;
    private long worldTime = 0;
    /**
     * Unlike ScreenshotMetadata.empty(), which has empty lists, a fresh collector reports the
     * three default packs and shaders until the setters replace them.
     */
    private List<String> activeResourcePacks = DEFAULT_PACKS;
    private List<String> activeShaders = DEFAULT_SHADERS;
    private String clientVersion = "1.0.0";

    // -- ScreenshotMetadata record --

    public record ScreenshotMetadata(
        String world,
        long seed,
        String dimension,
        String biome,
        double x, double y, double z,
        long time,
        List<String> resourcePacks,
        List<String> shaders,
        String clientVersion
    ) {
        /**
         * Fallback when JSON parses to null; its values match the field defaults above except for
         * the empty pack and shader lists.
         */
        public static ScreenshotMetadata empty() {
            return new ScreenshotMetadata("unknown", 0, "overworld", "plains",
                0, 64, 0, 0, List.of(), List.of(), "1.0.0");
        }

        /**
         * Each with-method builds a new record with one part replaced and every other component
         * carried over, so the original record stays unchanged.
         */
        public ScreenshotMetadata withPosition(double x, double y, double z) {
            return new ScreenshotMetadata(world, seed, dimension, biome, x, y, z,
                time, resourcePacks, shaders, clientVersion);
        }

        public ScreenshotMetadata withDimension(String dimension) {
            return new ScreenshotMetadata(world, seed, dimension, biome, x, y, z,
                time, resourcePacks, shaders, clientVersion);
        }

        public ScreenshotMetadata withBiome(String biome) {
            return new ScreenshotMetadata(world, seed, dimension, biome, x, y, z,
                time, resourcePacks, shaders, clientVersion);
        }
    }

    // -- Capture --

    public ScreenshotMetadata collect() {
        // Lists go through List.copyOf, so callers can't modify the lists inside the snapshot.
        return new ScreenshotMetadata(
            currentWorld,
            currentSeed,
            currentDimension,
            currentBiome,
            playerX, playerY, playerZ,
            worldTime,
            List.copyOf(activeResourcePacks),
            List.copyOf(activeShaders),
            clientVersion
        );
    }

    /**
     * Position is replaced only in the returned snapshot; the collector's playerX, playerY and
     * playerZ stay as they were.
     */
    public ScreenshotMetadata collectAt(double x, double y, double z) {
        return collect().withPosition(x, y, z);
    }

    /**
     * Keeps the current biome rather than rolling a new one as updateDimension does, so the
     * snapshot can pair, say, "nether" with "plains".
     */
    public ScreenshotMetadata collectInDimension(String dimension) {
        return collect().withDimension(dimension);
    }

    /**
     * Every value becomes a string: numbers through String.valueOf, so the default y is "64.0",
     * and lists are comma-joined. A pack name that contains a comma comes back from fromMap as
     * several names.
     */
    public Map<String, String> toMap() {
        ScreenshotMetadata meta = collect();
        Map<String, String> map = new HashMap<>();
        map.put("world", meta.world());
        map.put("seed", String.valueOf(meta.seed()));
        map.put("dimension", meta.dimension());
        map.put("biome", meta.biome());
        map.put("x", String.valueOf(meta.x()));
        map.put("y", String.valueOf(meta.y()));
        map.put("z", String.valueOf(meta.z()));
        map.put("time", String.valueOf(meta.time()));
        map.put("resourcePacks", String.join(",", meta.resourcePacks()));
        map.put("shaders", String.join(",", meta.shaders()));
        map.put("clientVersion", meta.clientVersion());
        return map;
    }

    /**
     * Absent keys fall back to the values of empty(), with empty lists; a key present with an
     * unparsable number makes parseLong or parseDouble throw, and a key mapped to null is not
     * defaulted, because getOrDefault only covers absent keys. Reads and changes none of the
     * collector's state.
     */
    public ScreenshotMetadata fromMap(Map<String, String> map) {
        return new ScreenshotMetadata(
            map.getOrDefault("world", "unknown"),
            Long.parseLong(map.getOrDefault("seed", "0")),
            map.getOrDefault("dimension", "overworld"),
            map.getOrDefault("biome", "plains"),
            Double.parseDouble(map.getOrDefault("x", "0.0")),
            Double.parseDouble(map.getOrDefault("y", "64.0")),
            Double.parseDouble(map.getOrDefault("z", "0.0")),
            Long.parseLong(map.getOrDefault("time", "0")),
            parseList(map.getOrDefault("resourcePacks", "")),
            parseList(map.getOrDefault("shaders", "")),
            map.getOrDefault("clientVersion", "1.0.0")
        );
    }

    /**
     * Numbers appear as JSON strings because the map holds only strings, e.g. "seed": "0".
     */
    public String toJson() {
        return gson.toJson(toMap());
    }

    /**
     * Same keys and string conversion as toMap, applied to a given record instead of the current
     * state; the two must stay in step so fromJson reads both.
     */
    public String toJson(ScreenshotMetadata metadata) {
        Map<String, String> map = new HashMap<>();
        map.put("world", metadata.world());
        map.put("seed", String.valueOf(metadata.seed()));
        map.put("dimension", metadata.dimension());
        map.put("biome", metadata.biome());
        map.put("x", String.valueOf(metadata.x()));
        map.put("y", String.valueOf(metadata.y()));
        map.put("z", String.valueOf(metadata.z()));
        map.put("time", String.valueOf(metadata.time()));
        map.put("resourcePacks", String.join(",", metadata.resourcePacks()));
        map.put("shaders", String.join(",", metadata.shaders()));
        map.put("clientVersion", metadata.clientVersion());
        return gson.toJson(map);
    }

    public ScreenshotMetadata fromJson(String json) {
        Type mapType = new TypeToken<Map<String, String>>() {}.getType();
        // Malformed JSON makes Gson throw; a null result falls back to empty().
        Map<String, String> map = gson.fromJson(json, mapType);
        if (map == null) return ScreenshotMetadata.empty();
        return fromMap(map);
    }

    // -- Update methods --

    public void updatePosition(double x, double y, double z) {
        this.playerX = x;
        this.playerY = y;
        this.playerZ = z;
    }

    /**
     * Always overwrites the biome with a random one from the new dimension's range: "nether" picks
     * from indices 15 to 19, "end" from 20 to 22, any other name from 0 to 14. A null dimension
     * makes the string switch throw NullPointerException. Call updateBiome afterwards to set a
     * specific biome.
     */
    public void updateDimension(String dimension) {
        this.currentDimension = dimension;
        this.currentBiome = pickRandomBiomeForDimension(dimension);
    }

    public void updateBiome(String biome) {
        this.currentBiome = biome;
    }

    public void updateWorldTime(long time) {
        this.worldTime = time;
    }

    public void setWorld(String world, long seed) {
        this.currentWorld = world;
        this.currentSeed = seed;
    }

    public void setClientVersion(String version) {
        this.clientVersion = version;
    }

    public void setActiveResourcePacks(List<String> packs) {
        // Copying detaches the stored list from the caller's; List.copyOf throws
        // NullPointerException on a null list or element.
        this.activeResourcePacks = List.copyOf(packs);
    }

    public void setActiveShaders(List<String> shaders) {
        this.activeShaders = List.copyOf(shaders);
    }

    /**
     * Returns the current metadata as a map with typed values.
     */
    public Map<String, Object> collectAsObject() {
        // Unlike toMap, numbers stay boxed Long and Double and lists stay lists, so readers must
        // cast by key.
        ScreenshotMetadata meta = collect();
        Map<String, Object> obj = new HashMap<>();
        obj.put("world", meta.world());
        obj.put("seed", meta.seed());
        obj.put("dimension", meta.dimension());
        obj.put("biome", meta.biome());
        obj.put("x", meta.x());
        obj.put("y", meta.y());
        obj.put("z", meta.z());
        obj.put("time", meta.time());
        obj.put("resourcePacks", meta.resourcePacks());
        obj.put("shaders", meta.shaders());
        obj.put("clientVersion", meta.clientVersion());
        return obj;
    }

    // -- Accessors --

    public String getCurrentDimension() {
        return currentDimension;
    }

    public String getCurrentBiome() {
        return currentBiome;
    }

    public double getPlayerX() {
        return playerX;
    }

    public double getPlayerY() {
        return playerY;
    }

    public double getPlayerZ() {
        return playerZ;
    }

    // -- Helpers --

    private String pickRandomBiomeForDimension(String dimension) {
        return switch (dimension) {
            // nextInt(n) returns 0 to n-1, so nether gives 15 plus 0..4, indices 15..19,
            // nether_wastes through basalt_deltas.
            case "nether" -> DEFAULT_BIOMES.get(15 + random.nextInt(5));
            case "end" -> DEFAULT_BIOMES.get(20 + random.nextInt(3));
            default -> DEFAULT_BIOMES.get(random.nextInt(15));
        };
    }

    private List<String> parseList(String commaSeparated) {
        // Null or blank input yields an empty list, so a list joined from no elements comes back
        // empty.
        if (commaSeparated == null || commaSeparated.isBlank()) return List.of();
        // split drops trailing empty pieces and does not trim, so "a, b," gives ["a", " b"]; the
        // result is immutable.
        return List.of(commaSeparated.split(","));
    }
}
