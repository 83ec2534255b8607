/*
 * Exercises MigrationManager, which copies chosen category folders from a source tree to a target
 * tree. startMigration returns the job with its final status, and status, report and diagnostics
 * are then read by job id. The report and integrity check compare the target with the source at
 * the time they are asked, so later edits to copied files show up as failures. A target that
 * cannot be created makes the job fail with zero progress.
 */
package com.mivetix.core.migrationtools;

import com.mivetix.bootstrap.MiveTix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class MigrationManagerTest {

    @TempDir
    Path dir;

    @Test
    void userChecksASourceMigratesItsAssetsAndReadsTheReport() throws Exception {
        System.setProperty("hero.client.config.dir", dir.resolve("config").toString());
        Path source = dir.resolve("old");
        Path target = dir.resolve("new");
        Files.createDirectories(source.resolve("config/sub"));
        Files.writeString(source.resolve("config/sub/options.txt"), "fov:90");
        Files.createDirectories(source.resolve("screenshots"));
        // screenshots is not among the requested categories, so its file must not be copied.
        Files.writeString(source.resolve("screenshots/a.png"), "not copied");
        MiveTix core = MiveTix.bootstrap();
        try {
            MigrationManager migrations = core.services().require(MigrationManager.class);
            assertTrue(migrations.analyzeSource(source.toString()).compatible());
            // A source folder that does not exist is reported as not compatible.
            assertFalse(migrations.analyzeSource(dir.resolve("missing").toString()).compatible());

            // "saves" has no folder in the source, yet the job still completes.
            MigrationJob job = migrations.startMigration(source.toString(), target.toString(), List.of("config", "saves"));
            assertEquals("completed", job.status());
            assertEquals("fov:90", Files.readString(target.resolve("config/sub/options.txt")));
            assertFalse(Files.exists(target.resolve("screenshots")));
            assertEquals(100, migrations.getMigrationStatus(job.jobId()).progressPercent());

            MigrationReport report = migrations.getMigrationReport(job.jobId());
            assertEquals(1, report.filesMigrated());
            // The one copied file holds "fov:90", which is six bytes, so bytesMigrated is 6.
            assertEquals(6L, report.bytesMigrated());
            assertTrue(report.success());
            assertEquals(1, migrations.getDiagnostics().successfulMigrations());
        } finally {
            core.shutdown();
        }
    }

    @Test
    void aChangedOrMissingCopyFailsVerificationAndAFailedCopyFailsTheJob() throws Exception {
        Path source = dir.resolve("old");
        Files.createDirectories(source.resolve("config"));
        Files.writeString(source.resolve("config/a.txt"), "a");
        Files.writeString(source.resolve("config/b.txt"), "b");
        MigrationManager migrations = new MigrationManager();
        MigrationJob job = migrations.startMigration(source.toString(), dir.resolve("new").toString(), List.of("config"));
        // The copies are changed and deleted after the job has finished. a.txt no longer matches
        // and b.txt is gone, so the report gives 0 migrated and 2 failed.
        Files.writeString(dir.resolve("new/config/a.txt"), "changed");
        Files.delete(dir.resolve("new/config/b.txt"));

        MigrationReport report = migrations.getMigrationReport(job.jobId());
        assertEquals(0, report.filesMigrated());
        assertEquals(2, report.filesFailed());
        assertFalse(report.success());
        assertFalse(migrations.getEngine().verifyIntegrity(job.jobId()));
        // Verifying a path that does not exist does not pass.
        assertFalse(migrations.getVerificationEngine().verifyIntegrity(dir.resolve("none").toString()).passed());

        // A plain file at the target path stops the target folders from being created, so the job
        // fails.
        Files.writeString(dir.resolve("blocked"), "a file where a folder must go");
        MigrationJob failed = migrations.startMigration(source.toString(), dir.resolve("blocked").toString(), List.of("config"));
        assertEquals("failed", failed.status());
        // A failed job reports 0 percent, and diagnostics count it as one failed migration.
        assertEquals(0, migrations.getMigrationStatus(failed.jobId()).progressPercent());
        assertEquals(1, migrations.getDiagnostics().failedMigrations());
    }
}
