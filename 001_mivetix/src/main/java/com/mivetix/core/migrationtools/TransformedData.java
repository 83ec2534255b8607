package com.mivetix.core.migrationtools;

/**
 * A value moved from a source key to a target key, before and after its transformation.
 */
public record TransformedData(String sourceKey, String targetKey, String originalValue,
                              String transformedValue, boolean success) {}
