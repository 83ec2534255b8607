/*
 * Wires together one TenantOrchestrator, UsageMetricsCollector, BackupService, DeploymentService
 * and DedicatedCloudDiagnostics, and routes tenant, backup and deployment requests to them. Each
 * create or deploy call delegates first and then bumps the matching diagnostics counter, so the
 * counts reflect only work done through this class. Resource quotas live in the manager itself,
 * keyed per tenant and resource type, and can be set only for tenants the orchestrator knows.
 * Getters expose the services so callers can reach operations the manager does not wrap.
 */
package com.mivetix.core.dedicatedcloud;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DedicatedCloudManager {

    private static final Logger log = LoggerFactory.getLogger(DedicatedCloudManager.class);
    private final TenantOrchestrator tenantOrchestrator;
    private final UsageMetricsCollector usageCollector;
    private final BackupService backupService;
    private final DeploymentService deploymentService;
    private final DedicatedCloudDiagnostics diagnostics;
    /**
     * The key is tenantId + ":" + resourceType, for example "t1:cpu"; a later update for the same
     * pair replaces the earlier quota.
     */
    private final Map<String, ResourceQuota> quotas;

    public DedicatedCloudManager() {
        this.tenantOrchestrator = new TenantOrchestrator();
        this.usageCollector = new UsageMetricsCollector();
        this.backupService = new BackupService();
        this.deploymentService = new DeploymentService();
        this.diagnostics = new DedicatedCloudDiagnostics();
        this.quotas = new ConcurrentHashMap<>();
    }

    /**
     * Lets callers share or substitute services; the quota map is always created fresh here, so
     * quotas are never shared between managers.
     */
    public DedicatedCloudManager(TenantOrchestrator tenantOrchestrator, UsageMetricsCollector usageCollector,
                                 BackupService backupService, DeploymentService deploymentService,
                                 DedicatedCloudDiagnostics diagnostics) {
        this.tenantOrchestrator = tenantOrchestrator;
        this.usageCollector = usageCollector;
        this.backupService = backupService;
        this.deploymentService = deploymentService;
        this.diagnostics = diagnostics;
        this.quotas = new ConcurrentHashMap<>();
    }

    public TenantRecord createTenant(String name, String adminEmail, String tier) {
        TenantRecord tenant = tenantOrchestrator.createTenant(name, adminEmail, tier);
        // The counter increments only after the orchestrator returns, so if createTenant throws,
        // nothing is counted.
        diagnostics.recordTenantCreated();
        log.info("Dedicated cloud tenant created: {}", name);
        return tenant;
    }

    public TenantRecord getTenant(String tenantId) {
        return tenantOrchestrator.getTenant(tenantId);
    }

    public UsageMetrics getUsageMetrics(String tenantId) {
        return usageCollector.getAllUsage(tenantId);
    }

    public DCSnapshot createBackup(String tenantId) {
        DCSnapshot snapshot = backupService.createBackup(tenantId);
        diagnostics.recordBackup();
        return snapshot;
    }

    public DDeployment deployService(String tenantId, String serviceName, String version) {
        DDeployment deployment = deploymentService.deploy(tenantId, serviceName, version);
        diagnostics.recordDeployment();
        return deployment;
    }

    public DeploymentStatus getDeploymentStatus(String deploymentId) {
        DDeployment dep = deploymentService.getDeployment(deploymentId);
        if (dep == null) {
            return null;
        }
        // Builds a fresh status stamped with the current time and the message "retrieved", not the
        // message that was passed to updateStatus.
        return new DeploymentStatus(dep.deploymentId(), dep.status(),
                Instant.now(), "retrieved");
    }

    public boolean updateResourceQuota(String tenantId, String resourceType, long limit) {
        if (tenantOrchestrator.getTenant(tenantId) == null) {
            log.warn("Cannot update quota: tenant {} not found", tenantId);
            return false;
        }
        // The last field is always set to 0, even when a quota for this pair already existed.
        ResourceQuota quota = new ResourceQuota(tenantId, resourceType, limit, 0);
        quotas.put(tenantId + ":" + resourceType, quota);
        log.info("Resource quota updated for {}: {} = {}", tenantId, resourceType, limit);
        return true;
    }

    /**
     * Calls made directly on the exposed services do not touch the diagnostics counters.
     */
    public TenantOrchestrator getTenantOrchestrator() {
        return tenantOrchestrator;
    }

    public UsageMetricsCollector getUsageCollector() {
        return usageCollector;
    }

    public BackupService getBackupService() {
        return backupService;
    }

    public DeploymentService getDeploymentService() {
        return deploymentService;
    }

    public DedicatedCloudDiagnostics getDiagnostics() {
        return diagnostics;
    }
}
