/*
 * A booted core's DatabaseManager is initialized, then used to run parameterized queries, count
 * failed ones and flag slow ones. It applies one good and one broken migration, backs up and
 * restores data, and hands out and takes back a pooled connection. Steps build on one another:
 * later queries rely on rows inserted and the column added by the migration earlier.
 */
package com.mivetix.core.database;

import com.mivetix.bootstrap.MiveTix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class DatabaseManagerTest {

    @TempDir
    Path configDir;

    @Test
    void queriesMigrationsBackupsAndAuditRunOnTheDatabase() {
        System.setProperty("hero.client.config.dir", configDir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            DatabaseManager database = core.services().require(DatabaseManager.class);
            // initialize must succeed before any query is run.
            assertTrue(database.initialize());
            String insert = "INSERT INTO users (id, name, email) VALUES (:id, :name, :email)";
            assertEquals(1, database.runQuery(insert, Map.of("id", 1, "name", "Ann", "email", "a@x")).rowCount());
            assertEquals(1, database.runQuery(insert, Map.of("id", 2, "name", "O'Neil", "email", "o@x")).rowCount());

            // Named parameters are bound, not spliced in. The apostrophe in O'Neil survives, and
            // ":30" inside the quoted literal is not taken for a parameter. Column keys come back
            // upper-case.
            QueryResult found = database.runQuery(
                    "SELECT name, 'at 12:30' AS note FROM users WHERE email = :email", Map.of("email", "o@x"));
            assertTrue(found.success());
            assertEquals(List.of(Map.of("NAME", "O'Neil", "NOTE", "at 12:30")), found.rows());
            // A missing parameter and an unknown table each fail without throwing, and together
            // they make the error count 2.
            assertFalse(database.runQuery("SELECT * FROM users WHERE id = :id", Map.of()).success());
            assertFalse(database.runQuery("SELECT * FROM nowhere", Map.of()).success());
            assertEquals(2, database.diagnostics().errorCount());

            // Shuffling 200,000 generated rows is slow enough to be recorded. The count comes back
            // as a Long.
            String slow = "SELECT COUNT(*) AS n FROM (SELECT * FROM SYSTEM_RANGE(1, :n) ORDER BY RAND())";
            assertEquals(200_000L, database.runQuery(slow, Map.of("n", 200_000)).rows().get(0).get("N"));
            assertEquals(slow, database.queryOptimizer().getSlowQueries().get(0).query());

            MigrationEngine migrations = database.migrationEngine();
            migrations.createMigration("2", "Add age", "ALTER TABLE users ADD COLUMN age INT");
            assertTrue(database.migrate("2").success());
            migrations.createMigration("3", "Broken", "ALTER TABLE missing ADD COLUMN x INT");
            assertFalse(database.migrate("3").success());
            // The broken migration fails and the schema version stays at "2", while the age column
            // it added stays usable.
            assertEquals("2", database.getStatus().schemaVersion());
            assertTrue(database.runQuery("UPDATE users SET age = :age", Map.of("age", 30)).success());

            assertTrue(database.backup("b1"));
            assertTrue(database.backupCoordinator().getBackupStatus("b1").sizeBytes() > 0);
            database.runQuery("DELETE FROM users", Map.of());
            // Restoring b1 brings back the rows deleted above, including age 30. A backup name
            // that was never made returns false.
            assertTrue(database.restore("b1"));
            assertEquals(List.of(Map.of("NAME", "Ann", "AGE", 30)),
                    database.runQuery("SELECT name, age FROM users WHERE id = :id", Map.of("id", 1)).rows());
            assertFalse(database.restore("b9"));

            ConnectionInfo connection = database.connectionPool().acquireConnection();
            // Acquiring moves one connection into the first count and out of the second, and
            // release moves it back. The third count stays at 20.
            assertEquals(new PoolStatus(1, 4, 20, 0), database.connectionPool().getPoolStatus());
            database.connectionPool().releaseConnection(connection.connectionId());
            assertEquals(new PoolStatus(0, 5, 20, 0), database.connectionPool().getPoolStatus());

            // Audit entries are looked up by the user who was logged.
            database.auditStore().logAuditEntry("ann", "restore", "b1");
            assertEquals("restore", database.auditStore().getAuditEntries("ann").get(0).action());
        } finally {
            core.shutdown();
        }
    }
}
