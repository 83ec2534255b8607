package com.mivetix.core.serialization;

/**
 * How a schema's serialized bytes are encrypted; a provider is looked up by the constant's name.
 */
public enum EncryptionAlgorithm { NONE, AES_GCM }
