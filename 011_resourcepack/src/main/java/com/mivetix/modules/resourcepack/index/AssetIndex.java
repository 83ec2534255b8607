/*
 * Keeps an in-memory index of the files under each pack's assets folder, keyed by pack id, then
 * namespace (the first folder under assets), then the path below that namespace. indexPack walks
 * one pack and replaces that pack's whole entry at once. The query methods scan every indexed
 * pack, so their results mix packs unless a namespace or pack id narrows them. Each file's type
 * comes from its folder prefix and extension, and findMissingReferences rereads model files from
 * disk to compare their texture references with indexed textures. All three map levels are
 * concurrent maps, so iterating them while another pack is being indexed doesn't throw
 * ConcurrentModificationException.
 */
package com.mivetix.modules.resourcepack.index;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

/**
 * Searchable index of all resource pack assets.
 * Supports lookup by path, namespace, and type.
 */
public class AssetIndex {

    /**
     * Pretty printing affects only the output of exportIndexJson.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Map of packId -> {namespace -> {path -> AssetEntry}} */
    private final Map<String, Map<String, Map<String, AssetEntry>>> packIndex = new ConcurrentHashMap<>();

    /**
     * Index all assets in a pack.
     */
    public void indexPack(Path packDir, String packId) {
        // Entries go into a fresh map, and it replaces the pack's old map only at the end. Files
        // deleted since the last call therefore disappear, and readers see the previous index
        // until the swap.
        Map<String, Map<String, AssetEntry>> namespaceMap = new ConcurrentHashMap<>();
        Path assetsDir = packDir.resolve("assets");
        // A pack with no assets folder is still registered, with an empty namespace map.
        if (!Files.isDirectory(assetsDir)) {
            packIndex.put(packId, namespaceMap);
            return;
        }

        try (Stream<Path> walk = Files.walk(assetsDir)) {
            walk
                .filter(Files::isRegularFile)
                .forEach(file -> {
                    Path relative = assetsDir.relativize(file);
                    String relStr = relative.toString().replace('\\', '/');
                    // The first segment is the namespace: minecraft/textures/block/stone.png gives
                    // namespace minecraft and path textures/block/stone.png.
                    int firstSlash = relStr.indexOf('/');
                    // A file lying directly in assets has no slash (index -1) and is skipped,
                    // since it has no namespace.
                    if (firstSlash <= 0) return;

                    String namespace = relStr.substring(0, firstSlash);
                    String assetPath = relStr.substring(firstSlash + 1);

                    AssetType type = determineType(namespace, assetPath, file);
                    long sizeBytes = 0;
                    // These are the fallbacks when the attributes can't be read: size 0 and the
                    // time of indexing.
                    LocalDateTime lastModified = LocalDateTime.now();

                    try {
                        BasicFileAttributes attrs = Files.readAttributes(file, BasicFileAttributes.class);
                        sizeBytes = attrs.size();
                        lastModified = LocalDateTime.ofInstant(
                            Instant.ofEpochMilli(attrs.lastModifiedTime().toMillis()),
                            ZoneId.systemDefault());
                    } catch (IOException ignored) {}

                    AssetEntry entry = new AssetEntry(namespace, assetPath, type, file,
                        packId, sizeBytes, lastModified);

                    // Within one pack, each path maps to a single entry; files with the same path
                    // in different packs stay apart at the pack level.
                    namespaceMap.computeIfAbsent(namespace, k -> new ConcurrentHashMap<>())
                        .put(assetPath, entry);
                });
        } catch (IOException | UncheckedIOException ignored) {}

        // If the walk fails partway, the entries gathered so far are still stored.
        packIndex.put(packId, namespaceMap);
    }

    /**
     * Get a specific asset by namespace and path.
     */
    public Optional<AssetEntry> getAsset(String namespace, String path) {
        // Packs are scanned in the concurrent map's iteration order, which follows no pack order.
        // When several packs hold the same namespace and path, which pack's entry comes back is
        // not defined.
        for (Map<String, Map<String, AssetEntry>> nsMap : packIndex.values()) {
            Map<String, AssetEntry> assets = nsMap.get(namespace);
            if (assets != null) {
                AssetEntry entry = assets.get(path);
                if (entry != null) return Optional.of(entry);
            }
        }
        return Optional.empty();
    }

    /**
     * Search assets by namespace, path, or full file path.
     */
    public List<AssetEntry> searchAssets(String query) {
        // Matching is a case-insensitive substring search over namespace, path and full file path,
        // so an empty query matches every entry.
        String lowerQuery = query.toLowerCase(Locale.ROOT);
        List<AssetEntry> results = new ArrayList<>();

        for (Map<String, Map<String, AssetEntry>> nsMap : packIndex.values()) {
            for (Map<String, AssetEntry> assets : nsMap.values()) {
                for (AssetEntry entry : assets.values()) {
                    if (entry.namespace().toLowerCase(Locale.ROOT).contains(lowerQuery)
                        || entry.path().toLowerCase(Locale.ROOT).contains(lowerQuery)
                        || entry.fullPath().toString().toLowerCase(Locale.ROOT).contains(lowerQuery)) {
                        results.add(entry);
                    }
                }
            }
        }

        return results;
    }

    /**
     * Get assets by type.
     */
    public List<AssetEntry> getByType(AssetType type) {
        List<AssetEntry> results = new ArrayList<>();
        for (Map<String, Map<String, AssetEntry>> nsMap : packIndex.values()) {
            for (Map<String, AssetEntry> assets : nsMap.values()) {
                for (AssetEntry entry : assets.values()) {
                    if (entry.type() == type) {
                        results.add(entry);
                    }
                }
            }
        }
        return results;
    }

    /**
     * Get all textures.
     */
    public List<AssetEntry> getTextures() {
        return getByType(AssetType.TEXTURE);
    }

    /**
     * Get all models.
     */
    public List<AssetEntry> getModels() {
        return getByType(AssetType.MODEL);
    }

    /**
     * Get all sounds.
     */
    public List<AssetEntry> getSounds() {
        return getByType(AssetType.SOUND);
    }

    /**
     * Get the count of each asset type.
     */
    public Map<AssetType, Integer> getAssetCounts() {
        // Every type is preset to zero in enum declaration order, so the result lists all types,
        // including those with no assets.
        Map<AssetType, Integer> counts = new LinkedHashMap<>();
        for (AssetType type : AssetType.values()) {
            counts.put(type, 0);
        }

        for (Map<String, Map<String, AssetEntry>> nsMap : packIndex.values()) {
            for (Map<String, AssetEntry> assets : nsMap.values()) {
                for (AssetEntry entry : assets.values()) {
                    counts.merge(entry.type(), 1, Integer::sum);
                }
            }
        }

        return counts;
    }

    /**
     * Find duplicate asset references - assets with the same path in different packs.
     */
    public Map<String, List<AssetEntry>> getDuplicateAssets() {
        Map<String, List<AssetEntry>> duplicates = new LinkedHashMap<>();
        Map<String, List<AssetEntry>> globalIndex = new LinkedHashMap<>();

        for (Map.Entry<String, Map<String, Map<String, AssetEntry>>> packEntry : packIndex.entrySet()) {
            for (Map.Entry<String, Map<String, AssetEntry>> nsEntry : packEntry.getValue().entrySet()) {
                for (Map.Entry<String, AssetEntry> assetEntry : nsEntry.getValue().entrySet()) {
                    // Keys join namespace and path, for example
                    // minecraft/textures/block/stone.png. A path occurs at most once per pack, so
                    // a list longer than one means that many packs supply it.
                    String fullPath = nsEntry.getKey() + "/" + assetEntry.getKey();
                    globalIndex.computeIfAbsent(fullPath, k -> new ArrayList<>())
                        .add(assetEntry.getValue());
                }
            }
        }

        for (Map.Entry<String, List<AssetEntry>> entry : globalIndex.entrySet()) {
            if (entry.getValue().size() > 1) {
                // Each list is copied into an unmodifiable list.
                duplicates.put(entry.getKey(), List.copyOf(entry.getValue()));
            }
        }

        // Map.copyOf returns an unmodifiable map with unspecified iteration order, so the linked
        // map's insertion order is not kept.
        return Map.copyOf(duplicates);
    }

    /**
     * Find assets missing references - textures referenced by models but not found in textures/.
     */
    public List<String> findMissingReferences(String namespace) {
        // Textures from every pack count, so a model in one pack is satisfied by a texture with
        // the same namespace in another pack.
        Set<String> allTexturePaths = new LinkedHashSet<>();
        Set<String> referencedTextures = new LinkedHashSet<>();

        // Collect all texture paths
        for (Map.Entry<String, Map<String, Map<String, AssetEntry>>> packEntry : packIndex.entrySet()) {
            Map<String, AssetEntry> nsAssets = packEntry.getValue().get(namespace);
            if (nsAssets == null) continue;
            for (AssetEntry entry : nsAssets.values()) {
                if (entry.type() == AssetType.TEXTURE) {
                    allTexturePaths.add(entry.path());
                }
            }
        }

        // Find all texture references in models
        for (Map.Entry<String, Map<String, Map<String, AssetEntry>>> packEntry : packIndex.entrySet()) {
            Map<String, AssetEntry> nsAssets = packEntry.getValue().get(namespace);
            if (nsAssets == null) continue;
            for (AssetEntry entry : nsAssets.values()) {
                if (entry.type() != AssetType.MODEL) continue;

                // A model that can't be read or parsed, or whose textures member isn't an object,
                // throws into the catch below and contributes no references.
                try {
                    // Models are read from disk at call time rather than from the index, so edits
                    // made after indexing are seen.
                    String content = Files.readString(entry.fullPath());
                    JsonObject root = new JsonParser().parse(content).getAsJsonObject();
                    if (root.has("textures")) {
                        JsonObject texturesObj = root.getAsJsonObject("textures");
                        for (Map.Entry<String, ?> texEntry : texturesObj.entrySet()) {
                            if (texEntry.getValue() instanceof JsonPrimitive prim) {
                                String ref = prim.getAsString();
                                // A value starting with # names another key of the same textures
                                // object rather than a file, so it isn't looked up.
                                if (ref != null && !ref.startsWith("#")) {
                                    // Indexed texture paths include the "textures/" folder
                                    int colonIdx = ref.indexOf(':');
                                    // A namespaced reference counts only when its namespace equals
                                    // the one requested. With namespace minecraft,
                                    // minecraft:block/stone becomes textures/block/stone.png, and
                                    // other:block/x is ignored. A leading colon (index 0) falls
                                    // through to the unprefixed branch.
                                    if (colonIdx > 0) {
                                        String refNs = ref.substring(0, colonIdx);
                                        String refPath = "textures/" + ref.substring(colonIdx + 1) + ".png";
                                        if (refNs.equals(namespace)) {
                                            referencedTextures.add(refPath);
                                        }
                                    } else {
                                        // An unprefixed reference is taken to be in the requested
                                        // namespace, so block/stone gives
                                        // textures/block/stone.png.
                                        referencedTextures.add("textures/" + ref + ".png");
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception ignored) {}
            }
        }

        List<String> missing = new ArrayList<>();
        for (String ref : referencedTextures) {
            // References always end in .png, so an indexed .mcmeta alone never satisfies one. Each
            // missing path is reported once, prefixed by the namespace, as in
            // minecraft:textures/block/stone.png.
            if (!allTexturePaths.contains(ref)) {
                missing.add(namespace + ":" + ref);
            }
        }

        return missing;
    }

    /**
     * Clear the index.
     */
    public void clearIndex() {
        // Removes every pack; entries come back only through indexPack.
        packIndex.clear();
    }

    /**
     * Export the index as a JSON string.
     */
    public String exportIndexJson() {
        // The output nests pack id, then namespace, then an array of asset objects; lastModified
        // uses LocalDateTime's ISO text form.
        JsonObject root = new JsonObject();
        for (Map.Entry<String, Map<String, Map<String, AssetEntry>>> packEntry : packIndex.entrySet()) {
            JsonObject packObj = new JsonObject();
            for (Map.Entry<String, Map<String, AssetEntry>> nsEntry : packEntry.getValue().entrySet()) {
                JsonArray assetsArr = new JsonArray();
                for (AssetEntry entry : nsEntry.getValue().values()) {
                    JsonObject assetObj = new JsonObject();
                    assetObj.addProperty("namespace", entry.namespace());
                    assetObj.addProperty("path", entry.path());
                    assetObj.addProperty("type", entry.type().name());
                    assetObj.addProperty("fullPath", entry.fullPath().toString());
                    assetObj.addProperty("sizeBytes", entry.sizeBytes());
                    assetObj.addProperty("lastModified", entry.lastModified().toString());
                    assetsArr.add(assetObj);
                }
                packObj.add(nsEntry.getKey(), assetsArr);
            }
            root.add(packEntry.getKey(), packObj);
        }
        return GSON.toJson(root);
    }

    /**
     * Get total asset count across all packs.
     */
    public int getTotalAssetCount() {
        int count = 0;
        for (Map<String, Map<String, AssetEntry>> nsMap : packIndex.values()) {
            for (Map<String, AssetEntry> assets : nsMap.values()) {
                // Map sizes are summed directly, so a path present in two packs counts twice.
                count += assets.size();
            }
        }
        return count;
    }

    /**
     * Get all namespaces for a pack.
     */
    public Set<String> getNamespaces(String packId) {
        Map<String, Map<String, AssetEntry>> nsMap = packIndex.get(packId);
        if (nsMap == null) return Set.of();
        // Returns a copy, so later indexing doesn't change a set already handed out; an unknown
        // pack id gives an empty set.
        return Set.copyOf(nsMap.keySet());
    }

    private AssetType determineType(String namespace, String assetPath, Path file) {
        String lower = assetPath.toLowerCase(Locale.ROOT);
        String fileName = file.getFileName().toString().toLowerCase(Locale.ROOT);

        // Checks run top to bottom and the first match wins, and each prefix must be the folder
        // directly under the namespace. textures/block/stone.png.mcmeta is a TEXTURE, while a
        // .json under textures/ falls through to OTHER.
        if (lower.startsWith("textures/") && (fileName.endsWith(".png") || fileName.endsWith(".mcmeta"))) {
            return AssetType.TEXTURE;
        }
        if (lower.startsWith("models/") && fileName.endsWith(".json")) {
            return AssetType.MODEL;
        }
        if (lower.startsWith("sounds/") && (fileName.endsWith(".ogg") || fileName.endsWith(".wav") || fileName.endsWith(".mp3"))) {
            return AssetType.SOUND;
        }
        if (lower.startsWith("font/") && (fileName.endsWith(".json") || fileName.endsWith(".png"))) {
            return AssetType.FONT;
        }
        if ((lower.startsWith("lang/") || lower.equals("lang")) && fileName.endsWith(".json")) {
            return AssetType.LANGUAGE;
        }
        // Any file under shaders counts, whatever its extension.
        if (lower.startsWith("shaders/")) {
            return AssetType.SHADER;
        }
        if (lower.startsWith("blockstates/") && fileName.endsWith(".json")) {
            return AssetType.BLOCKSTATE;
        }
        // Anything else lands here, including files in a matching folder with an unlisted
        // extension.
        return AssetType.OTHER;
    }

    /**
     * Asset types in an indexed asset.
     */
    public enum AssetType {
        /**
         * Declaration order sets the key order of getAssetCounts.
         */
        TEXTURE, MODEL, SOUND, FONT, LANGUAGE, SHADER, BLOCKSTATE, OTHER
    }

    /**
     * An indexed asset entry.
     */
    public record AssetEntry(
        String namespace,
        String path,
        AssetType type,
        Path fullPath,
        String packId,
        long sizeBytes,
        LocalDateTime lastModified
    ) {}
}
