package com.mivetix.core.serialization;

/**
 * One field of a schema: its name, its type name and whether an object must have it.
 */
public record FieldDefinition(String name, String type, boolean required) {}
