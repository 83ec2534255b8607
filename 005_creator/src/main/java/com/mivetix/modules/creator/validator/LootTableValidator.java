/*
 * Checks a parsed Gson loot table tree for structural problems and reports them as a
 * ValidationResult built from ValidationError entries, warning strings and suggestion strings.
 * validate walks the root fields and then each pool, passing rolls and bonus_rolls to
 * validateRolls, each entry to validateEntry, each condition to validateCondition and each
 * function to validateFunction. The helpers either add to lists owned by the current validate call
 * or return their own findings, which validate wraps with a path such as $.pools[0].entries[2].
 * The class keeps no mutable state; its fields are fixed sets of accepted names, each with both
 * the minecraft: prefixed and the unprefixed spelling. Only shape and names are checked, not
 * whether referenced items, tags or tables exist.
 */
package com.mivetix.modules.creator.validator;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Validates Minecraft loot table JSON structure.
 */
public class LootTableValidator {

    /**
     * Condition names accepted by validateCondition; matching is exact and case-sensitive, so
     * "Minecraft:random_chance" is rejected while "random_chance" and "minecraft:random_chance"
     * both pass.
     */
    private static final Set<String> VALID_CONDITIONS = Set.of(
        "minecraft:survives_explosion", "minecraft:random_chance",
        "minecraft:random_chance_with_looting", "minecraft:match_tool",
        "minecraft:table_bonus", "minecraft:killed_by_player",
        "minecraft:entity_properties", "minecraft:location_check",
        "minecraft:weather_check", "minecraft:time_check",
        "minecraft:value_check", "minecraft:block_state_property",
        "minecraft:damage_source_properties", "minecraft:enchantment_active_check",
        "minecraft:inverted", "minecraft:alternative", "minecraft:reference",
        // Short forms
        "survives_explosion", "random_chance", "random_chance_with_looting",
        "match_tool", "table_bonus", "killed_by_player", "entity_properties",
        "location_check", "weather_check", "time_check", "value_check",
        "block_state_property", "damage_source_properties",
        "enchantment_active_check", "inverted", "alternative", "reference"
    );

    /**
     * Function names; a name outside this set is reported by validateFunction with WARN severity
     * rather than ERROR, and the function-specific checks still run on the unprefixed name.
     */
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
        "minecraft:copy_components", "minecraft:filtered", "minecraft:limit_count",
        "minecraft:modify_contents", "minecraft:set_banner_pattern",
        "minecraft:set_firework_explosion", "minecraft:set_fireworks",
        "minecraft:set_ominous_bottle_amplifier", "minecraft:sequence",
        "minecraft:toggle_tooltips",
        // Short forms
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

    /**
     * Entry types; an unlisted type adds an "Unknown entry type" message, after which the
     * type-specific switch finds no matching case and adds nothing more.
     */
    private static final Set<String> VALID_ENTRY_TYPES = Set.of(
        "minecraft:item", "minecraft:tag", "minecraft:loot_table",
        "minecraft:group", "minecraft:sequence", "minecraft:dynamic",
        "minecraft:empty", "minecraft:alternatives",
        "item", "tag", "loot_table", "group", "sequence", "dynamic",
        "empty", "alternatives"
    );

    /**
     * Number-provider types for rolls and counts; an unlisted type only produces a warning string,
     * never an error.
     */
    private static final Set<String> VALID_ROLL_TYPES = Set.of(
        "minecraft:uniform", "minecraft:binomial", "minecraft:constant",
        "uniform", "binomial", "constant"
    );

    /**
     * Validate a loot table JSON element.
     */
    public ValidationResult validate(JsonElement root) {
        // These lists belong to this call alone; helpers add to errors and warnings directly, and
        // all three are handed to the result at the end.
        List<ValidationError> errors = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        List<String> suggestions = new ArrayList<>();

        // Only a Java null reaches this branch; a JSON null literal parsed by Gson is a JsonNull,
        // which fails the object check below instead.
        if (root == null) {
            return ValidationResult.failure(
                List.of(new ValidationError(0, 0, "Loot table is null", Severity.ERROR, "$")),
                warnings, suggestions);
        }

        if (!root.isJsonObject()) {
            return ValidationResult.failure(
                List.of(new ValidationError(0, 0, "Loot table must be a JSON object", Severity.ERROR, "$")),
                warnings, suggestions);
        }

        JsonObject obj = root.getAsJsonObject();

        // Check optional 'type' field
        if (obj.has("type")) {
            // Apart from the JSON kind, only blankness is checked; any non-blank string is accepted as the type.
            if (!obj.get("type").isJsonPrimitive()) {
                errors.add(new ValidationError(0, 0, "Loot table type must be a string", Severity.ERROR, "$.type"));
            } else if (obj.get("type").getAsString().isBlank()) {
                errors.add(new ValidationError(0, 0, "Loot table type is empty", Severity.ERROR, "$.type"));
            }
        } else {
            // A missing type is only a suggestion, so on its own it never makes the result fail.
            suggestions.add("Consider specifying a 'type' (defaults to minecraft:generic)");
        }

        // Check optional 'random_sequence'
        if (obj.has("random_sequence")) {
            // Any primitive passes this test, so a number or boolean is accepted here as well as a
            // string.
            if (!obj.get("random_sequence").isJsonPrimitive()) {
                errors.add(new ValidationError(0, 0, "'random_sequence' must be a string", Severity.ERROR, "$.random_sequence"));
            }
        }

        // Check optional 'functions' at root level
        if (obj.has("functions")) {
            // Root functions are checked before pools, so their errors are kept in the result even
            // when the pools checks below return early.
            JsonElement funcsEl = obj.get("functions");
            if (!funcsEl.isJsonArray()) {
                errors.add(new ValidationError(0, 0, "'functions' must be an array", Severity.ERROR, "$.functions"));
            } else {
                JsonArray funcs = funcsEl.getAsJsonArray();
                for (int i = 0; i < funcs.size(); i++) {
                    // The index goes into the path, so the third function is reported at
                    // $.functions[2]; the boolean returned by validateFunction is ignored and only
                    // what it adds to errors matters.
                    validateFunction(funcs.get(i), "$.functions[" + i + "]", errors);
                }
            }
        }

        // Pools are required
        if (!obj.has("pools")) {
            // Without pools nothing further can be checked, so the result fails at once, carrying
            // every error gathered so far.
            errors.add(new ValidationError(0, 0, "Loot table must have 'pools'", Severity.ERROR, "$.pools"));
            return ValidationResult.failure(errors, warnings, suggestions);
        }

        JsonElement poolsEl = obj.get("pools");
        if (!poolsEl.isJsonArray()) {
            errors.add(new ValidationError(0, 0, "'pools' must be an array", Severity.ERROR, "$.pools"));
            return ValidationResult.failure(errors, warnings, suggestions);
        }

        JsonArray pools = poolsEl.getAsJsonArray();
        // An empty array is an error but not an early return; the loop below simply runs zero
        // times.
        if (pools.isEmpty()) {
            errors.add(new ValidationError(0, 0, "Loot table must have at least one pool", Severity.ERROR, "$.pools"));
        }

        for (int i = 0; i < pools.size(); i++) {
            JsonElement poolEl = pools.get(i);
            // A non-object pool is reported and skipped with continue, so the remaining pools are
            // still checked.
            if (!poolEl.isJsonObject()) {
                errors.add(new ValidationError(0, 0, "Pool " + i + " must be an object", Severity.ERROR, "$.pools[" + i + "]"));
                continue;
            }

            JsonObject pool = poolEl.getAsJsonObject();

            // Pool must have 'rolls'
            if (!pool.has("rolls")) {
                errors.add(new ValidationError(0, 0, "Pool " + i + " must have 'rolls'", Severity.ERROR, "$.pools[" + i + "].rolls"));
            } else {
                // Rolls may be a number or an object; validateRolls adds to both the errors and
                // the warnings of this call.
                validateRolls(pool.get("rolls"), "$.pools[" + i + "].rolls", errors, warnings);
            }

            // bonus_rolls (optional)
            if (pool.has("bonus_rolls")) {
                // bonus_rolls follows exactly the same rules as rolls, and its findings are
                // reported under the bonus_rolls path.
                validateRolls(pool.get("bonus_rolls"), "$.pools[" + i + "].bonus_rolls", errors, warnings);
            }

            // Pool entries (required)
            if (!pool.has("entries")) {
                errors.add(new ValidationError(0, 0, "Pool " + i + " must have 'entries'", Severity.ERROR, "$.pools[" + i + "].entries"));
            } else {
                JsonElement entriesEl = pool.get("entries");
                if (entriesEl.isJsonArray()) {
                    JsonArray entries = entriesEl.getAsJsonArray();
                    if (entries.isEmpty()) {
                        errors.add(new ValidationError(0, 0, "Pool " + i + " entries array is empty", Severity.ERROR, "$.pools[" + i + "].entries"));
                    }
                    for (int j = 0; j < entries.size(); j++) {
                        // validateEntry returns bare messages; each is wrapped as an ERROR with
                        // line and column 0 and the entry's path, so two problems in the second
                        // entry of the first pool both appear at $.pools[0].entries[1].
                        List<String> entryErrors = validateEntry(entries.get(j));
                        for (String err : entryErrors) {
                            errors.add(new ValidationError(0, 0, err, Severity.ERROR, "$.pools[" + i + "].entries[" + j + "]"));
                        }
                    }
                } else {
                    errors.add(new ValidationError(0, 0, "'entries' must be an array", Severity.ERROR, "$.pools[" + i + "].entries"));
                }
            }

            // Pool conditions (optional)
            if (pool.has("conditions")) {
                JsonElement condsEl = pool.get("conditions");
                // Only an array is examined here; a conditions value of any other kind is passed
                // over without a message.
                if (condsEl.isJsonArray()) {
                    JsonArray conds = condsEl.getAsJsonArray();
                    for (int j = 0; j < conds.size(); j++) {
                        // validateCondition returns only true or false, so the message is generic
                        // and does not say whether the shape or the name was at fault.
                        boolean valid = validateCondition(conds.get(j));
                        if (!valid) {
                            errors.add(new ValidationError(0, 0, "Invalid condition", Severity.ERROR, "$.pools[" + i + "].conditions[" + j + "]"));
                        }
                    }
                }
            }

            // Pool functions (optional)
            if (pool.has("functions")) {
                JsonElement funcsEl = pool.get("functions");
                // As with conditions, a pool-level functions value that is not an array is passed
                // over, whereas the root-level one is reported.
                if (funcsEl.isJsonArray()) {
                    JsonArray funcs = funcsEl.getAsJsonArray();
                    for (int j = 0; j < funcs.size(); j++) {
                        validateFunction(funcs.get(j), "$.pools[" + i + "].functions[" + j + "]", errors);
                    }
                }
            }
        }

        // Build result
        if (!errors.isEmpty()) {
            // The test counts every entry in errors whatever its severity, so a WARN-level unknown
            // function name also makes the result a failure.
            return ValidationResult.failure(errors, warnings, suggestions);
        }
        // Success still carries the warnings and suggestions, such as the missing-type suggestion
        // or an unknown rolls type.
        return ValidationResult.success(warnings, suggestions);
    }

    /**
     * Validate a loot pool entry.
     * @return list of error messages (empty if valid)
     */
    public List<String> validateEntry(JsonElement entry) {
        // Structural problems return at once with a single message; later checks add to the list
        // and keep going, so one entry can yield several messages.
        List<String> errors = new ArrayList<>();
        if (entry == null) {
            errors.add("Entry is null");
            return errors;
        }
        // A JsonNull, array or primitive entry stops here.
        if (!entry.isJsonObject()) {
            errors.add("Entry must be a JSON object");
            return errors;
        }

        JsonObject obj = entry.getAsJsonObject();

        // type is required
        if (!obj.has("type")) {
            errors.add("Entry must have 'type' field");
            return errors;
        }

        // A number or boolean passes this check and is read as its string form, for example
        // "true", and is then reported as an unknown type below.
        if (!obj.get("type").isJsonPrimitive()) {
            errors.add("Entry 'type' must be a string");
            return errors;
        }
        String entryType = obj.get("type").getAsString();
        if (!VALID_ENTRY_TYPES.contains(entryType)) {
            errors.add("Unknown entry type: " + entryType);
        }

        // Type-specific validation
        String baseType = entryType.replace("minecraft:", "");
        switch (baseType) {
            case "item" -> {
                // Any one of the three keys satisfies the check; their values are not inspected.
                if (!obj.has("name") && !obj.has("item") && !obj.has("id")) {
                    errors.add("Item entry requires 'name', 'item', or 'id'");
                }
            }
            case "tag" -> {
                if (!obj.has("name") && !obj.has("tag")) {
                    errors.add("Tag entry requires 'name' or 'tag'");
                }
                // Only the JSON kind of expand is tested, so any primitive passes.
                if (obj.has("expand") && !obj.get("expand").isJsonPrimitive()) {
                    errors.add("'expand' must be a boolean");
                }
            }
            case "loot_table" -> {
                if (!obj.has("name") && !obj.has("value")) {
                    errors.add("Loot table entry requires 'name' or 'value'");
                }
            }
            case "dynamic" -> {
                if (!obj.has("name")) {
                    errors.add("Dynamic entry requires 'name'");
                }
            }
            case "group", "sequence", "alternatives" -> {
                // children wins when both keys exist; entries is read only if children is absent.
                JsonElement children = obj.has("children") ? obj.get("children") :
                                        obj.has("entries") ? obj.get("entries") : null;
                if (children == null) {
                    errors.add(baseType + " entry requires 'children' or 'entries'");
                } else if (!children.isJsonArray()) {
                    // The message names whichever key was actually read, following the same
                    // precedence as above.
                    errors.add("'" + (obj.has("children") ? "children" : "entries") + "' must be an array");
                } else {
                    // Only the array's kind and size are checked; the child entries are not passed
                    // back through validateEntry.
                    JsonArray childArray = children.getAsJsonArray();
                    if (childArray.isEmpty()) {
                        errors.add(baseType + " entry has empty children");
                    }
                }
            }
            case "empty" -> {
                // No required fields
            }
        }

        // Weight/quality validation
        if (obj.has("weight")) {
            JsonElement weight = obj.get("weight");
            // A number is required, so weight 0 or -3 gives the positive-integer message, while
            // the string "5" gives the must-be-a-number message.
            if (weight.isJsonPrimitive() && weight.getAsJsonPrimitive().isNumber()) {
                int w = weight.getAsInt();
                if (w < 1) {
                    errors.add("Weight must be a positive integer");
                }
            } else {
                errors.add("Weight must be a number");
            }
        }

        if (obj.has("quality")) {
            JsonElement quality = obj.get("quality");
            // Quality may be any number, including zero or a negative value.
            if (!quality.isJsonPrimitive() || !quality.getAsJsonPrimitive().isNumber()) {
                errors.add("Quality must be a number");
            }
        }

        return errors;
    }

    /**
     * Validate a loot condition.
     * @return true if valid
     */
    public boolean validateCondition(JsonElement condition) {
        // Null, non-object input and a missing or non-primitive condition key all give false
        // without any message.
        if (condition == null || !condition.isJsonObject()) return false;
        JsonObject obj = condition.getAsJsonObject();
        if (!obj.has("condition") || !obj.get("condition").isJsonPrimitive()) return false;

        // Only the condition name is compared against VALID_CONDITIONS; the condition's other
        // fields are not looked at.
        String condType = obj.get("condition").getAsString();
        return VALID_CONDITIONS.contains(condType);
    }

    /**
     * Validate a loot function, adding any problems to {@code errors}.
     * @return false if the element is not an object or lacks a 'function' field
     */
    public boolean validateFunction(JsonElement func, String path, List<ValidationError> errors) {
        // Each of the three structural failures adds an ERROR and returns false; every other path
        // returns true, even when errors were added further down.
        if (func == null || !func.isJsonObject()) {
            errors.add(new ValidationError(0, 0, "Function must be an object", Severity.ERROR, path));
            return false;
        }

        JsonObject obj = func.getAsJsonObject();
        if (!obj.has("function")) {
            errors.add(new ValidationError(0, 0, "Function must have 'function' field", Severity.ERROR, path));
            return false;
        }

        if (!obj.get("function").isJsonPrimitive()) {
            errors.add(new ValidationError(0, 0, "'function' must be a string", Severity.ERROR, path + ".function"));
            return false;
        }
        String funcType = obj.get("function").getAsString();
        // An unknown name is only a WARN; the switch below still runs on its stripped name, finds
        // no case and falls to default.
        if (!VALID_FUNCTIONS.contains(funcType)) {
            errors.add(new ValidationError(0, 0, "Unknown function type: " + funcType, Severity.WARN, path));
        }

        // Function-specific validation
        String baseType = funcType.replace("minecraft:", "");
        switch (baseType) {
            case "set_count" -> {
                if (!obj.has("count")) {
                    errors.add(new ValidationError(0, 0, "set_count requires 'count'", Severity.ERROR, path));
                } else {
                    // count follows the rolls rules, so a number or a min/max object is expected;
                    // any warnings from it go to a fresh list that is then dropped, and only its
                    // errors reach the caller.
                    validateRolls(obj.get("count"), path + ".count", errors, new ArrayList<>());
                }
                // Only the JSON kind of add is tested, so any primitive passes.
                if (obj.has("add") && !obj.get("add").isJsonPrimitive()) {
                    errors.add(new ValidationError(0, 0, "'add' must be a boolean", Severity.ERROR, path + ".add"));
                }
            }
            case "set_damage" -> {
                if (!obj.has("damage")) {
                    errors.add(new ValidationError(0, 0, "set_damage requires 'damage'", Severity.ERROR, path));
                } else {
                    // damage is checked with the same rolls rules, so a number or a min/max object
                    // is expected here too.
                    validateRolls(obj.get("damage"), path + ".damage", errors, new ArrayList<>());
                }
                if (obj.has("add") && !obj.get("add").isJsonPrimitive()) {
                    errors.add(new ValidationError(0, 0, "'add' must be a boolean", Severity.ERROR, path + ".add"));
                }
            }
            // Either spelling lands here after stripping, and any one of the three keys is enough.
            case "set_nbt", "set_custom_data" -> {
                if (!obj.has("tag") && !obj.has("nbt") && !obj.has("contents")) {
                    errors.add(new ValidationError(0, 0, baseType + " requires 'tag', 'nbt', or 'contents'", Severity.ERROR, path));
                }
            }
            case "enchant_with_levels" -> {
                if (!obj.has("levels")) {
                    errors.add(new ValidationError(0, 0, "enchant_with_levels requires 'levels'", Severity.ERROR, path));
                }
                if (obj.has("treasure") && !obj.get("treasure").isJsonPrimitive()) {
                    errors.add(new ValidationError(0, 0, "'treasure' must be a boolean", Severity.ERROR, path + ".treasure"));
                }
            }
            case "set_name", "set_lore" -> {
                // Any of name, text or entity satisfies this check; their contents are not
                // examined.
                if (!obj.has("name") && !obj.has("text") && !obj.has("entity")) {
                    errors.add(new ValidationError(0, 0, baseType + " requires 'name' or 'text'", Severity.ERROR, path));
                }
            }
            case "looting_enchant" -> {
                if (!obj.has("count")) {
                    errors.add(new ValidationError(0, 0, "looting_enchant requires 'count'", Severity.ERROR, path));
                } else {
                    // As with set_count, count is checked with the rolls rules and only its errors
                    // are kept.
                    validateRolls(obj.get("count"), path + ".count", errors, new ArrayList<>());
                }
                if (obj.has("limit") && !obj.get("limit").isJsonPrimitive()) {
                    errors.add(new ValidationError(0, 0, "'limit' must be a number", Severity.ERROR, path + ".limit"));
                }
            }
            // Only the presence of entries is required; its contents are not passed to
            // validateEntry.
            case "set_contents" -> {
                if (!obj.has("entries")) {
                    errors.add(new ValidationError(0, 0, "set_contents requires 'entries'", Severity.ERROR, path));
                }
            }
            case "set_item" -> {
                if (!obj.has("item") && !obj.has("id") && !obj.has("name")) {
                    errors.add(new ValidationError(0, 0, "set_item requires 'item', 'id', or 'name'", Severity.ERROR, path));
                }
            }
            case "set_potion" -> {
                if (!obj.has("id")) {
                    errors.add(new ValidationError(0, 0, "set_potion requires 'id'", Severity.ERROR, path));
                }
            }
            case "set_attributes" -> {
                if (!obj.has("modifiers")) {
                    errors.add(new ValidationError(0, 0, "set_attributes requires 'modifiers'", Severity.ERROR, path));
                }
            }
            default -> { /* Other functions accepted without required fields */ }
        }

        return true;
    }

    /**
     * Checks a number provider at path: a number must be zero or more, an object is checked for
     * uniform bounds, type, min against max and binomial parameters, and anything else is an
     * error. Findings go into the caller's lists, so nothing is returned.
     */
    private void validateRolls(JsonElement el, String path, List<ValidationError> errors, List<String> warnings) {
        // Only a Java null is caught here; a JSON null arrives as JsonNull and falls through to
        // the final else.
        if (el == null) {
            errors.add(new ValidationError(0, 0, "Rolls value is null", Severity.ERROR, path));
            return;
        }

        // A plain number such as 2 passes, while -1 gives the non-negative error.
        if (el.isJsonPrimitive() && el.getAsJsonPrimitive().isNumber()) {
            // Fixed roll count
            int val = el.getAsInt();
            if (val < 0) {
                errors.add(new ValidationError(0, 0, "Rolls value must be non-negative at " + path, Severity.ERROR, path));
            }
        } else if (el.isJsonObject()) {
            JsonObject rolls = el.getAsJsonObject();

            // min and max are required only for the uniform form, which an object without 'type' is.
            boolean uniform = !rolls.has("type") || rolls.get("type").isJsonPrimitive() && rolls.get("type").getAsString().matches("(minecraft:)?uniform");
            // For example {"type":"minecraft:binomial","n":3,"p":0.5} is not uniform, so no min or
            // max is asked for, while {"min":1} has no type, counts as uniform and gets the
            // missing max error.
            if (uniform && !rolls.has("min")) {
                errors.add(new ValidationError(0, 0, "Rolls object missing 'min'", Severity.ERROR, path));
            }
            if (uniform && !rolls.has("max")) {
                errors.add(new ValidationError(0, 0, "Rolls object missing 'max'", Severity.ERROR, path));
            }

            // Validate type if present
            if (rolls.has("type") && !rolls.get("type").isJsonPrimitive()) {
                errors.add(new ValidationError(0, 0, "Rolls 'type' must be a string", Severity.ERROR, path + ".type"));
            } else if (rolls.has("type")) {
                // getAsString on a numeric type yields its text, such as "1", which is then warned
                // about as an unknown type.
                String rollType = rolls.get("type").getAsString();
                // An unknown type is a warning only, and because it is not uniform it also escapes
                // the min and max requirement.
                if (!VALID_ROLL_TYPES.contains(rollType)) {
                    warnings.add("Unknown rolls type: " + rollType + " at " + path);
                }
            }

            // Validate min <= max
            if (rolls.has("min") && rolls.has("max")) {
                // Bounds are compared only when both are numbers; {"min":3,"max":1} gives "min (3)
                // > max (1)", and {"min":-2,"max":4} gives the non-negative error.
                JsonElement minEl = rolls.get("min");
                JsonElement maxEl = rolls.get("max");
                if (minEl.isJsonPrimitive() && maxEl.isJsonPrimitive() &&
                    minEl.getAsJsonPrimitive().isNumber() && maxEl.getAsJsonPrimitive().isNumber()) {
                    int min = minEl.getAsInt();
                    int max = maxEl.getAsInt();
                    if (min > max) {
                        errors.add(new ValidationError(0, 0, "min (" + min + ") > max (" + max + ")", Severity.ERROR, path));
                    }
                    if (min < 0) {
                        errors.add(new ValidationError(0, 0, "min must be non-negative", Severity.ERROR, path));
                    }
                }
            }

            // Binomial 'n' and 'p' must be primitives when present
            if (rolls.has("n") && !rolls.get("n").isJsonPrimitive()) {
                // Only the JSON kind of n and p is tested, so a string such as "3" passes and no
                // range is checked.
                errors.add(new ValidationError(0, 0, "'n' must be a number", Severity.ERROR, path + ".n"));
            }
            if (rolls.has("p") && !rolls.get("p").isJsonPrimitive()) {
                errors.add(new ValidationError(0, 0, "'p' must be a number", Severity.ERROR, path + ".p"));
            }
        } else {
            // Arrays, strings, booleans and JsonNull all end here; the path appears both in the
            // message text and in the path field.
            errors.add(new ValidationError(0, 0, "Rolls must be a number or object at " + path, Severity.ERROR, path));
        }
    }
}
