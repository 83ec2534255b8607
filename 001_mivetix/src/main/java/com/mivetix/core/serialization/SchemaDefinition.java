package com.mivetix.core.serialization;

import java.util.List;

/**
 * One version of a schema: the fields of the object type it describes and how its bytes are
 * compressed and encrypted.
 */
public record SchemaDefinition(String schemaId, int version, String namespace, String objectType,
                               List<FieldDefinition> fields, CompressionAlgorithm compression,
                               EncryptionAlgorithm encryption) {
    public SchemaDefinition {
        fields = fields != null ? List.copyOf(fields) : List.of();
    }
}
