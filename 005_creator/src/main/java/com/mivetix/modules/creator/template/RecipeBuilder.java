/*
 * Turns RecipeInput lists into pretty-printed crafting recipe JSON strings. Shaped and shapeless
 * recipes share the private ingredient and result helpers, so every ingredient is an object with
 * an "item" id and every result carries "id" and "count".
 */
package com.mivetix.modules.creator.template;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * Builds recipe JSON, in the form JsonValidator checks as "recipe" and DatapackBuilder.addRecipe
 * writes, from RecipeInputs.
 */
public class RecipeBuilder {

    /**
     * A shaped crafting recipe. Each key's name is its one-character symbol in the pattern rows.
     */
    public String shaped(List<String> pattern, List<RecipeInput> keys, RecipeInput result) {
        JsonObject recipe = new JsonObject();
        recipe.addProperty("type", "minecraft:crafting_shaped");
        JsonArray rows = new JsonArray();
        pattern.forEach(rows::add);
        recipe.add("pattern", rows);
        JsonObject key = new JsonObject();
        for (RecipeInput input : keys) {
            // The key name becomes the symbol in the JSON key object, so a null, empty or
            // multi-character name is rejected before anything is returned; the message names the
            // offending item.
            if (input.name() == null || input.name().length() != 1) {
                throw new IllegalArgumentException("Shaped recipe key needs a one-character name: " + input.item());
            }
            key.add(input.name(), ingredient(input));
        }
        recipe.add("key", key);
        recipe.add("result", result(result));
        return toJson(recipe);
    }

    /**
     * A shapeless crafting recipe; an input with count n is listed n times.
     */
    public String shapeless(List<RecipeInput> ingredients, RecipeInput result) {
        JsonObject recipe = new JsonObject();
        recipe.addProperty("type", "minecraft:crafting_shapeless");
        JsonArray list = new JsonArray();
        for (RecipeInput input : ingredients) {
            // The count is expanded into repeated entries: a stick with count 2 yields two
            // identical ingredient objects, and a count of zero or below adds none.
            for (int i = 0; i < input.count(); i++) {
                list.add(ingredient(input));
            }
        }
        recipe.add("ingredients", list);
        recipe.add("result", result(result));
        return toJson(recipe);
    }

    private static JsonObject ingredient(RecipeInput input) {
        JsonObject obj = new JsonObject();
        obj.addProperty("item", input.item());
        return obj;
    }

    private static JsonObject result(RecipeInput output) {
        JsonObject obj = new JsonObject();
        obj.addProperty("id", output.item());
        // Only the result carries a count; ingredient objects never do, which is why shapeless
        // recipes repeat entries instead.
        obj.addProperty("count", output.count());
        return obj;
    }

    private static String toJson(JsonObject obj) {
        return new GsonBuilder().setPrettyPrinting().create().toJson(obj);
    }
}
