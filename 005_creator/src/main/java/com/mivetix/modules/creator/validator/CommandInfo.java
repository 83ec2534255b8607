/*
 * Holds one command's name, syntax text, description, parameter descriptors, example strings and
 * numeric permission level, all fixed at construction and read back through accessor methods of
 * the same names.
 */
package com.mivetix.modules.creator.validator;

import java.util.List;

/**
 * Immutable descriptor for a command definition.
 */
public class CommandInfo {
    private final String name;
    private final String syntax;
    private final String description;
    private final List<ParamInfo> parameters;
    private final List<String> examples;
    private final int permissionLevel;

    public CommandInfo(String name, String syntax, String description,
                       List<ParamInfo> parameters, List<String> examples, int permissionLevel) {
        this.name = name;
        this.syntax = syntax;
        this.description = description;
        // A null list becomes an empty list, and any other list is copied with List.copyOf, so
        // later changes to the caller's list do not show here, the stored list cannot be modified,
        // and a null element throws NullPointerException.
        this.parameters = parameters != null ? List.copyOf(parameters) : List.of();
        this.examples = examples != null ? List.copyOf(examples) : List.of();
        this.permissionLevel = permissionLevel;
    }

    public String name() { return name; }
    public String syntax() { return syntax; }
    public String description() { return description; }
    public List<ParamInfo> parameters() { return parameters; }
    public List<String> examples() { return examples; }
    public int permissionLevel() { return permissionLevel; }
}
