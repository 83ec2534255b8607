/*
 * Kinds of template; each built-in Template is tagged with one of these.
 */
package com.mivetix.modules.creator.template;

public enum TemplateType {
    DATAPACK,
    RESOURCE_PACK,
    MOD,
    PLUGIN,
    WORLD,
    STRUCTURE,
    RECIPE,
    LOOT_TABLE,
    PREDICATE,
    FUNCTION,
    ADVANCEMENT
}
