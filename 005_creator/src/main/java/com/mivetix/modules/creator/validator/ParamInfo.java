/*
 * Describes one command parameter: its name, ParamType, whether it may be omitted, an optional
 * default value string and an optional list of allowed enum values. The three shorter constructors
 * all delegate to the five-argument one, so the handling of enumValues there applies however the
 * object is built.
 */
package com.mivetix.modules.creator.validator;

import java.util.List;

/**
 * Immutable descriptor for a command parameter.
 */
public class ParamInfo {
    private final String name;
    private final ParamType type;
    private final boolean optional;
    private final String defaultValue;
    private final List<String> enumValues;

    public ParamInfo(String name, ParamType type, boolean optional,
                     String defaultValue, List<String> enumValues) {
        this.name = name;
        this.type = type;
        this.optional = optional;
        this.defaultValue = defaultValue;
        // Null becomes an empty list; any other list is copied with List.copyOf, giving an
        // unmodifiable copy and throwing NullPointerException on a null element.
        this.enumValues = enumValues != null ? List.copyOf(enumValues) : List.of();
    }

    public ParamInfo(String name, ParamType type, boolean optional) {
        // Leaves defaultValue null and enumValues empty.
        this(name, type, optional, null, List.of());
    }

    public ParamInfo(String name, ParamType type, boolean optional, String defaultValue) {
        this(name, type, optional, defaultValue, List.of());
    }

    public ParamInfo(String name, ParamType type, boolean optional, List<String> enumValues) {
        this(name, type, optional, null, enumValues);
    }

    public String name() { return name; }
    public ParamType type() { return type; }
    public boolean optional() { return optional; }
    public String defaultValue() { return defaultValue; }
    public List<String> enumValues() { return enumValues; }
}
