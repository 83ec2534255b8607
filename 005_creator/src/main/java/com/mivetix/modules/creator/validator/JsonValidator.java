/*
 * Checks Minecraft data-pack and resource-pack JSON text against structural rules picked by a
 * schema name, and collects errors, warnings and suggestions into a ValidationResult. validate
 * first indexes the raw text by key to get line numbers, then parses it with Gson and hands the
 * tree to exactly one per-schema validator. Each validator appends to the three shared lists it is
 * given, and several delegate to nested helpers for ingredients, results, pools, entries, rolls,
 * conditions and functions. validateFile only reads a file and forwards its text to validate,
 * while getSchema returns a readable description of the same schema names without looking at any
 * input. The class keeps no state between calls: its type sets are immutable constants, and each
 * call builds its own lists and key map.
 */
package com.mivetix.modules.creator.validator;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Validates JSON content against Minecraft game schemas (recipe, loot_table, predicate, etc.).
 */
public class JsonValidator {

    // Pattern matching a JSON key, used to map keys to line numbers for error reporting
    private static final Pattern KEY_LINE_PATTERN = Pattern.compile(
            "\"(\\w+)\"\\s*:");

    // Valid recipe types (both old "crafting_shaped" and namespaced "minecraft:crafting_shaped")
    private static final Set<String> VALID_RECIPE_TYPES = Set.of(
            "minecraft:crafting_shaped", "minecraft:crafting_shapeless",
            "minecraft:smelting", "minecraft:blasting",
            "minecraft:smoking", "minecraft:campfire_cooking",
            "minecraft:stonecutting", "minecraft:smithing",
            "crafting_shaped", "crafting_shapeless",
            "smelting", "blasting",
            "smoking", "campfire_cooking",
            "stonecutting", "smithing"
    );

    // Valid loot table condition types
    private static final Set<String> VALID_CONDITIONS = Set.of(
            "minecraft:survives_explosion", "minecraft:random_chance",
            "minecraft:random_chance_with_looting", "minecraft:match_tool",
            "minecraft:table_bonus", "minecraft:killed_by_player",
            "minecraft:entity_properties", "minecraft:location_check",
            "minecraft:weather_check", "minecraft:time_check",
            "minecraft:value_check", "minecraft:block_state_property",
            "minecraft:damage_source_properties", "minecraft:enchantment_active_check",
            "minecraft:inverted", "minecraft:alternative", "minecraft:reference",
            "survives_explosion", "random_chance", "random_chance_with_looting",
            "match_tool", "table_bonus", "killed_by_player", "entity_properties",
            "location_check", "weather_check", "time_check", "value_check",
            "block_state_property", "damage_source_properties",
            "enchantment_active_check", "inverted", "alternative", "reference"
    );

    // Valid loot table function types
    private static final Set<String> VALID_FUNCTIONS = Set.of(
            "minecraft:set_count", "minecraft:set_damage", "minecraft:set_nbt",
            "minecraft:enchant_randomly", "minecraft:enchant_with_levels",
            "minecraft:set_name", "minecraft:set_lore", "minecraft:copy_name",
            "minecraft:furnace_smelt", "minecraft:looting_enchant",
            "minecraft:explosion_decay", "minecraft:set_attributes",
            "minecraft:set_contents", "minecraft:set_custom_data",
            "minecraft:set_item", "minecraft:set_potion",
            "minecraft:set_stew_effect", "minecraft:set_book_cover",
            "minecraft:set_writable_book_pages", "minecraft:set_written_book_pages",
            "minecraft:copy_components", "minecraft:filtered",
            "minecraft:limit_count", "minecraft:modify_contents",
            "minecraft:set_banner_pattern", "minecraft:set_firework_explosion",
            "minecraft:set_fireworks", "minecraft:set_ominous_bottle_amplifier",
            "minecraft:sequence", "minecraft:toggle_tooltips",
            "set_count", "set_damage", "set_nbt", "enchant_randomly",
            "enchant_with_levels", "set_name", "set_lore", "copy_name",
            "furnace_smelt", "looting_enchant", "explosion_decay",
            "set_attributes", "set_contents", "set_custom_data",
            "set_item", "set_potion", "set_stew_effect",
            "set_book_cover", "set_writable_book_pages", "set_written_book_pages",
            "copy_components", "filtered", "limit_count", "modify_contents",
            "set_banner_pattern", "set_firework_explosion", "set_fireworks",
            "set_ominous_bottle_amplifier", "sequence", "toggle_tooltips"
    );

    // Valid entry types in loot pools
    private static final Set<String> VALID_ENTRY_TYPES = Set.of(
            "minecraft:item", "minecraft:tag", "minecraft:loot_table",
            "minecraft:group", "minecraft:sequence", "minecraft:dynamic",
            "minecraft:empty", "minecraft:alternatives",
            "item", "tag", "loot_table", "group", "sequence", "dynamic", "empty", "alternatives"
    );

    // Valid advancement frame types
    private static final Set<String> VALID_FRAME_TYPES = Set.of("task", "challenge", "goal");

    /**
     * Validates JSON content against the specified schema type.
     *
     * @param json        the JSON string to validate
     * @param schemaType  the schema type: "recipe", "loot_table", "predicate", "advancement",
     *                    "dimension", "dimension_type", "worldgen", "tag", "blockstate",
     *                    "model", "mcmeta"/"pack_mcmeta"
     * @return ValidationResult with all errors, warnings, and suggestions
     */
    public ValidationResult validate(String json, String schemaType) {
        if (json == null || json.isBlank()) {
            return ValidationResult.failure(
                    List.of(new ValidationError(0, 0, "JSON content is empty", Severity.ERROR, "$")),
                    List.of(), List.of()
            );
        }
        // The schema name is checked before the switch below. A null string in a switch throws
        // NullPointerException, and the catch would then report it as a parse failure instead of
        // this clearer message.
        if (schemaType == null || schemaType.isBlank()) {
            return ValidationResult.failure(
                    List.of(new ValidationError(0, 0, "Schema type must be specified", Severity.ERROR, "$")),
                    List.of(), List.of()
            );
        }

        // Build key-to-line mapping for accurate error reporting
        Map<String, Integer> keyLineMap = buildKeyLineMap(json);

        // These three lists are passed by reference to whichever validator runs. Validators only
        // ever append, so entries appear in the order the validator walks the document.
        List<ValidationError> errors = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        List<String> suggestions = new ArrayList<>();

        // Parsing and the dispatched validator share one try. An exception thrown while walking
        // the tree, such as getAsString on an object-valued 'type', is therefore also reported as
        // 'Failed to parse JSON', and any errors already collected stay in the list beside it.
        try {
            // The tree is parsed once here and every validator reads this same root; nothing is
            // parsed again further down.
            JsonElement root = JsonParser.parseString(json);

            // Names are matched exactly and case-sensitively. "Recipe" or "loot-table" fall to the
            // default branch, which records an error, so the method returns a failure after the
            // try.
            switch (schemaType) {
                case "recipe" -> validateRecipe(root, keyLineMap, errors, warnings, suggestions);
                case "loot_table" -> validateLootTable(root, keyLineMap, errors, warnings, suggestions);
                case "predicate" -> validatePredicate(root, keyLineMap, errors, warnings, suggestions);
                case "advancement" -> validateAdvancement(root, keyLineMap, errors, warnings, suggestions);
                case "dimension" -> validateDimension(root, keyLineMap, errors, warnings, suggestions);
                case "dimension_type" -> validateDimensionType(root, keyLineMap, errors, warnings, suggestions);
                case "worldgen" -> validateWorldgen(root, keyLineMap, errors, warnings, suggestions);
                case "tag" -> validateTag(root, keyLineMap, errors, warnings, suggestions);
                case "blockstate" -> validateBlockstate(root, keyLineMap, errors, warnings, suggestions);
                case "model" -> validateModel(root, keyLineMap, errors, warnings, suggestions);
                // Both spellings route to one validator, and getSchema accepts the same pair, so a
                // new schema name has to be added to both switches.
                case "mcmeta", "pack_mcmeta" -> validatePackMcmeta(root, keyLineMap, errors, warnings, suggestions);
                default -> errors.add(new ValidationError(0, 0,
                        "Unknown schema type: " + schemaType, Severity.ERROR, "$"));
            }
        } catch (Exception e) {
            // The exception message is appended as-is, so its wording comes from Gson or from
            // whichever JsonElement accessor threw.
            errors.add(new ValidationError(0, 0,
                    "Failed to parse JSON: " + e.getMessage(), Severity.ERROR, "$"));
            return ValidationResult.failure(errors, warnings, suggestions);
        }

        // Success depends only on whether the errors list is empty, whatever severity each entry
        // carries. A validator that adds a Severity.WARN entry, such as one for an unknown loot
        // function, therefore still produces a failure, while notes in warnings or suggestions
        // never do.
        if (!errors.isEmpty()) {
            return ValidationResult.failure(errors, warnings, suggestions);
        }
        // On success the warnings and suggestions gathered during validation are still returned,
        // so callers can show advice even for valid input.
        return ValidationResult.success(warnings, suggestions);
    }

    /**
     * Validates a JSON file at the given path.
     *
     * @param file       path to the file
     * @param schemaType the schema type
     * @return ValidationResult
     */
    public ValidationResult validateFile(Path file, String schemaType) {
        try {
            // Files.readString decodes the whole file as UTF-8 at once, and bytes that are not
            // valid UTF-8 raise an IOException subtype that goes to the catch branch below.
            String content = Files.readString(file);
            return validate(content, schemaType);
        } catch (IOException e) {
            return ValidationResult.failure(
                    List.of(new ValidationError(0, 0,
                            "Failed to read file: " + e.getMessage(), Severity.ERROR, "$")),
                    List.of(), List.of()
            );
        }
    }

    /**
     * Returns the schema definition for the given type as a Map.
     *
     * @param schemaType the schema type
     * @return map describing the schema structure
     */
    public Map<String, Object> getSchema(String schemaType) {
        // A LinkedHashMap keeps 'type' as the first key, followed by 'required' where a case sets
        // it and then 'fields'. This method only describes a schema and checks nothing.
        Map<String, Object> schema = new LinkedHashMap<>();
        schema.put("type", schemaType);

        // An unknown name leaves the map holding only the 'type' entry. Unlike validate, nothing
        // guards against null here, so a null name throws NullPointerException from this switch.
        switch (schemaType) {
            case "recipe" -> {
                // Each 'required' list names the fields whose absence makes the matching validator
                // add an error. For example, a recipe without 'type', a loot table without 'pools'
                // and a dimension without 'type' or 'generator' all fail.
                schema.put("required", List.of("type"));
                // The recipe fields go in a LinkedHashMap and so keep the order written here,
                // whereas the Map.of tables in the other cases have no defined iteration order.
                Map<String, String> recipeFields = new LinkedHashMap<>();
                // VALID_RECIPE_TYPES is built with Set.of, whose iteration order is unspecified
                // and may differ between runs, so the order of names in this text is not stable
                // enough to compare in tests.
                recipeFields.put("type", "string - one of: " + String.join(", ", VALID_RECIPE_TYPES));
                recipeFields.put("group", "string (optional)");
                recipeFields.put("pattern", "array of strings 1-3 chars (shaped only)");
                recipeFields.put("key", "object mapping char to ingredient (shaped only)");
                recipeFields.put("ingredients", "array of ingredient objects (shapeless/blasting/etc)");
                recipeFields.put("result", "object with 'item' and 'count' (or 'id' for 1.21+)");
                recipeFields.put("experience", "number (smelting/blasting/smoking)");
                recipeFields.put("cookingtime", "number (smelting/blasting/smoking)");
                recipeFields.put("ingredient", "object (smelting/blasting/etc)");
                recipeFields.put("base", "ingredient object (smithing)");
                recipeFields.put("addition", "ingredient object (smithing)");
                recipeFields.put("template", "ingredient object (smithing 1.20+)");
                schema.put("fields", recipeFields);
            }
            case "loot_table" -> {
                schema.put("required", List.of("pools"));
                schema.put("fields", Map.of(
                        "type", "string - minecraft:generic, minecraft:block, etc.",
                        "pools", "array of pool objects",
                        "functions", "array of function objects (optional)",
                        "random_sequence", "resource location (optional)"
                ));
            }
            case "predicate" -> {
                schema.put("required", List.of("condition"));
                schema.put("fields", Map.of("condition", "string condition type"));
            }
            case "advancement" -> {
                schema.put("required", List.of("criteria"));
                schema.put("fields", Map.of(
                        "criteria", "object of criterion objects",
                        "display", "display object (optional)",
                        "parent", "resource location (optional)",
                        "rewards", "rewards object (optional)",
                        "requirements", "array of arrays (optional)",
                        "sends_telemetry_event", "boolean (optional)"
                ));
            }
            case "dimension" -> {
                schema.put("required", List.of("type", "generator"));
                schema.put("fields", Map.of(
                        "type", "dimension type resource location",
                        "generator", "chunk generator object"
                ));
            }
            case "dimension_type" -> {
                // The empty 'required' list matches validateDimensionType, which demands no field
                // and only checks the kind of the boolean ones.
                schema.put("required", List.of());
                Map<String, String> dimTypeFields = new LinkedHashMap<>();
                dimTypeFields.put("ultrawarm", "boolean");
                dimTypeFields.put("natural", "boolean");
                dimTypeFields.put("coordinate_scale", "double");
                dimTypeFields.put("has_skylight", "boolean");
                dimTypeFields.put("has_ceiling", "boolean");
                dimTypeFields.put("ambient_light", "float");
                dimTypeFields.put("fixed_time", "long (optional)");
                dimTypeFields.put("monster_spawn_light_level", "int");
                dimTypeFields.put("monster_spawn_block_light_limit", "int");
                dimTypeFields.put("piglin_safe", "boolean");
                dimTypeFields.put("bed_works", "boolean");
                dimTypeFields.put("respawn_anchor_works", "boolean");
                dimTypeFields.put("has_raids", "boolean");
                dimTypeFields.put("logical_height", "int");
                dimTypeFields.put("min_y", "int");
                dimTypeFields.put("height", "int");
                dimTypeFields.put("infiniburn", "tag resource location");
                dimTypeFields.put("effects", "resource location (optional)");
                dimTypeFields.put("music_volume", "float (optional)");
                schema.put("fields", dimTypeFields);
            }
            case "worldgen" -> {
                schema.put("required", List.of("type"));
                schema.put("fields", Map.of("type", "worldgen type"));
            }
            case "tag" -> {
                schema.put("required", List.of("values"));
                schema.put("fields", Map.of(
                        "values", "array of strings or objects",
                        "replace", "boolean (optional)"
                ));
            }
            case "blockstate" -> {
                // Blockstate and model have no 'required' entry because their validators ask for
                // one of two fields rather than a fixed field: 'variants' or 'multipart', and
                // 'parent' or 'elements'.
                schema.put("fields", Map.of(
                        "variants", "object of variant definitions",
                        "multipart", "array of multipart case objects"
                ));
            }
            case "model" -> {
                schema.put("fields", Map.of(
                        "parent", "resource location",
                        "textures", "object of texture variables",
                        "elements", "array of element objects",
                        "display", "display transforms (optional)",
                        "overrides", "array of override objects (optional)",
                        "gui_light", "string front/side (optional)",
                        "ambientocclusion", "boolean (optional)"
                ));
            }
            case "mcmeta", "pack_mcmeta" -> {
                schema.put("required", List.of("pack"));
                schema.put("fields", Map.of(
                        "pack", "object with pack_format (int) and description",
                        "overlays", "object (optional)",
                        "filter", "object (optional)",
                        "language", "object (optional for language files)"
                ));
            }
        }

        return schema;
    }

    // ==================== Key Line Map ====================

    /**
     * Builds a map of JSON keys to their line numbers by scanning for {@code "key":} patterns.
     *
     * @param json the JSON string
     * @return map of key name to line number (1-based)
     */
    private Map<String, Integer> buildKeyLineMap(String json) {
        // Keys are found with a regex over the raw text, line by line, not from the parsed tree.
        // This works even for text Gson later rejects, but it knows nothing about nesting or
        // string contents.
        Map<String, Integer> map = new HashMap<>();
        String[] lines = json.split("\n");
        for (int i = 0; i < lines.length; i++) {
            // KEY_LINE_PATTERN only accepts names made of word characters, so keys such as
            // "minecraft:foo" or "a-b" are never recorded. Quoted text inside a string value that
            // happens to look like "x": is recorded as if it were a key.
            Matcher m = KEY_LINE_PATTERN.matcher(lines[i]);
            while (m.find()) {
                // Only record the first occurrence of each key
                map.putIfAbsent(m.group(1), i + 1);
            }
        }
        return map;
    }

    /**
     * Returns the best-guess line number for an error related to a given key.
     *
     * @param keyLineMap the key-to-line map
     * @param key        the JSON key
     * @return line number, or 0 if unknown
     */
    private int lineForKey(Map<String, Integer> keyLineMap, String key) {
        // Returns 0 for a key never seen in the text, the same value used for errors with no known
        // line. Every caller passes 0 as the column, since the map records no columns.
        return keyLineMap.getOrDefault(key, 0);
    }

    // ==================== Recipe Validation ====================

    /**
     * Validates a Minecraft recipe JSON.
     */
    private void validateRecipe(JsonElement root, Map<String, Integer> keyLineMap,
                                 List<ValidationError> errors, List<String> warnings,
                                 List<String> suggestions) {
        // A root array, string or number stops here with one error, because every later check
        // reads fields of an object.
        if (!root.isJsonObject()) {
            errors.add(new ValidationError(0, 0, "Recipe must be a JSON object", Severity.ERROR, "$"));
            return;
        }

        // From here on, obj is the only view of the recipe that sub-validators and the result
        // check receive.
        JsonObject obj = root.getAsJsonObject();

        // Validate recipe type — always required
        if (!obj.has("type")) {
            // Without 'type' no sub-validator can be chosen, so the method returns at once and
            // neither the type-specific checks nor the result check run.
            errors.add(new ValidationError(0, 0, "Recipe must have a 'type' field", Severity.ERROR, "$.type"));
            return;
        }

        // getAsString turns a numeric or boolean 'type' into text, which then fails the set
        // lookup. An object or array value throws instead, and validate's catch reports it.
        String type = obj.get("type").getAsString();
        // An unknown type is recorded but does not stop the method. It then matches none of the
        // branches below, so only the shared 'result' check still applies.
        if (!VALID_RECIPE_TYPES.contains(type)) {
            errors.add(new ValidationError(lineForKey(keyLineMap, "type"), 0,
                    "Unknown recipe type: " + type, Severity.ERROR, "$.type"));
        }

        // Normalize type (strip minecraft: prefix for checks)
        String baseType = type.replace("minecraft:", "");

        // The replace removes every occurrence of "minecraft:", not only a leading one.
        // "minecraft:smelting" and "smelting" therefore both become "smelting" and reach the same
        // sub-validator.
        if (baseType.equals("crafting_shaped")) {
            validateShapedRecipe(obj, keyLineMap, errors, warnings);
        } else if (baseType.equals("crafting_shapeless")) {
            validateShapelessRecipe(obj, keyLineMap, errors, warnings);
        } else if (baseType.equals("smelting") || baseType.equals("blasting") ||
                   baseType.equals("smoking") || baseType.equals("campfire_cooking")) {
            // The four cooking types share one validator because the rules here treat their fields
            // the same way.
            validateCookingRecipe(obj, keyLineMap, errors, warnings);
        } else if (baseType.equals("stonecutting")) {
            validateStonecuttingRecipe(obj, keyLineMap, errors, warnings);
        } else if (baseType.equals("smithing")) {
            // Only smithing receives the suggestions list, since a missing 'template' is reported
            // there as advice rather than as an error.
            validateSmithingRecipe(obj, keyLineMap, errors, warnings, suggestions);
        }

        // Validate result format ('id' or 'item')
        if (obj.has("result")) {
            // The result shape is checked for every recipe type that supplies one. A missing
            // result was already reported by the type-specific validator, so a present but
            // malformed result is reported only by this call.
            validateItemResult(obj.get("result"), keyLineMap, "$.result", errors);
        }
    }

    /**
     * Shaped recipes need both 'pattern' and 'key'. Each row may be at most three characters,
     * every non-space character in the pattern must be defined in the key, and each key value must
     * be a valid ingredient.
     */
    private void validateShapedRecipe(JsonObject obj, Map<String, Integer> keyLineMap,
                                       List<ValidationError> errors, List<String> warnings) {
        // Validate pattern (array of strings, 1-3 chars each)
        if (!obj.has("pattern")) {
            // A missing 'pattern' returns before 'key' is checked, so a recipe missing both
            // reports only this one error. lineForKey gives 0 here because the absent key never
            // appears in the text.
            errors.add(new ValidationError(lineForKey(keyLineMap, "pattern"), 0,
                    "Shaped recipe requires 'pattern' array", Severity.ERROR, "$.pattern"));
            return;
        }

        // Returning on a missing 'key' also skips the result check below, so such a recipe reports
        // one error even if it has no result either.
        if (!obj.has("key")) {
            errors.add(new ValidationError(lineForKey(keyLineMap, "key"), 0,
                    "Shaped recipe requires 'key' object", Severity.ERROR, "$.key"));
            return;
        }

        JsonElement patternEl = obj.get("pattern");
        // A non-array pattern skips the row and key checks entirely but still falls through to the
        // 'result' check at the end.
        if (!patternEl.isJsonArray()) {
            errors.add(new ValidationError(lineForKey(keyLineMap, "pattern"), 0,
                    "'pattern' must be an array", Severity.ERROR, "$.pattern"));
        } else {
            JsonArray pattern = patternEl.getAsJsonArray();
            // Row count and row width are separate checks, and a four-row pattern still has all
            // its rows scanned. Example: ["###","# #","###","###"] reports "Pattern must have 1-3
            // rows, got 4" and no width error.
            if (pattern.isEmpty() || pattern.size() > 3) {
                errors.add(new ValidationError(lineForKey(keyLineMap, "pattern"), 0,
                        "Pattern must have 1-3 rows, got " + pattern.size(), Severity.ERROR, "$.pattern"));
            }
            // Validate each pattern row is at most 3 chars
            Set<Character> usedChars = new HashSet<>();
            for (int i = 0; i < pattern.size(); i++) {
                // getAsString accepts a numeric row as text and throws on an object or array row,
                // which validate then reports as a parse failure.
                String row = pattern.get(i).getAsString();
                // Row widths are checked one by one and never compared with each other, so rows of
                // different widths pass as long as each is at most three characters.
                if (row.length() > 3) {
                    errors.add(new ValidationError(lineForKey(keyLineMap, "pattern"), 0,
                            "Pattern row " + i + " exceeds 3 characters: '" + row + "'",
                            Severity.ERROR, "$.pattern[" + i + "]"));
                }
                // Spaces are empty slots and never need a key, while every other character,
                // including '#', is collected. Example: rows "AB " and " A" give usedChars {A, B}.
                for (char c : row.toCharArray()) {
                    if (c != ' ') {
                        usedChars.add(c);
                    }
                }
            }

            // Validate all used pattern chars have keys
            if (obj.has("key")) {
                // getAsJsonObject throws if 'key' is not an object, and validate's catch reports
                // that exception.
                JsonObject key = obj.getAsJsonObject("key");
                // The HashSet has no defined iteration order, so when several characters lack a
                // key their errors may come out in any order.
                for (char c : usedChars) {
                    if (!key.has(String.valueOf(c))) {
                        errors.add(new ValidationError(lineForKey(keyLineMap, "key"), 0,
                                "Key '" + c + "' used in pattern but not defined in key",
                                Severity.ERROR, "$.key"));
                    }
                }
                // Warn about unused keys
                for (String k : key.keySet()) {
                    // Only single-character keys can be reported as unused. A longer key such as
                    // "AB" can never match a pattern character, yet it gets no warning and is
                    // still checked as an ingredient below.
                    if (k.length() == 1 && !usedChars.contains(k.charAt(0))) {
                        warnings.add("Key '" + k + "' is defined but not used in pattern");
                    }
                    // Every key value, used or not, is passed to validateIngredient with a path
                    // such as "$.key.A".
                    validateIngredient(key.get(k), keyLineMap, "$.key." + k, errors);
                }
            }
        }

        // Validate result
        if (!obj.has("result")) {
            // The result check is reached whenever 'pattern' and 'key' both exist, even after
            // errors in the rows.
            errors.add(new ValidationError(lineForKey(keyLineMap, "result"), 0,
                    "Shaped recipe requires 'result'", Severity.ERROR, "$.result"));
        }
    }

    /**
     * Shapeless recipes need a non-empty 'ingredients' array whose items are all valid
     * ingredients, plus a 'result'.
     */
    private void validateShapelessRecipe(JsonObject obj, Map<String, Integer> keyLineMap,
                                          List<ValidationError> errors, List<String> warnings) {
        if (!obj.has("ingredients")) {
            errors.add(new ValidationError(lineForKey(keyLineMap, "ingredients"), 0,
                    "Shapeless recipe requires 'ingredients' array", Severity.ERROR, "$.ingredients"));
            // The early return also skips the result check, so a recipe without ingredients
            // reports only this error.
            return;
        }

        JsonElement ingEl = obj.get("ingredients");
        if (!ingEl.isJsonArray()) {
            errors.add(new ValidationError(lineForKey(keyLineMap, "ingredients"), 0,
                    "'ingredients' must be an array", Severity.ERROR, "$.ingredients"));
        } else {
            JsonArray ingredients = ingEl.getAsJsonArray();
            // An empty array is an error, but more than nine items is only a warning, so ten valid
            // ingredients with a result still give success with one warning.
            if (ingredients.isEmpty()) {
                errors.add(new ValidationError(lineForKey(keyLineMap, "ingredients"), 0,
                        "Shapeless recipe must have at least 1 ingredient", Severity.ERROR, "$.ingredients"));
            }
            if (ingredients.size() > 9) {
                warnings.add("Shapeless recipe has more than 9 ingredients");
            }
            for (int i = 0; i < ingredients.size(); i++) {
                // Each item's path carries its index: the third item is "$.ingredients[2]", and an
                // alternative nested inside it becomes "$.ingredients[2][0]".
                validateIngredient(ingredients.get(i), keyLineMap, "$.ingredients[" + i + "]", errors);
            }
        }

        if (!obj.has("result")) {
            errors.add(new ValidationError(lineForKey(keyLineMap, "result"), 0,
                    "Shapeless recipe requires 'result'", Severity.ERROR, "$.result"));
        }
    }

    /**
     * Smelting, blasting, smoking and campfire_cooking share this check. It requires one
     * 'ingredient' and a 'result', while 'experience' and 'cookingtime' are optional.
     */
    private void validateCookingRecipe(JsonObject obj, Map<String, Integer> keyLineMap,
                                        List<ValidationError> errors, List<String> warnings) {
        if (!obj.has("ingredient")) {
            errors.add(new ValidationError(lineForKey(keyLineMap, "ingredient"), 0,
                    "Cooking recipe requires 'ingredient'", Severity.ERROR, "$.ingredient"));
        } else {
            // The ingredient goes through the same rules as any other, so an array of alternatives
            // is accepted here as well.
            validateIngredient(obj.get("ingredient"), keyLineMap, "$.ingredient", errors);
        }

        if (!obj.has("result")) {
            errors.add(new ValidationError(lineForKey(keyLineMap, "result"), 0,
                    "Cooking recipe requires 'result'", Severity.ERROR, "$.result"));
        }

        // This only tests for a JSON primitive, so 0.35, "0.35" and true all pass, while an
        // object, an array or null fails.
        if (obj.has("experience") && !obj.get("experience").isJsonPrimitive()) {
            errors.add(new ValidationError(lineForKey(keyLineMap, "experience"), 0,
                    "'experience' must be a number", Severity.ERROR, "$.experience"));
        }

        // cookingtime follows the same primitive-only rule, so "200" passes as readily as 200.
        if (obj.has("cookingtime") && !obj.get("cookingtime").isJsonPrimitive()) {
            errors.add(new ValidationError(lineForKey(keyLineMap, "cookingtime"), 0,
                    "'cookingtime' must be a number", Severity.ERROR, "$.cookingtime"));
        }
    }

    /**
     * Stonecutting uses the cooking shape without the numeric fields: one 'ingredient' and a
     * 'result'.
     */
    private void validateStonecuttingRecipe(JsonObject obj, Map<String, Integer> keyLineMap,
                                             List<ValidationError> errors, List<String> warnings) {
        if (!obj.has("ingredient")) {
            errors.add(new ValidationError(lineForKey(keyLineMap, "ingredient"), 0,
                    "Stonecutting recipe requires 'ingredient'", Severity.ERROR, "$.ingredient"));
        } else {
            validateIngredient(obj.get("ingredient"), keyLineMap, "$.ingredient", errors);
        }

        if (!obj.has("result")) {
            errors.add(new ValidationError(lineForKey(keyLineMap, "result"), 0,
                    "Stonecutting recipe requires 'result'", Severity.ERROR, "$.result"));
        }
    }

    /**
     * Smithing needs 'base', 'addition' and 'result'. 'template' is optional, and leaving it out
     * only adds a suggestion.
     */
    private void validateSmithingRecipe(JsonObject obj, Map<String, Integer> keyLineMap,
                                         List<ValidationError> errors, List<String> warnings,
                                         List<String> suggestions) {
        // A missing template only produces a suggestion
        boolean hasTemplate = obj.has("template");
        boolean hasBase = obj.has("base");
        boolean hasAddition = obj.has("addition");

        // Each missing field is reported on its own, so a smithing recipe with none of the four
        // fields gets three errors and one suggestion.
        if (!hasBase) {
            errors.add(new ValidationError(lineForKey(keyLineMap, "base"), 0,
                    "Smithing recipe requires 'base'", Severity.ERROR, "$.base"));
        } else {
            validateIngredient(obj.get("base"), keyLineMap, "$.base", errors);
        }

        if (!hasAddition) {
            errors.add(new ValidationError(lineForKey(keyLineMap, "addition"), 0,
                    "Smithing recipe requires 'addition'", Severity.ERROR, "$.addition"));
        } else {
            validateIngredient(obj.get("addition"), keyLineMap, "$.addition", errors);
        }

        if (!obj.has("result")) {
            errors.add(new ValidationError(lineForKey(keyLineMap, "result"), 0,
                    "Smithing recipe requires 'result'", Severity.ERROR, "$.result"));
        }

        // The suggestion is added whether or not errors were found, so a failed result can still
        // carry it.
        if (!hasTemplate) {
            suggestions.add("Consider adding 'template' for 1.20+ smithing recipes");
        }
    }

    /**
     * Validates an ingredient in a recipe. Handles:
     * <ul>
     *   <li>Simple string: "minecraft:diamond"</li>
     *   <li>Object: {@code {"item": "minecraft:diamond"}}</li>
     *   <li>Tag object: {@code {"tag": "minecraft:planks"}}</li>
     *   <li>Array of ingredients (alternative items)</li>
     * </ul>
     */
    private void validateIngredient(JsonElement el, Map<String, Integer> keyLineMap,
                                     String path, List<ValidationError> errors) {
        if (el.isJsonPrimitive() && el.getAsJsonPrimitive().isString()) {
            String item = el.getAsString();
            // A blank string such as "" or "  " is an error, and any other text passes without a
            // format check.
            if (item.isBlank()) {
                errors.add(new ValidationError(0, 0, "Empty ingredient string at " + path,
                        Severity.ERROR, path));
            }
            return;
        }

        // Each element is checked with its index appended to the path. Arrays may nest to any
        // depth, and an empty array passes with no error.
        if (el.isJsonArray()) {
            JsonArray arr = el.getAsJsonArray();
            for (int i = 0; i < arr.size(); i++) {
                validateIngredient(arr.get(i), keyLineMap, path + "[" + i + "]", errors);
            }
            return;
        }

        // For objects, the first primitive among 'tag', 'item' and 'id' is enough, and other
        // fields are not examined. Example: {"tag": "minecraft:planks", "count": 2} passes at the
        // first test.
        if (el.isJsonObject()) {
            JsonObject obj = el.getAsJsonObject();
            // Tag ingredient
            if (obj.has("tag") && obj.get("tag").isJsonPrimitive()) {
                return;
            }
            // Item ingredient
            if (obj.has("item") && obj.get("item").isJsonPrimitive()) {
                return;
            }
            // ID as ingredient
            if (obj.has("id") && obj.get("id").isJsonPrimitive()) {
                return;
            }
            // Reached by an object in which none of the three fields is a primitive, such as
            // {"item": {"id": "x"}}. A number, boolean or null ingredient is neither string, array
            // nor object, so it reaches no branch and adds nothing.
            errors.add(new ValidationError(0, 0,
                    "Ingredient at " + path + " must have 'item', 'tag', or 'id' field",
                    Severity.ERROR, path));
        }
    }

    /**
     * Validates an item result which can be:
     * <ul>
     *   <li>{@code {"item": "minecraft:apple", "count": 1}}</li>
     *   <li>{@code {"id": "minecraft:apple", "count": 1}}</li>
     * </ul>
     */
    private void validateItemResult(JsonElement el, Map<String, Integer> keyLineMap,
                                     String path, List<ValidationError> errors) {
        // A result must be an object, so a bare string such as "minecraft:apple" is an error at
        // the given path.
        if (!el.isJsonObject()) {
            errors.add(new ValidationError(0, 0, "Result at " + path + " must be an object",
                    Severity.ERROR, path));
            return;
        }

        JsonObject obj = el.getAsJsonObject();
        // 'item' and 'id' are interchangeable here: either one as a primitive is enough, and
        // having both is not flagged.
        boolean hasItem = obj.has("item") && obj.get("item").isJsonPrimitive();
        boolean hasId = obj.has("id") && obj.get("id").isJsonPrimitive();

        if (!hasItem && !hasId) {
            errors.add(new ValidationError(0, 0,
                    "Result must have 'item' or 'id' field", Severity.ERROR, path));
        }

        // Count validation
        if (obj.has("count") && !obj.get("count").isJsonPrimitive()) {
            // 'count' is optional and, like the other numeric fields in this class, only has to be
            // a JSON primitive, so a string count passes.
            errors.add(new ValidationError(0, 0, "Result count must be a number",
                    Severity.ERROR, path + ".count"));
        }
    }

    // ==================== Loot Table Validation ====================

    /**
     * Validates a Minecraft loot table JSON.
     */
    private void validateLootTable(JsonElement root, Map<String, Integer> keyLineMap,
                                    List<ValidationError> errors, List<String> warnings,
                                    List<String> suggestions) {
        // A loot table root must be an object holding a 'pools' array, and each pool goes to
        // validatePool with its indexed path.
        if (!root.isJsonObject()) {
            errors.add(new ValidationError(0, 0, "Loot table must be a JSON object",
                    Severity.ERROR, "$"));
            return;
        }

        JsonObject obj = root.getAsJsonObject();

        // A missing 'pools' returns at once. An empty array passes, because the loop below simply
        // does not run.
        if (!obj.has("pools")) {
            errors.add(new ValidationError(0, 0, "Loot table must have 'pools'",
                    Severity.ERROR, "$.pools"));
            return;
        }

        JsonElement poolsEl = obj.get("pools");
        if (!poolsEl.isJsonArray()) {
            errors.add(new ValidationError(lineForKey(keyLineMap, "pools"), 0,
                    "'pools' must be an array", Severity.ERROR, "$.pools"));
        } else {
            JsonArray pools = poolsEl.getAsJsonArray();
            for (int i = 0; i < pools.size(); i++) {
                validatePool(pools.get(i), keyLineMap, "$.pools[" + i + "]", errors, warnings);
            }
        }
    }

    /**
     * Validates a single loot pool.
     */
    private void validatePool(JsonElement el, Map<String, Integer> keyLineMap,
                               String path, List<ValidationError> errors, List<String> warnings) {
        // A pool needs 'rolls' and an 'entries' array. 'bonus_rolls', 'conditions' and 'functions'
        // are optional.
        if (!el.isJsonObject()) {
            errors.add(new ValidationError(0, 0, "Pool must be an object", Severity.ERROR, path));
            return;
        }

        JsonObject pool = el.getAsJsonObject();

        // rolls is required
        if (!pool.has("rolls")) {
            // A missing 'rolls' does not stop the pool check, so the entries, conditions and
            // functions below are still examined.
            errors.add(new ValidationError(0, 0, "Pool must have 'rolls'",
                    Severity.ERROR, path + ".rolls"));
        } else {
            validateRolls(pool.get("rolls"), keyLineMap, path + ".rolls", errors);
        }

        // bonus_rolls
        if (pool.has("bonus_rolls")) {
            // bonus_rolls follows exactly the same number-or-object rules as rolls.
            validateRolls(pool.get("bonus_rolls"), keyLineMap, path + ".bonus_rolls", errors);
        }

        // entries
        if (!pool.has("entries")) {
            errors.add(new ValidationError(0, 0, "Pool must have 'entries'",
                    Severity.ERROR, path + ".entries"));
        } else {
            JsonElement entriesEl = pool.get("entries");
            // Only an array is walked. Entries given as a single object are reported here and not
            // descended into.
            if (!entriesEl.isJsonArray()) {
                errors.add(new ValidationError(0, 0, "'entries' must be an array",
                        Severity.ERROR, path + ".entries"));
            } else {
                JsonArray entries = entriesEl.getAsJsonArray();
                for (int i = 0; i < entries.size(); i++) {
                    validateEntry(entries.get(i), keyLineMap, path + ".entries[" + i + "]", errors, warnings);
                }
            }
        }

        // conditions (optional)
        if (pool.has("conditions")) {
            // Conditions and functions are walked only when they are arrays, and a value of any
            // other kind is passed over with no error.
            JsonElement condsEl = pool.get("conditions");
            if (condsEl.isJsonArray()) {
                JsonArray conds = condsEl.getAsJsonArray();
                for (int i = 0; i < conds.size(); i++) {
                    validateCondition(conds.get(i), keyLineMap, path + ".conditions[" + i + "]", errors);
                }
            }
        }

        // functions (optional)
        if (pool.has("functions")) {
            JsonElement funcsEl = pool.get("functions");
            if (funcsEl.isJsonArray()) {
                JsonArray funcs = funcsEl.getAsJsonArray();
                for (int i = 0; i < funcs.size(); i++) {
                    validateFunction(funcs.get(i), keyLineMap, path + ".functions[" + i + "]", errors);
                }
            }
        }
    }

    /**
     * Validates rolls in a pool. Can be a number or an object with min/max.
     */
    private void validateRolls(JsonElement el, Map<String, Integer> keyLineMap,
                                String path, List<ValidationError> errors) {
        // A number is read with getAsInt, which truncates toward zero: 2.7 becomes 2 and -0.5
        // becomes 0. So -0.5 passes the non-negative check while -1 fails.
        if (el.isJsonPrimitive() && el.getAsJsonPrimitive().isNumber()) {
            int rolls = el.getAsInt();
            if (rolls < 0) {
                errors.add(new ValidationError(0, 0, "Rolls must be non-negative",
                        Severity.ERROR, path));
            }
        } else if (el.isJsonObject()) {
            JsonObject rolls = el.getAsJsonObject();
            // Only the uniform form, which an object without 'type' is, must carry 'min' and 'max'.
            boolean uniform = !rolls.has("type") || rolls.get("type").getAsString().matches("(minecraft:)?uniform");
            // Example: {"min": 1} has no type, counts as uniform and fails for lacking 'max',
            // while {"type": "minecraft:binomial", "n": 3, "p": 0.5} needs neither bound.
            if (uniform && (!rolls.has("min") || !rolls.has("max"))) {
                errors.add(new ValidationError(0, 0,
                        "Rolls object must have 'min' and 'max'", Severity.ERROR, path));
            }
            // If it has a type field, validate it
            if (rolls.has("type")) {
                // The type is compared exactly and case-sensitively. An unlisted type such as
                // "minecraft:uniform_int" is added to errors with Severity.WARN rather than to
                // warnings.
                String rollType = rolls.get("type").getAsString();
                if (!rollType.equals("minecraft:uniform") && !rollType.equals("minecraft:binomial") &&
                    !rollType.equals("minecraft:constant") && !rollType.equals("uniform") &&
                    !rollType.equals("binomial") && !rollType.equals("constant")) {
                    errors.add(new ValidationError(0, 0, "Unknown rolls type: " + rollType,
                            Severity.WARN, path));
                }
            }
        } else {
            // A numeric string such as "2", a boolean or null is neither a number primitive nor an
            // object, so it lands here.
            errors.add(new ValidationError(0, 0, "Rolls must be a number or object",
                    Severity.ERROR, path));
        }
    }

    /**
     * Validates a loot pool entry.
     */
    private void validateEntry(JsonElement el, Map<String, Integer> keyLineMap,
                                String path, List<ValidationError> errors, List<String> warnings) {
        // An entry must be an object with a 'type'. Without one, the method returns before
        // conditions, functions, weight and quality are looked at.
        if (!el.isJsonObject()) {
            errors.add(new ValidationError(0, 0, "Entry must be an object", Severity.ERROR, path));
            return;
        }

        JsonObject entry = el.getAsJsonObject();

        // Type is required
        if (!entry.has("type")) {
            errors.add(new ValidationError(0, 0, "Entry must have 'type'",
                    Severity.ERROR, path + ".type"));
            return;
        }

        String entryType = entry.get("type").getAsString();
        // Unlike an unknown condition or function, an unknown entry type only adds a text warning
        // and so does not fail the result. Its name also matches none of the type-specific
        // branches below.
        if (!VALID_ENTRY_TYPES.contains(entryType)) {
            warnings.add("Unknown entry type: " + entryType + " at " + path);
        }

        // Normalize for type-specific validation
        String baseType = entryType.replace("minecraft:", "");

        // Each entry kind must name its target with at least one of a few fields, and only their
        // presence is checked, not the kind or content of their values.
        if (baseType.equals("item")) {
            // Accepts 'name', 'item' or 'id'
            if (!entry.has("name") && !entry.has("item") && !entry.has("id")) {
                errors.add(new ValidationError(0, 0,
                        "Item entry must have 'name' or 'item'", Severity.ERROR, path));
            }
        } else if (baseType.equals("tag")) {
            // Any one of 'name', 'tag' or 'expand' satisfies this check.
            if (!entry.has("name") && !entry.has("tag") && !entry.has("expand")) {
                errors.add(new ValidationError(0, 0,
                        "Tag entry must have 'name' or 'tag'", Severity.ERROR, path));
            }
        } else if (baseType.equals("loot_table")) {
            // A nested loot table may be given as 'name' or as 'value', and either one's presence
            // is enough.
            if (!entry.has("name") && !entry.has("value")) {
                errors.add(new ValidationError(0, 0,
                        "Loot table entry must have 'name' or 'value'", Severity.ERROR, path));
            }
        } else if (baseType.equals("dynamic")) {
            if (!entry.has("name")) {
                errors.add(new ValidationError(0, 0, "Dynamic entry must have 'name'",
                        Severity.ERROR, path));
            }
        } else if (baseType.equals("group") || baseType.equals("sequence") || baseType.equals("alternatives")) {
            // Container types — validate children
            if (!entry.has("children") && !entry.has("entries")) {
                // The error is recorded, but the method continues, so conditions, functions,
                // weight and quality of a childless container are still checked.
                errors.add(new ValidationError(0, 0,
                        baseType + " entry must have 'children' or 'entries'", Severity.ERROR, path));
            }
            // When both keys exist, 'children' wins and 'entries' is ignored. When neither exists
            // the lookup yields null, which the next test guards against.
            JsonElement childrenEl = entry.has("children") ? entry.get("children") : entry.get("entries");
            if (childrenEl != null && childrenEl.isJsonArray()) {
                JsonArray children = childrenEl.getAsJsonArray();
                for (int i = 0; i < children.size(); i++) {
                    // Child paths always use ".children[i]", even when the list came from
                    // 'entries', and the recursion follows the nesting to any depth. Example: the
                    // second child of the first pool's first entry is
                    // "$.pools[0].entries[0].children[1]".
                    validateEntry(children.get(i), keyLineMap, path + ".children[" + i + "]", errors, warnings);
                }
            }
        }

        // conditions (optional)
        if (entry.has("conditions")) {
            // Entry conditions and functions use the same rules as the pool-level ones, including
            // silently passing over a value that is not an array.
            JsonElement condsEl = entry.get("conditions");
            if (condsEl.isJsonArray()) {
                JsonArray conds = condsEl.getAsJsonArray();
                for (int i = 0; i < conds.size(); i++) {
                    validateCondition(conds.get(i), keyLineMap, path + ".conditions[" + i + "]", errors);
                }
            }
        }

        // functions (optional)
        if (entry.has("functions")) {
            JsonElement funcsEl = entry.get("functions");
            if (funcsEl.isJsonArray()) {
                JsonArray funcs = funcsEl.getAsJsonArray();
                for (int i = 0; i < funcs.size(); i++) {
                    validateFunction(funcs.get(i), keyLineMap, path + ".functions[" + i + "]", errors);
                }
            }
        }

        // weight and quality (optional)
        if (entry.has("weight") && !entry.get("weight").isJsonPrimitive()) {
            // Weight and quality only have to be JSON primitives, so a string or boolean weight
            // passes, while an object, array or null fails.
            errors.add(new ValidationError(0, 0, "Entry weight must be a number",
                    Severity.ERROR, path + ".weight"));
        }
        if (entry.has("quality") && !entry.get("quality").isJsonPrimitive()) {
            errors.add(new ValidationError(0, 0, "Entry quality must be a number",
                    Severity.ERROR, path + ".quality"));
        }
    }

    /**
     * Validates a loot table condition.
     */
    private boolean validateCondition(JsonElement el, Map<String, Integer> keyLineMap,
                                       String path, List<ValidationError> errors) {
        // Returns false when the condition is not an object or has no 'condition' field, and true
        // otherwise, even when the condition type is unknown.
        if (!el.isJsonObject()) {
            errors.add(new ValidationError(0, 0, "Condition must be an object", Severity.ERROR, path));
            return false;
        }

        JsonObject cond = el.getAsJsonObject();

        if (!cond.has("condition")) {
            errors.add(new ValidationError(0, 0, "Condition must have 'condition' field",
                    Severity.ERROR, path));
            return false;
        }

        // getAsString turns a numeric or boolean condition name into text. An object or array
        // throws, and validate's catch reports it.
        String condType = cond.get("condition").getAsString();
        // The lookup is exact, so "minecraft:killed_by_player" and "killed_by_player" are both
        // known but "Minecraft:killed_by_player" is not. An unknown name is stored in errors with
        // Severity.WARN.
        if (!VALID_CONDITIONS.contains(condType)) {
            errors.add(new ValidationError(0, 0, "Unknown condition type: " + condType,
                    Severity.WARN, path));
        }
        return true;
    }

    /**
     * Validates a loot table function.
     */
    private boolean validateFunction(JsonElement el, Map<String, Integer> keyLineMap,
                                      String path, List<ValidationError> errors) {
        // Uses the same structure as validateCondition, but with the field named 'function' and
        // the VALID_FUNCTIONS set.
        if (!el.isJsonObject()) {
            errors.add(new ValidationError(0, 0, "Function must be an object", Severity.ERROR, path));
            return false;
        }

        JsonObject func = el.getAsJsonObject();

        if (!func.has("function")) {
            errors.add(new ValidationError(0, 0, "Function must have 'function' field",
                    Severity.ERROR, path));
            return false;
        }

        String funcType = func.get("function").getAsString();
        // Both the prefixed and unprefixed forms of each function are listed, so "set_count" and
        // "minecraft:set_count" are treated alike.
        if (!VALID_FUNCTIONS.contains(funcType)) {
            errors.add(new ValidationError(0, 0, "Unknown function type: " + funcType,
                    Severity.WARN, path));
        }
        return true;
    }

    // ==================== Predicate Validation ====================

    /**
     * Validates a predicate JSON file.
     */
    private void validatePredicate(JsonElement root, Map<String, Integer> keyLineMap,
                                    List<ValidationError> errors, List<String> warnings,
                                    List<String> suggestions) {
        // A predicate here is a single object whose 'condition' names its type, so a root array
        // holding several predicates is rejected by this first check.
        if (!root.isJsonObject()) {
            errors.add(new ValidationError(0, 0, "Predicate must be a JSON object",
                    Severity.ERROR, "$"));
            return;
        }

        JsonObject obj = root.getAsJsonObject();

        if (!obj.has("condition")) {
            errors.add(new ValidationError(0, 0, "Predicate must have 'condition'",
                    Severity.ERROR, "$.condition"));
            return;
        }

        // Only the top-level condition name is read, and fields nested inside the predicate, such
        // as a term of 'inverted', are not examined.
        String condition = obj.get("condition").getAsString();
        // An unknown condition here goes to warnings, so the result stays successful. The same
        // name inside a loot pool or entry goes to errors and fails.
        if (!VALID_CONDITIONS.contains(condition)) {
            warnings.add("Unknown predicate condition: " + condition);
        }
    }

    // ==================== Advancement Validation ====================

    /**
     * Validates a Minecraft advancement JSON.
     */
    private void validateAdvancement(JsonElement root, Map<String, Integer> keyLineMap,
                                      List<ValidationError> errors, List<String> warnings,
                                      List<String> suggestions) {
        // An advancement needs a non-empty 'criteria' object whose criteria each have a 'trigger'.
        // display, parent, rewards and requirements are checked only when present, and a missing
        // display only adds a suggestion.
        if (!root.isJsonObject()) {
            errors.add(new ValidationError(0, 0, "Advancement must be a JSON object",
                    Severity.ERROR, "$"));
            return;
        }

        JsonObject obj = root.getAsJsonObject();

        // criteria is required
        if (!obj.has("criteria")) {
            errors.add(new ValidationError(0, 0, "Advancement must have 'criteria'",
                    Severity.ERROR, "$.criteria"));
        } else {
            JsonElement criteriaEl = obj.get("criteria");
            if (!criteriaEl.isJsonObject()) {
                errors.add(new ValidationError(lineForKey(keyLineMap, "criteria"), 0,
                        "'criteria' must be an object", Severity.ERROR, "$.criteria"));
            } else {
                JsonObject criteria = criteriaEl.getAsJsonObject();
                // An empty criteria object is an error, but the loop below still runs and simply
                // has nothing to check.
                if (criteria.isEmpty()) {
                    errors.add(new ValidationError(lineForKey(keyLineMap, "criteria"), 0,
                            "'criteria' object is empty", Severity.ERROR, "$.criteria"));
                }
                // Only criteria that are objects are inspected, so a criterion given as a string
                // or number is passed over without an error.
                for (String key : criteria.keySet()) {
                    JsonElement criterion = criteria.get(key);
                    if (criterion.isJsonObject()) {
                        JsonObject critObj = criterion.getAsJsonObject();
                        if (!critObj.has("trigger")) {
                            errors.add(new ValidationError(0, 0,
                                    "Criterion '" + key + "' must have 'trigger'",
                                    Severity.ERROR, "$.criteria." + key));
                        }
                    }
                }
            }
        }

        // display (optional)
        if (obj.has("display")) {
            JsonElement displayEl = obj.get("display");
            if (!displayEl.isJsonObject()) {
                errors.add(new ValidationError(lineForKey(keyLineMap, "display"), 0,
                        "'display' must be an object", Severity.ERROR, "$.display"));
            } else {
                JsonObject display = displayEl.getAsJsonObject();

                // title, description and icon are each reported separately, so an empty display
                // object yields three errors.
                if (!display.has("title")) {
                    errors.add(new ValidationError(0, 0, "Display must have 'title'",
                            Severity.ERROR, "$.display.title"));
                }
                if (!display.has("description")) {
                    errors.add(new ValidationError(0, 0, "Display must have 'description'",
                            Severity.ERROR, "$.display.description"));
                }
                if (!display.has("icon")) {
                    errors.add(new ValidationError(0, 0, "Display must have 'icon'",
                            Severity.ERROR, "$.display.icon"));
                } else {
                    // An icon that is not an object, such as a bare string, is accepted without
                    // further checks.
                    JsonElement iconEl = display.get("icon");
                    if (iconEl.isJsonObject()) {
                        JsonObject icon = iconEl.getAsJsonObject();
                        // An icon object needs either 'id' or 'item', matching the two result
                        // spellings accepted for recipes.
                        if (!icon.has("id") && !icon.has("item")) {
                            errors.add(new ValidationError(0, 0, "Icon must have 'id' or 'item'",
                                    Severity.ERROR, "$.display.icon"));
                        }
                    }
                }

                // frame type
                if (display.has("frame")) {
                    // The frame must be exactly "task", "challenge" or "goal" in lower case, so
                    // "Goal" is rejected. An object or array frame throws from getAsString, and
                    // validate's catch reports it.
                    String frame = display.get("frame").getAsString();
                    if (!VALID_FRAME_TYPES.contains(frame)) {
                        errors.add(new ValidationError(0, 0, "Invalid frame type: " + frame +
                                ". Must be task, challenge, or goal",
                                Severity.ERROR, "$.display.frame"));
                    }
                }
            }
        } else {
            // Only a missing display produces this suggestion. A malformed display produces errors
            // instead.
            suggestions.add("Consider adding a 'display' for the advancement");
        }

        // parent (optional, must not be blank)
        if (obj.has("parent")) {
            JsonElement parentEl = obj.get("parent");
            // Only a blank string parent is an error. A numeric parent reads as non-blank text,
            // and a parent object or array is not a primitive, so both pass.
            if (parentEl.isJsonPrimitive() && parentEl.getAsString().isBlank()) {
                errors.add(new ValidationError(lineForKey(keyLineMap, "parent"), 0,
                        "'parent' must not be empty", Severity.ERROR, "$.parent"));
            }
        }

        // rewards (optional)
        if (obj.has("rewards")) {
            JsonElement rewardsEl = obj.get("rewards");
            // Only the kind of 'rewards' is checked; what it holds is not examined.
            if (!rewardsEl.isJsonObject()) {
                errors.add(new ValidationError(lineForKey(keyLineMap, "rewards"), 0,
                        "'rewards' must be an object", Severity.ERROR, "$.rewards"));
            }
        }

        // requirements (optional)
        if (obj.has("requirements")) {
            JsonElement reqsEl = obj.get("requirements");
            // Each element of 'requirements' must itself be an array. A 'requirements' value that
            // is not an array at all is passed over, and the names inside the inner arrays are not
            // compared with the criteria keys.
            if (reqsEl.isJsonArray()) {
                JsonArray reqs = reqsEl.getAsJsonArray();
                for (int i = 0; i < reqs.size(); i++) {
                    if (!reqs.get(i).isJsonArray()) {
                        errors.add(new ValidationError(0, 0,
                                "Requirements[" + i + "] must be an array",
                                Severity.ERROR, "$.requirements[" + i + "]"));
                    }
                }
            }
        }
    }

    // ==================== Dimension Validation ====================

    /**
     * Validates a dimension JSON file.
     */
    private void validateDimension(JsonElement root, Map<String, Integer> keyLineMap,
                                    List<ValidationError> errors, List<String> warnings,
                                    List<String> suggestions) {
        // A dimension needs both 'type' and 'generator', and each missing one is reported without
        // stopping the other check.
        if (!root.isJsonObject()) {
            errors.add(new ValidationError(0, 0, "Dimension must be a JSON object",
                    Severity.ERROR, "$"));
            return;
        }

        JsonObject obj = root.getAsJsonObject();

        if (!obj.has("type")) {
            errors.add(new ValidationError(0, 0, "Dimension must have 'type'",
                    Severity.ERROR, "$.type"));
        }

        if (!obj.has("generator")) {
            errors.add(new ValidationError(0, 0, "Dimension must have 'generator'",
                    Severity.ERROR, "$.generator"));
        } else {
            JsonElement genEl = obj.get("generator");
            // Only an object generator is inspected for its 'type'. A generator given as a string
            // or array produces no error.
            if (genEl.isJsonObject()) {
                JsonObject generator = genEl.getAsJsonObject();
                if (!generator.has("type")) {
                    errors.add(new ValidationError(0, 0,
                            "Generator must have 'type'", Severity.ERROR, "$.generator.type"));
                }
            }
        }
    }

    // ==================== Dimension Type Validation ====================

    /**
     * Validates a dimension type JSON file.
     */
    private void validateDimensionType(JsonElement root, Map<String, Integer> keyLineMap,
                                        List<ValidationError> errors, List<String> warnings,
                                        List<String> suggestions) {
        // Only the eight boolean fields named below are examined. The numeric fields that
        // getSchema lists are never read.
        if (!root.isJsonObject()) {
            errors.add(new ValidationError(0, 0, "Dimension type must be a JSON object",
                    Severity.ERROR, "$"));
            return;
        }

        JsonObject obj = root.getAsJsonObject();

        // Boolean fields
        String[] boolFields = {"ultrawarm", "natural", "has_skylight", "has_ceiling",
                "piglin_safe", "bed_works", "respawn_anchor_works", "has_raids"};
        for (String field : boolFields) {
            // The test is for a primitive, not for a boolean, so 1 or "yes" passes while an
            // object, array or null gets the entry. That entry has Severity.WARN but still goes
            // into errors.
            if (obj.has(field) && !obj.get(field).isJsonPrimitive()) {
                errors.add(new ValidationError(lineForKey(keyLineMap, field), 0,
                        "'" + field + "' should be a boolean", Severity.WARN, "$." + field));
            }
        }
    }

    // ==================== Worldgen Validation ====================

    /**
     * Validates a worldgen JSON file.
     */
    private void validateWorldgen(JsonElement root, Map<String, Integer> keyLineMap,
                                   List<ValidationError> errors, List<String> warnings,
                                   List<String> suggestions) {
        // Any object with a 'type' passes, whatever that value is and whatever else the object
        // holds.
        if (!root.isJsonObject()) {
            errors.add(new ValidationError(0, 0, "Worldgen must be a JSON object",
                    Severity.ERROR, "$"));
            return;
        }

        JsonObject obj = root.getAsJsonObject();

        if (!obj.has("type")) {
            errors.add(new ValidationError(0, 0, "Worldgen must have 'type'",
                    Severity.ERROR, "$.type"));
        }
    }

    // ==================== Tag Validation ====================

    /**
     * Validates a tag JSON file.
     */
    private void validateTag(JsonElement root, Map<String, Integer> keyLineMap,
                              List<ValidationError> errors, List<String> warnings,
                              List<String> suggestions) {
        if (!root.isJsonObject()) {
            errors.add(new ValidationError(0, 0, "Tag must be a JSON object",
                    Severity.ERROR, "$"));
            return;
        }

        JsonObject obj = root.getAsJsonObject();

        // A missing or non-array 'values' returns at once, because the per-value loop needs an
        // array.
        if (!obj.has("values")) {
            errors.add(new ValidationError(0, 0, "Tag must have 'values' array",
                    Severity.ERROR, "$.values"));
            return;
        }

        JsonElement valuesEl = obj.get("values");
        if (!valuesEl.isJsonArray()) {
            errors.add(new ValidationError(lineForKey(keyLineMap, "values"), 0,
                    "'values' must be an array", Severity.ERROR, "$.values"));
            return;
        }

        JsonArray values = valuesEl.getAsJsonArray();
        // An empty array only adds a warning, so {"values": []} validates successfully.
        if (values.isEmpty()) {
            warnings.add("Tag 'values' array is empty");
        }

        // Validate each value is a string or object
        for (int i = 0; i < values.size(); i++) {
            JsonElement val = values.get(i);
            // An object value avoids the warning if it has 'id' or 'required', so {"required":
            // false} alone is enough. Object values never produce errors.
            if (val.isJsonObject()) {
                JsonObject valObj = val.getAsJsonObject();
                if (!valObj.has("id") && !valObj.has("required")) {
                    warnings.add("Tag value at index " + i + " has unexpected format");
                }
            } else if (!val.isJsonPrimitive() || !val.getAsJsonPrimitive().isString()) {
                // Strings pass without any check of their content, while numbers, booleans, null
                // and nested arrays are errors. Example: ["minecraft:stone", 5] reports
                // "$.values[1]".
                errors.add(new ValidationError(0, 0,
                        "Tag value at index " + i + " must be a string or object",
                        Severity.ERROR, "$.values[" + i + "]"));
            }
        }
    }

    // ==================== Blockstate Validation ====================

    /**
     * Validates a blockstate JSON file.
     */
    private void validateBlockstate(JsonElement root, Map<String, Integer> keyLineMap,
                                     List<ValidationError> errors, List<String> warnings,
                                     List<String> suggestions) {
        // A blockstate root must be an object that provides variants, multipart or both.
        if (!root.isJsonObject()) {
            errors.add(new ValidationError(0, 0, "Blockstate must be a JSON object",
                    Severity.ERROR, "$"));
            return;
        }

        JsonObject obj = root.getAsJsonObject();

        boolean hasVariants = obj.has("variants");
        boolean hasMultipart = obj.has("multipart");

        // Having both 'variants' and 'multipart' is not flagged. Only the absence of both, or a
        // wrong kind for whichever one is present, is an error.
        if (!hasVariants && !hasMultipart) {
            errors.add(new ValidationError(0, 0,
                    "Blockstate must have 'variants' or 'multipart'", Severity.ERROR, "$"));
        }

        if (hasVariants && !obj.get("variants").isJsonObject()) {
            errors.add(new ValidationError(lineForKey(keyLineMap, "variants"), 0,
                    "'variants' must be an object", Severity.ERROR, "$.variants"));
        }

        if (hasMultipart && !obj.get("multipart").isJsonArray()) {
            errors.add(new ValidationError(lineForKey(keyLineMap, "multipart"), 0,
                    "'multipart' must be an array", Severity.ERROR, "$.multipart"));
        }
    }

    // ==================== Model Validation ====================

    /**
     * Validates a model JSON file.
     */
    private void validateModel(JsonElement root, Map<String, Integer> keyLineMap,
                                List<ValidationError> errors, List<String> warnings,
                                List<String> suggestions) {
        // A model root must be an object with 'parent' or 'elements'. 'textures' is recommended,
        // and 'elements' must be an array when present.
        if (!root.isJsonObject()) {
            errors.add(new ValidationError(0, 0, "Model must be a JSON object",
                    Severity.ERROR, "$"));
            return;
        }

        JsonObject obj = root.getAsJsonObject();

        boolean hasParent = obj.has("parent");
        boolean hasElements = obj.has("elements");

        if (!hasParent && !hasElements) {
            errors.add(new ValidationError(0, 0,
                    "Model must have 'parent' or 'elements'", Severity.ERROR, "$"));
        }

        // A model without textures only gets a text warning, so it can still validate
        // successfully.
        if (!obj.has("textures")) {
            warnings.add("Model should have 'textures'");
        }

        if (hasElements && !obj.get("elements").isJsonArray()) {
            errors.add(new ValidationError(lineForKey(keyLineMap, "elements"), 0,
                    "'elements' must be an array", Severity.ERROR, "$.elements"));
        }
    }

    // ==================== pack.mcmeta Validation ====================

    /**
     * Validates a pack.mcmeta file.
     */
    private void validatePackMcmeta(JsonElement root, Map<String, Integer> keyLineMap,
                                     List<ValidationError> errors, List<String> warnings,
                                     List<String> suggestions) {
        // pack.mcmeta needs a 'pack' object holding a numeric 'pack_format' and a 'description'.
        // 'supported_formats' is optional.
        if (!root.isJsonObject()) {
            errors.add(new ValidationError(0, 0, "pack.mcmeta must be a JSON object",
                    Severity.ERROR, "$"));
            return;
        }

        JsonObject obj = root.getAsJsonObject();

        // A missing or non-object 'pack' returns at once, because every remaining check reads
        // fields inside it.
        if (!obj.has("pack")) {
            errors.add(new ValidationError(0, 0, "pack.mcmeta must have 'pack'",
                    Severity.ERROR, "$.pack"));
            return;
        }

        JsonElement packEl = obj.get("pack");
        if (!packEl.isJsonObject()) {
            errors.add(new ValidationError(lineForKey(keyLineMap, "pack"), 0,
                    "'pack' must be an object", Severity.ERROR, "$.pack"));
            return;
        }

        JsonObject pack = packEl.getAsJsonObject();

        if (!pack.has("pack_format")) {
            errors.add(new ValidationError(0, 0, "Pack must have 'pack_format'",
                    Severity.ERROR, "$.pack.pack_format"));
        } else {
            JsonElement formatEl = pack.get("pack_format");
            // pack_format must be a number primitive, which is stricter than the other numeric
            // checks in this class: "15" as a string fails here.
            if (!formatEl.isJsonPrimitive() || !formatEl.getAsJsonPrimitive().isNumber()) {
                errors.add(new ValidationError(0, 0, "'pack_format' must be a number",
                        Severity.ERROR, "$.pack.pack_format"));
            }
        }

        // Only the presence of 'description' is checked, so a string, a text-component object or
        // any other JSON value is accepted.
        if (!pack.has("description")) {
            errors.add(new ValidationError(0, 0, "Pack must have 'description'",
                    Severity.ERROR, "$.pack.description"));
        }

        // supported_formats (optional)
        if (pack.has("supported_formats")) {
            // An object has its two bounds checked for being primitives, a plain number passes,
            // and an array passes without its elements being looked at.
            JsonElement sf = pack.get("supported_formats");
            if (sf.isJsonObject()) {
                JsonObject sfObj = sf.getAsJsonObject();
                if (sfObj.has("min_inclusive") && !sfObj.get("min_inclusive").isJsonPrimitive()) {
                    errors.add(new ValidationError(0, 0, "'min_inclusive' must be a number",
                            Severity.ERROR, "$.pack.supported_formats.min_inclusive"));
                }
                if (sfObj.has("max_inclusive") && !sfObj.get("max_inclusive").isJsonPrimitive()) {
                    errors.add(new ValidationError(0, 0, "'max_inclusive' must be a number",
                            Severity.ERROR, "$.pack.supported_formats.max_inclusive"));
                }
            } else if (sf.isJsonPrimitive() && sf.getAsJsonPrimitive().isNumber()) {
                // A plain number is accepted as is
            } else if (!sf.isJsonArray()) {
                // Strings, booleans and null are the kinds of value that end up here.
                errors.add(new ValidationError(0, 0,
                        "'supported_formats' must be a number, array, or object",
                        Severity.ERROR, "$.pack.supported_formats"));
            }
        }
    }
}
