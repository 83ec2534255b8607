/*
 * Checks the dedicated-cloud manager end to end. One test bootstraps the whole core and takes the
 * manager from its service registry. It then walks a tenant through creation, a deployment's
 * status changes, a backup and restore, usage recording and a diagnostics report. The second test
 * builds the manager directly, without bootstrap, and expects unknown tenant, deployment and
 * snapshot ids to give false, null or an empty map rather than an exception.
 */
package com.mivetix.core.dedicatedcloud;

import com.mivetix.bootstrap.MiveTix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class DedicatedCloudTest {

    /**
     * JUnit creates and deletes this folder for each test, so no configuration written during the
     * run outlives it.
     */
    @TempDir
    Path dir;

    @Test
    void aTenantGetsDeploymentsBackupsAndUsageMetrics() {
        // The config directory property is set before bootstrap so the core keeps its client
        // configuration inside the per-test temporary folder.
        System.setProperty("hero.client.config.dir", dir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            DedicatedCloudManager cloud = core.services().require(DedicatedCloudManager.class);
            TenantRecord tenant = cloud.createTenant("Blocky SMP", "ops@blocky.example", "pro");
            assertEquals(tenant, cloud.getTenant(tenant.tenantId()));
            assertTrue(tenant.active());

            // A new deployment reads "deploying". The deployment service then moves it to
            // "running", and rollback returns a record whose status is "rolled-back".
            DDeployment deployment = cloud.deployService(tenant.tenantId(), "world-server", "1.4.2");
            assertEquals("deploying", cloud.getDeploymentStatus(deployment.deploymentId()).status());
            cloud.getDeploymentService().updateStatus(deployment.deploymentId(), "running", "up");
            assertEquals("running", cloud.getDeploymentStatus(deployment.deploymentId()).status());
            assertEquals("rolled-back", cloud.getDeploymentService().rollback(deployment.deploymentId()).status());

            // One backup for the tenant gives a one-element list, and restoring it flips that
            // snapshot's status to "restored".
            DCSnapshot backup = cloud.createBackup(tenant.tenantId());
            assertEquals(1, cloud.getBackupService().listBackups(tenant.tenantId()).size());
            assertTrue(cloud.getBackupService().restoreBackup(backup.snapshotId()));
            assertEquals("restored", cloud.getBackupService().getBackup(backup.snapshotId()).status());

            // Usage for the same metric accumulates: 1.5 plus 2.0 must read back as a single
            // "cpu_hours" entry of 3.5.
            cloud.getUsageCollector().recordUsage(tenant.tenantId(), "cpu_hours", 1.5);
            cloud.getUsageCollector().recordUsage(tenant.tenantId(), "cpu_hours", 2.0);
            assertEquals(Map.of("cpu_hours", 3.5), cloud.getUsageMetrics(tenant.tenantId()).metrics());
            assertTrue(cloud.updateResourceQuota(tenant.tenantId(), "cpu_hours", 100));

            // The report counts the one tenant, one deployment and one backup made above.
            CloudReport report = cloud.getDiagnostics().generateReport();
            assertEquals(1, report.totalTenants());
            assertEquals(1, report.totalDeployments());
            assertEquals(1, report.totalBackups());
        } finally {
            core.shutdown();
        }
    }

    @Test
    void unknownTenantsAndDeploymentsAreRefused() {
        DedicatedCloudManager cloud = new DedicatedCloudManager();
        assertFalse(cloud.updateResourceQuota("nobody", "cpu_hours", 1));
        assertNull(cloud.getDeploymentStatus("nothing"));
        assertFalse(cloud.getBackupService().restoreBackup("nothing"));
        assertTrue(cloud.getUsageMetrics("nobody").metrics().isEmpty());
    }
}
