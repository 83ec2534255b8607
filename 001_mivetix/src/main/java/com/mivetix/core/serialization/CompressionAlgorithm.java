package com.mivetix.core.serialization;

/**
 * How a schema's serialized bytes are compressed; a codec is looked up by the constant's name.
 */
public enum CompressionAlgorithm { NONE, GZIP }
