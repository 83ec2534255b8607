/*
 * Keeps one schema definition per schema id, the highest version registered, with a second map
 * holding that version number. Registration only ever raises the stored version. getLatestVersion
 * reads the version map and gives -1 for an unknown id; the other lookups read the definitions
 * map. validateCompatibility compares two definitions without touching either map.
 */
package com.mivetix.core.serialization;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SchemaManager {

    private static final Logger log = LoggerFactory.getLogger(SchemaManager.class);

    private final Map<String, SchemaDefinition> schemas = new ConcurrentHashMap<>();
    private final Map<String, Integer> schemaVersions = new ConcurrentHashMap<>();

    /**
     * Synchronized so the version check and both puts act as one step. Otherwise two threads
     * registering the same id could both pass the check and leave the maps holding different
     * versions.
     */
    public synchronized void registerSchema(SchemaDefinition schema) {
        String key = schema.schemaId();
        if (schemas.containsKey(key)) {
            SchemaDefinition existing = schemas.get(key);
            // Equal or lower versions are dropped: with v3 stored, v2 and v3 are ignored, while v4
            // replaces it.
            if (existing.version() >= schema.version()) {
                log.warn("Schema {} version {} already registered, ignoring version {}", key,
                        existing.version(), schema.version());
                return;
            }
        }
        schemas.put(key, schema);
        schemaVersions.put(key, schema.version());
        log.info("Schema registered: {} (v{})", key, schema.version());
    }

    public SchemaDefinition getSchema(String schemaId) {
        return schemas.get(schemaId);
    }

    /**
     * Only the stored, latest definition for an id can match, so after v4 replaces v3, asking for
     * v3 returns null.
     */
    public SchemaDefinition getSchema(String schemaId, int version) {
        return schemas.values().stream()
                .filter(s -> s.schemaId().equals(schemaId) && s.version() == version)
                .findFirst()
                .orElse(null);
    }

    public Collection<SchemaDefinition> getAllSchemas() {
        return schemas.values();
    }

    public Collection<SchemaDefinition> getByNamespace(String namespace) {
        return schemas.values().stream()
                .filter(s -> s.namespace().equals(namespace))
                .toList();
    }

    public int getLatestVersion(String schemaId) {
        return schemaVersions.getOrDefault(schemaId, -1);
    }

    /**
     * Two definitions are compatible only if they have the same objectType and a strictly higher
     * new version. Every required old field name must also still appear among the new fields,
     * whether or not it is required there. Optional old fields may be dropped.
     */
    public boolean validateCompatibility(SchemaDefinition oldSchema, SchemaDefinition newSchema) {
        if (!oldSchema.objectType().equals(newSchema.objectType())) {
            return false;
        }
        if (newSchema.version() <= oldSchema.version()) {
            return false;
        }
        for (FieldDefinition oldField : oldSchema.fields()) {
            if (oldField.required()) {
                boolean stillPresent = newSchema.fields().stream()
                        .anyMatch(f -> f.name().equals(oldField.name()));
                if (!stillPresent) return false;
            }
        }
        return true;
    }

    public void deprecateSchema(String schemaId) {
        SchemaDefinition existing = schemas.get(schemaId);
        if (existing == null) return;
    }

    public int count() { return schemas.size(); }

    public void clear() { schemas.clear(); schemaVersions.clear(); }
}
