/*
 * Tests the serialization manager from the running core: data is checked against a registered
 * schema, compressed and encrypted as the schema says, and read back with deserialize. Each test
 * boots a fresh core in a temp config folder and shuts it down afterwards, so schemas, keys and
 * migrations do not carry over between tests. The migration tests register strategies that build a
 * new schema from the old one and set a target version, after which serialize checks data against
 * the migrated schema.
 */
package com.mivetix.core.serialization;

import com.mivetix.bootstrap.MiveTix;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import static org.junit.jupiter.api.Assertions.*;

class SerializationManagerTest {

    @TempDir
    Path dir;
    MiveTix core;
    SerializationManager serialization;

    @BeforeEach
    void start() {
        System.setProperty("hero.client.config.dir", dir.toString());
        core = MiveTix.bootstrap();
        serialization = core.services().require(SerializationManager.class);
    }

    @AfterEach
    void stop() {
        core.shutdown();
    }

    /**
     * Builds the "profile" schema at a given version with GZIP compression and AES-GCM encryption,
     * the base every test starts from.
     */
    private static SchemaDefinition profile(int version, List<FieldDefinition> fields) {
        return new SchemaDefinition("profile", version, "player", "Profile", fields,
                CompressionAlgorithm.GZIP, EncryptionAlgorithm.AES_GCM);
    }

    @Test
    void serializesBySchemaCompressedAndEncrypted() {
        serialization.schemaManager().registerSchema(profile(1, List.of(new FieldDefinition("name", "string", true))));
        // The key is 16 bytes, an AES-128 key size.
        serialization.encryptionAdapter().setEncryptionKey("0123456789abcdef".getBytes(StandardCharsets.UTF_8));
        Map<String, Object> player = Map.of("name", "steve", "note", "steve steve steve steve steve steve");

        byte[] bytes = serialization.serialize("profile", player);
        assertTrue(bytes.length > 0);
        // ISO-8859-1 maps each byte to one char, so this proves the plain text "steve" appears
        // nowhere in the output.
        assertFalse(new String(bytes, StandardCharsets.ISO_8859_1).contains("steve"));
        assertEquals(player, serialization.deserialize("profile", bytes, Map.class));

        // A missing required name field or an unknown schema id yields an empty array rather than
        // an exception.
        assertEquals(0, serialization.serialize("profile", Map.of("note", "no name")).length);
        assertEquals(0, serialization.serialize("unknown", player).length);
        // Flipping one bit of the last byte must make deserialize throw; the extra local is
        // effectively final so the lambda can capture it.
        bytes[bytes.length - 1] ^= 1;
        byte[] tampered = bytes;
        assertThrows(IllegalStateException.class, () -> serialization.deserialize("profile", tampered, Map.class));
    }

    @Test
    void migratesOldSchemaVersionBeforeValidating() {
        serialization.schemaManager().registerSchema(profile(1, List.of(new FieldDefinition("name", "string", true))));
        serialization.encryptionAdapter().setEncryptionKey(new byte[16]);
        serialization.migrationCoordinator().addStrategy(migration(1, old -> {
            List<FieldDefinition> fields = new ArrayList<>(old.fields());
            fields.add(new FieldDefinition("uuid", "string", true));
            return profile(2, fields);
        }));
        // Without a target version the migration is not applied, so data with only a name still
        // passes the version-1 schema.
        assertTrue(serialization.serialize("profile", Map.of("name", "steve")).length > 0);

        serialization.migrationCoordinator().setTargetVersion("profile", 2);
        // Once the target is 2 the migrated schema requires uuid, so the same data now fails and
        // gives no bytes.
        assertEquals(0, serialization.serialize("profile", Map.of("name", "steve")).length);
        byte[] bytes = serialization.serialize("profile", Map.of("name", "steve", "uuid", "u-1"));
        assertEquals(Map.of("name", "steve", "uuid", "u-1"), serialization.deserialize("profile", bytes, Map.class));
        // The migrated schema is expected to stay compatible with the registered original.
        assertTrue(serialization.schemaManager().validateCompatibility(
                serialization.schemaManager().getSchema("profile"),
                serialization.migrationCoordinator().resolve(serialization.schemaManager().getSchema("profile"))));
    }

    /**
     * Wraps a step function as a strategy for the profile schema that applies from the given
     * version.
     */
    private static MigrationCoordinator.MigrationStrategy migration(int from, UnaryOperator<SchemaDefinition> step) {
        return new MigrationCoordinator.MigrationStrategy() {
            public String schemaId() { return "profile"; }
            public int fromVersion() { return from; }
            public SchemaDefinition migrate(SchemaDefinition schema) { return step.apply(schema); }
        };
    }

    /**
     * Builds a strategy from version from to from + 1 that renames one field, keeping its type and
     * required flag and leaving the other fields as they are.
     */
    private static MigrationCoordinator.MigrationStrategy rename(int from, String old, String now) {
        return migration(from, schema -> profile(from + 1, schema.fields().stream()
                .map(f -> f.name().equals(old) ? new FieldDefinition(now, f.type(), f.required()) : f).toList()));
    }

    @Test
    void migrationsRunFromTheLowestVersionUp() {
        serialization.schemaManager().registerSchema(profile(1, List.of(new FieldDefinition("name", "string", true))));
        serialization.encryptionAdapter().setEncryptionKey(new byte[16]);
        // Two chained renames take version 1 to 3: name becomes fullName, then displayName, so
        // data keyed by displayName validates.
        serialization.migrationCoordinator().addStrategy(rename(1, "name", "fullName"));
        serialization.migrationCoordinator().addStrategy(rename(2, "fullName", "displayName"));
        serialization.migrationCoordinator().setTargetVersion("profile", 3);
        assertTrue(serialization.serialize("profile", Map.of("displayName", "Steve")).length > 0);
        // A schema already at version 2 takes only the migration from 2.
        FieldDefinition nick = new FieldDefinition("name", "string", false);
        SchemaDefinition v2 = profile(2, List.of(new FieldDefinition("fullName", "string", true), nick));
        // The optional field called name keeps its name, which shows the 1-to-2 rename was
        // skipped; had it run, name would have become fullName.
        assertEquals(profile(3, List.of(new FieldDefinition("displayName", "string", true), nick)),
                serialization.migrationCoordinator().resolve(v2));
    }

    @Test
    void dataSerializedUnderAMigrationThatDropsCompressionReadsBack() {
        serialization.schemaManager().registerSchema(profile(1, List.of(new FieldDefinition("name", "string", true))));
        serialization.encryptionAdapter().setEncryptionKey(new byte[16]);
        // This migration keeps the fields but sets compression to NONE, and the test expects bytes
        // written under it to read back to the same map.
        serialization.migrationCoordinator().addStrategy(migration(1, old -> new SchemaDefinition("profile", 2,
                "player", "Profile", old.fields(), CompressionAlgorithm.NONE, EncryptionAlgorithm.AES_GCM)));
        serialization.migrationCoordinator().setTargetVersion("profile", 2);
        byte[] bytes = serialization.serialize("profile", Map.of("name", "steve"));
        assertEquals(Map.of("name", "steve"), serialization.deserialize("profile", bytes, Map.class));
    }
}
