/*
 * Immutable description of one recipe ingredient: an item id with a count, plus an optional name
 * and an optional flag.
 */
package com.mivetix.modules.creator.template;

public class RecipeInput {
    private final String name;
    private final String item;
    private final int count;
    private final boolean optional;
    
    public RecipeInput(String name, String item, int count, boolean optional) {
        this.name = name;
        this.item = item;
        this.count = count;
        this.optional = optional;
    }
    
    /**
     * Shortcut for an unnamed, required input; name stays null, so callers of name() must allow
     * for null.
     */
    public RecipeInput(String item, int count) {
        this(null, item, count, false);
    }
    
    /**
     * Defaults the count to one. No constructor checks count, so zero or negative values are
     * stored as given.
     */
    public static RecipeInput of(String item) {
        return new RecipeInput(null, item, 1, false);
    }
    
    public static RecipeInput of(String item, int count) {
        return new RecipeInput(null, item, count, false);
    }
    
    public String name() { return name; }
    public String item() { return item; }
    public int count() { return count; }
    public boolean optional() { return optional; }
}
