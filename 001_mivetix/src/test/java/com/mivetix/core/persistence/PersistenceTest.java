/*
 * Tests the persistence services of a bootstrapped core. Records pass through a registered
 * serializer and a transaction before they reach a data store, and stores are saved to disk and
 * loaded back. A rollback leaves the store untouched, and recovery backs up stores and restores
 * one from its backup. Each test bootstraps a fresh core with the Waypoint serializer registered,
 * and shuts that core down afterwards.
 */
package com.mivetix.core.persistence;

import com.mivetix.bootstrap.MiveTix;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class PersistenceTest {

    record Waypoint(String name, int x, int z) {}

    @TempDir
    Path dir;
    MiveTix core;
    PersistenceManager persistence;
    TransactionCoordinator transactions;
    SerializerRegistry.Serializer<Waypoint> serializer;

    @BeforeEach
    void start() {
        System.setProperty("hero.client.config.dir", dir.toString());
        core = MiveTix.bootstrap();
        persistence = core.services().require(PersistenceManager.class);
        transactions = core.services().require(TransactionCoordinator.class);
        SerializerRegistry serializers = core.services().require(SerializerRegistry.class);
        // The serializer writes name, x and z joined by commas and splits them back, so
        // Waypoint("home", 10, -4) becomes "home,10,-4".
        serializers.registerSerializer(Waypoint.class, new SerializerRegistry.Serializer<>() {
            public String serialize(Waypoint w) { return w.name() + "," + w.x() + "," + w.z(); }
            public Waypoint deserialize(String s) {
                String[] p = s.split(",");
                return new Waypoint(p[0], Integer.parseInt(p[1]), Integer.parseInt(p[2]));
            }
        });
        serializer = serializers.getSerializer(Waypoint.class);
    }

    @AfterEach
    void stop() {
        core.shutdown();
    }

    @Test
    void savesAndLoadsThroughSerializersInsideTransaction() {
        DataStore store = persistence.createStore("waypoints", PersistenceFormat.JSON);
        transactions.begin();
        transactions.recordChange("home", serializer.serialize(new Waypoint("home", 10, -4)));
        // Changes recorded in the transaction reach the store only through the changes of the
        // committed transaction.
        store.putAll(transactions.commit().changes());
        persistence.save("waypoints");
        // A successful save clears the dirty flag.
        assertFalse(store.isDirty());

        store.clear();
        // After clear, the entry comes back only from what save wrote to disk.
        persistence.load("waypoints");
        assertEquals(new Waypoint("home", 10, -4), serializer.deserialize((String) store.all().get("home")));
    }

    @Test
    void failedTransactionRollsBackAndStoresRecoverAfterCrash() {
        // getStore gives a store for "settings" without a prior createStore call.
        DataStore store = persistence.getStore("settings");
        store.put("fov", "90");
        transactions.begin();
        transactions.recordChange("fov", "110");
        TransactionCoordinator.Transaction rolledBack = transactions.rollback();
        assertEquals(TransactionCoordinator.TransactionStatus.ROLLED_BACK, rolledBack.status());
        assertFalse(transactions.isActive());
        // After rollback no transaction is active, so commit returns null instead of a
        // transaction.
        assertNull(transactions.commit());
        // The value recorded inside the transaction never reaches the store, so it keeps "90".
        assertEquals("90", store.all().get("fov"));

        RecoveryCoordinator recovery = core.services().require(RecoveryCoordinator.class);
        DataStore clean = persistence.getStore("clean");
        clean.markClean();
        RecoveryCoordinator.RecoveryReport report = recovery.recover(List.of(store, clean), dir.resolve("backups"));
        assertTrue(report.success());
        // Stores are reported in the order passed in; a store marked clean is listed with a "
        // (clean)" suffix.
        assertEquals(List.of("settings", "clean (clean)"), report.recoveredStores());

        store.clear();
        store.put("junk", "1");
        assertTrue(recovery.restoreBackup("settings", store));
        // restoreBackup replaces the whole store, removing the "junk" entry added after the
        // backup.
        assertEquals(Map.of("fov", "90"), store.all());
        // The clean store got no backup, so restoring it returns false.
        assertFalse(recovery.restoreBackup("clean", clean));
    }
}
