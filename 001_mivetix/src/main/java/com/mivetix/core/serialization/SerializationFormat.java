package com.mivetix.core.serialization;

/**
 * The encoding an object is written in before compression and encryption.
 */
public enum SerializationFormat { JSON }
