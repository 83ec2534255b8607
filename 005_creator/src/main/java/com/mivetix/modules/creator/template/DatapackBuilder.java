package com.mivetix.modules.creator.template;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builder pattern for generating datapack structures including
 * pack.mcmeta, functions, recipes, loot tables, advancements, predicates, tags and structures.
 * <p>
 * Usage example:
 * <pre>{@code
 * DatapackBuilder.create("my_pack", "my_namespace", outputPath)
 *     .setDescription("My Cool Datapack")
 *     .setFormatVersion(48)
 *     .addFunction("my_namespace", "start", "say Hello, World!")
 *     .addRecipe("my_recipe", recipeJson)
 *     .addLootTable("my_table", lootTableJson)
 *     .build();
 * }</pre>
 * </p>
 */
public class DatapackBuilder {

    private final String name;
    private final String namespace;
    private final Path outputDir;

    private String description;
    private int formatVersion;
    /**
     * LinkedHashMap keeps insertion order, so build writes files in the order they were added.
     * Re-adding an id replaces earlier content in every map except functions, which appends.
     */
    private final Map<String, List<String>> functions;
    private final Map<String, String> advancements;
    private final Map<String, String> recipes;
    private final Map<String, String> lootTables;
    private final Map<String, String> predicates;

    // Tags — "tags/<type>/<id>.json" => { "values": [...] }
    private final Map<String, String> tags;

    // Structures — path -> NBT binary data
    private final Map<String, byte[]> structures;

    // =======================================================================
    // Factory
    // =======================================================================

    private DatapackBuilder(String name, String namespace, Path outputDir) {
        this.name = name;
        this.namespace = namespace;
        this.outputDir = outputDir;
        // These defaults let a builder that only calls build still emit a complete pack.mcmeta.
        this.description = name;
        this.formatVersion = 48;

        this.functions = new LinkedHashMap<>();
        this.advancements = new LinkedHashMap<>();
        this.recipes = new LinkedHashMap<>();
        this.lootTables = new LinkedHashMap<>();
        this.predicates = new LinkedHashMap<>();
        this.tags = new LinkedHashMap<>();
        this.structures = new LinkedHashMap<>();
    }

    /**
     * Create a new DatapackBuilder.
     *
     * @param name       the datapack name (directory name)
     * @param namespace  the default namespace for datapack content
     * @param outputDir  the base output directory
     * @return a new DatapackBuilder instance
     */
    public static DatapackBuilder create(String name, String namespace, Path outputDir) {
        // The constructor is private, so these checks hold for every instance: name and namespace
        // are non-blank (whitespace-only is rejected) and outputDir is non-null.
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException("Datapack name must not be empty");
        }
        if (namespace == null || namespace.isBlank()) {
            throw new IllegalArgumentException("Namespace must not be empty");
        }
        if (outputDir == null) {
            throw new IllegalArgumentException("Output directory must not be null");
        }
        return new DatapackBuilder(name, namespace, outputDir);
    }

    /**
     * Create a new DatapackBuilder with <code>outputDir</code> set to a relative directory named after the datapack.
     *
     * @param name      the datapack name
     * @param namespace the default namespace
     * @return a new DatapackBuilder instance
     */
    public static DatapackBuilder create(String name, String namespace) {
        // The relative path resolves against the working directory, e.g. name "my_pack" gives
        // ./my_pack.
        return create(name, namespace, Path.of(name));
    }

    // =======================================================================
    // Content
    // =======================================================================

    /**
     * Add a function definition to this datapack.
     *
     * @param namespace    the namespace for the function (if null, uses default namespace)
     * @param functionName the function name (e.g., "my_function")
     * @param commands     the commands to include in the function
     * @return this builder for chaining
     */
    public DatapackBuilder addFunction(String namespace, String functionName, String... commands) {
        // A null namespace falls back to the builder's own namespace, so addFunction(null,
        // "start") keys as "<namespace>:start".
        if (namespace == null) {
            namespace = this.namespace;
        }
        // build splits this key at the first colon only, so a colon inside functionName stays in
        // the file name.
        String key = namespace + ":" + functionName;
        // Repeated calls with the same key append commands in call order rather than replacing
        // them. A call with no commands still produces an empty function file.
        List<String> cmdList = functions.computeIfAbsent(key, k -> new ArrayList<>());
        for (String cmd : commands) {
            cmdList.add(cmd);
        }
        return this;
    }

    /**
     * Add an advancement JSON definition.
     *
     * @param id        the advancement identifier
     * @param json      the advancement JSON content
     * @return this builder for chaining
     */
    public DatapackBuilder addAdvancement(String id, String json) {
        // Advancements, recipes, loot tables and predicates are always written under the builder's
        // namespace. An id with slashes becomes subdirectories, e.g. "weapons/sword" goes to
        // data/<ns>/recipe/weapons/sword.json (recipes before pack format 45).
        this.advancements.put(id, json);
        return this;
    }

    /**
     * Add a recipe JSON definition.
     *
     * @param id         the recipe identifier
     * @param recipeJson  the recipe JSON content
     * @return this builder for chaining
     */
    public DatapackBuilder addRecipe(String id, String recipeJson) {
        this.recipes.put(id, recipeJson);
        return this;
    }

    /**
     * Add a loot table JSON definition.
     *
     * @param id        the loot table identifier
     * @param json      the loot table JSON content
     * @return this builder for chaining
     */
    public DatapackBuilder addLootTable(String id, String json) {
        this.lootTables.put(id, json);
        return this;
    }

    /**
     * Add a predicate JSON definition.
     *
     * @param id        the predicate identifier
     * @param json      the predicate JSON content
     * @return this builder for chaining
     */
    public DatapackBuilder addPredicate(String id, String json) {
        this.predicates.put(id, json);
        return this;
    }

    /**
     * Add a tag definition (items, blocks, entity types, functions, etc.).
     * <p>
     * The type specifies the tag category:
     * <ul>
     *   <li><code>"items"</code> → data/&lt;ns&gt;/tags/items/&lt;id&gt;.json</li>
     *   <li><code>"blocks"</code> → data/&lt;ns&gt;/tags/blocks/&lt;id&gt;.json</li>
     *   <li><code>"entity_types"</code> → data/&lt;ns&gt;/tags/entity_types/&lt;id&gt;.json</li>
     *   <li><code>"functions"</code> → data/&lt;ns&gt;/tags/functions/&lt;id&gt;.json</li>
     *   <li><code>"fluids"</code> → data/&lt;ns&gt;/tags/fluids/&lt;id&gt;.json</li>
     * </ul>
     * </p>
     *
     * @param type   the tag type (e.g. "items", "blocks")
     * @param id     the tag identifier
     * @param values the list of values to include
     * @return this builder for chaining
     */
    public DatapackBuilder addTag(String type, String id, List<String> values) {
        // The JSON is assembled by hand: each value is escaped and quoted, and every value except
        // the last is followed by a comma. ["a","b"] gives one value per line; an empty list gives
        // an empty "values" array.
        StringBuilder json = new StringBuilder();
        json.append("{\n  \"values\": [\n");
        for (int i = 0; i < values.size(); i++) {
            json.append("    \"").append(escapeJson(values.get(i))).append("\"");
            if (i < values.size() - 1) json.append(",");
            json.append("\n");
        }
        json.append("  ]\n}");
        // The stored key already contains "tags/<type>/<id>.json", so build only prefixes
        // data/<ns>/. The same type and id replace an earlier tag.
        this.tags.put("tags/" + type + "/" + id + ".json", json.toString());
        return this;
    }

    /**
     * Add a tag definition with the ability to set "replace" flag.
     *
     * @param type    the tag type (e.g. "items", "blocks")
     * @param id      the tag identifier
     * @param values  the list of values to include
     * @param replace whether this tag replaces an existing tag with the same id
     * @return this builder for chaining
     */
    public DatapackBuilder addTag(String type, String id, List<String> values, boolean replace) {
        StringBuilder json = new StringBuilder();
        // The boolean is appended as the bare literal true or false, which is valid JSON.
        json.append("{\n  \"replace\": ").append(replace).append(",\n");
        json.append("  \"values\": [\n");
        for (int i = 0; i < values.size(); i++) {
            json.append("    \"").append(escapeJson(values.get(i))).append("\"");
            if (i < values.size() - 1) json.append(",");
            json.append("\n");
        }
        json.append("  ]\n}");
        this.tags.put("tags/" + type + "/" + id + ".json", json.toString());
        return this;
    }

    /**
     * Add a structure snapshot definition.
     *
     * @param id         the structure identifier
     * @param nbtData    the NBT binary data
     * @return this builder for chaining
     */
    public DatapackBuilder addStructure(String id, byte[] nbtData) {
        // The array reference itself is stored, so any changes made to it before build appear in
        // the written file.
        this.structures.put("structures/" + id + ".nbt", nbtData);
        return this;
    }

    // =======================================================================
    // Fluent setters
    // =======================================================================

    /**
     * Set the description for the datapack (shown in pack.mcmeta).
     *
     * @param description the datapack description
     * @return this builder for chaining
     */
    public DatapackBuilder setDescription(String description) {
        this.description = description;
        return this;
    }

    /**
     * Set the Minecraft format version for the datapack.
     *
     * @param version the format version (e.g., 48)
     * @return this builder for chaining
     */
    public DatapackBuilder setFormatVersion(int version) {
        this.formatVersion = version;
        return this;
    }

    // =======================================================================
    // Pack.mcmeta
    // =======================================================================

    /**
     * Generate the pack.mcmeta content.
     *
     * @return the pack.mcmeta JSON string
     */
    public String getPackMcMeta() {
        // Only the description is escaped. pack_format is written as an unquoted number.
        return "{\n" +
               "  \"pack\": {\n" +
               "    \"pack_format\": " + formatVersion + ",\n" +
               "    \"description\": \"" + escapeJson(description) + "\"\n" +
               "  }\n" +
               "}";
    }

    // =======================================================================
    // Build
    // =======================================================================

    /**
     * Build the complete datapack structure to the output directory.
     *
     * @throws RuntimeException if an I/O error occurs
     */
    public void build() {
        try {
            // Create base directory
            Files.createDirectories(outputDir);

            // Write pack.mcmeta
            Path packMeta = outputDir.resolve("pack.mcmeta");
            Files.writeString(packMeta, getPackMcMeta());

            // Build data directory structure
            // Pack format 45 and later read singular folder names.
            boolean singularDirs = formatVersion >= 45;

            // Write functions
            for (Map.Entry<String, List<String>> entry : functions.entrySet()) {
                // Key format: "namespace:functionName" — use the stored key directly
                String fullKey = entry.getKey();
                // addFunction always builds the key with a colon, so parts always has two
                // elements.
                String[] parts = fullKey.split(":", 2);
                String funcNamespace = parts[0];
                String funcName = parts[1];
                String filePathStr = "data/" + funcNamespace + (singularDirs ? "/function/" : "/functions/") + funcName + ".mcfunction";
                Path funcFile = outputDir.resolve(filePathStr);
                Files.createDirectories(funcFile.getParent());

                StringBuilder content = new StringBuilder();
                for (String cmd : entry.getValue()) {
                    // Every command gets a trailing newline, including the last one.
                    content.append(cmd).append("\n");
                }
                Files.writeString(funcFile, content.toString());
            }

            // Write advancements
            for (Map.Entry<String, String> entry : advancements.entrySet()) {
                Path advFile = outputDir.resolve("data/" + namespace + (singularDirs ? "/advancement/" : "/advancements/") + entry.getKey() + ".json");
                Files.createDirectories(advFile.getParent());
                Files.writeString(advFile, entry.getValue());
            }

            // Write recipes
            for (Map.Entry<String, String> entry : recipes.entrySet()) {
                Path recipeFile = outputDir.resolve("data/" + namespace + (singularDirs ? "/recipe/" : "/recipes/") + entry.getKey() + ".json");
                Files.createDirectories(recipeFile.getParent());
                Files.writeString(recipeFile, entry.getValue());
            }

            // Write loot tables
            for (Map.Entry<String, String> entry : lootTables.entrySet()) {
                Path ltFile = outputDir.resolve("data/" + namespace + (singularDirs ? "/loot_table/" : "/loot_tables/") + entry.getKey() + ".json");
                Files.createDirectories(ltFile.getParent());
                Files.writeString(ltFile, entry.getValue());
            }

            // Write predicates
            for (Map.Entry<String, String> entry : predicates.entrySet()) {
                Path predFile = outputDir.resolve("data/" + namespace + (singularDirs ? "/predicate/" : "/predicates/") + entry.getKey() + ".json");
                Files.createDirectories(predFile.getParent());
                Files.writeString(predFile, entry.getValue());
            }

            // Write tags
            for (Map.Entry<String, String> entry : tags.entrySet()) {
                Path tagFile = outputDir.resolve("data/" + namespace + "/" + entry.getKey());
                Files.createDirectories(tagFile.getParent());
                Files.writeString(tagFile, entry.getValue());
            }

            // Write structures
            for (Map.Entry<String, byte[]> entry : structures.entrySet()) {
                Path structFile = outputDir.resolve("data/" + namespace + "/" + (singularDirs
                        ? "structure/" + entry.getKey().substring("structures/".length())
                        : entry.getKey()));
                Files.createDirectories(structFile.getParent());
                // Files.write stores the NBT bytes unchanged, with no text encoding.
                Files.write(structFile, entry.getValue());
            }

        } catch (IOException e) {
            // Files written before the failure stay on disk, so a failed build can leave a partial
            // datapack.
            throw new RuntimeException("Failed to build datapack at " + outputDir, e);
        }
    }

    // =======================================================================
    // Helpers
    // =======================================================================

    static String escapeJson(String s) {
        // Only quote, backslash, \n, \r and \t are escaped; other characters pass through
        // unchanged, e.g. say "hi" becomes say \"hi\". A null string throws NullPointerException
        // here.
        StringBuilder sb = new StringBuilder(s.length() + 4);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"' -> sb.append("\\\"");
                case '\\' -> sb.append("\\\\");
                case '\n' -> sb.append("\\n");
                case '\r' -> sb.append("\\r");
                case '\t' -> sb.append("\\t");
                default -> sb.append(c);
            }
        }
        return sb.toString();
    }
}
