/*
 * Runs the full write and read paths for a schema id by chaining the other serialization parts.
 * Writing looks up the stored schema, migrates it to its target version, validates the object,
 * encodes it as JSON, compresses, then encrypts. Reading undoes those steps in reverse and
 * validates the decoded object. Compression and encryption choices come from the migrated schema,
 * so both sides must see the same migration target and encryption key. An unknown schema or failed
 * validation gives an empty array when writing and null when reading.
 */
package com.mivetix.core.serialization;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SerializationManager {

    private static final Logger log = LoggerFactory.getLogger(SerializationManager.class);

    private final SerializerRegistry registry;
    private final SerializerResolver resolver;
    private final SchemaManager schemaManager;
    private final ValidationEngine validationEngine;
    private final MigrationCoordinator migrationCoordinator;
    private final CompressionManager compressionManager;
    private final EncryptionAdapter encryptionAdapter;

    private final Map<String, Object> serializationPolicies = new ConcurrentHashMap<>();

    public SerializationManager(SerializerRegistry registry,
                                 SerializerResolver resolver,
                                 SchemaManager schemaManager,
                                 ValidationEngine validationEngine,
                                 MigrationCoordinator migrationCoordinator,
                                 CompressionManager compressionManager,
                                 EncryptionAdapter encryptionAdapter) {
        this.registry = registry;
        this.resolver = resolver;
        this.schemaManager = schemaManager;
        this.validationEngine = validationEngine;
        this.migrationCoordinator = migrationCoordinator;
        this.compressionManager = compressionManager;
        this.encryptionAdapter = encryptionAdapter;
    }

    public byte[] serialize(String schemaId, Object object) {
        SchemaDefinition schema = schemaManager.getSchema(schemaId);
        if (schema == null) {
            log.warn("Unknown schema: {}", schemaId);
            return new byte[0];
        }

        // resolve returns the same instance when no higher target is set, so the stored schema's
        // settings are then used as they are.
        SchemaDefinition resolved = migrationCoordinator.resolve(schema);

        if (!validationEngine.validate(resolved, object)) {
            log.warn("Validation failed for schema: {}", schemaId);
            return new byte[0];
        }

        SerializationFormat format = resolver.resolveFormat(schemaId);
        byte[] encoded = resolver.serialize(object, format);
        // Compressing before encrypting sets the order that deserialize reverses: it decrypts
        // first, then decompresses. Swapping the steps on either side leaves the other unable to
        // read the bytes.
        byte[] compressed = compressionManager.compress(encoded, resolved.compression());
        byte[] encrypted = encryptionAdapter.encrypt(compressed, resolved.encryption());

        log.debug("Serialized object with schema {} using format {}", schemaId, format);
        return encrypted;
    }

    public <T> T deserialize(String schemaId, byte[] data, Class<T> type) {
        SchemaDefinition schema = schemaManager.getSchema(schemaId);
        if (schema == null) {
            log.warn("Unknown schema: {}", schemaId);
            return null;
        }

        SchemaDefinition resolved = migrationCoordinator.resolve(schema);

        // Errors from decryption or decompression are not caught here and propagate as unchecked
        // exceptions. Schema and validation failures, by contrast, return null.
        byte[] decrypted = encryptionAdapter.decrypt(data, resolved.encryption());
        byte[] decompressed = compressionManager.decompress(decrypted, resolved.compression());

        SerializationFormat format = resolver.resolveFormat(schemaId);
        T object = resolver.deserialize(decompressed, format, type);

        // Validation runs after decoding, so a decoded null object, or one failing a rule, is
        // reported as null instead of being returned.
        if (!validationEngine.validate(resolved, object)) {
            log.warn("Deserialization validation failed for schema: {}", schemaId);
            return null;
        }

        log.debug("Deserialized object with schema {} using format {}", schemaId, format);
        return object;
    }

    public SchemaManager schemaManager() { return schemaManager; }

    public MigrationCoordinator migrationCoordinator() { return migrationCoordinator; }

    public EncryptionAdapter encryptionAdapter() { return encryptionAdapter; }

    public void setPolicy(String key, Object value) {
        serializationPolicies.put(key, value);
    }

    public Object getPolicy(String key) {
        return serializationPolicies.get(key);
    }
}
