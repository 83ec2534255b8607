/*
 * Tracks service deployments per tenant in a concurrent map keyed by a random UUID. deploy stores
 * a record with status "deploying"; updateStatus and rollback look up the entry and replace it
 * with a copy carrying a new status. A missing id is reported by logging a warning and returning
 * null. getDeployment and getTenantDeployments read the same map.
 */
package com.mivetix.core.dedicatedcloud;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class DeploymentService {

    private static final Logger log = LoggerFactory.getLogger(DeploymentService.class);
    private final Map<String, DDeployment> deployments = new ConcurrentHashMap<>();

    public DDeployment deploy(String tenantId, String serviceName, String version) {
        String id = UUID.randomUUID().toString();
        DDeployment deployment = new DDeployment(id, tenantId, serviceName, version,
                "deploying", Instant.now());
        deployments.put(id, deployment);
        log.info("Deployment started for {} {} on tenant {}: {}", serviceName, version, tenantId, id);
        return deployment;
    }

    public DDeployment getDeployment(String deploymentId) {
        return deployments.get(deploymentId);
    }

    public DeploymentStatus updateStatus(String deploymentId, String status, String message) {
        DDeployment existing = deployments.get(deploymentId);
        if (existing == null) {
            log.warn("Deployment not found: {}", deploymentId);
            return null;
        }
        // createdAt is carried over, so the record keeps its original start time and only the
        // status changes.
        DDeployment updated = new DDeployment(
                existing.deploymentId(), existing.tenantId(), existing.serviceName(),
                existing.version(), status, existing.createdAt());
        deployments.put(deploymentId, updated);
        log.info("Deployment {} status updated to: {}", deploymentId, status);
        // The message is returned to the caller but is not stored in the deployment record.
        return new DeploymentStatus(deploymentId, status, Instant.now(), message);
    }

    public List<DDeployment> getTenantDeployments(String tenantId) {
        // The result is an unmodifiable list in no set order.
        return deployments.values().stream()
                .filter(d -> d.tenantId().equals(tenantId))
                .toList();
    }

    public DDeployment rollback(String deploymentId) {
        DDeployment existing = deployments.get(deploymentId);
        if (existing == null) {
            log.warn("Deployment not found for rollback: {}", deploymentId);
            return null;
        }
        // The version stays as deployed; unlike updateStatus, the timestamp is reset to now, so
        // createdAt then marks the rollback time.
        DDeployment rolled = new DDeployment(
                existing.deploymentId(), existing.tenantId(), existing.serviceName(),
                existing.version(), "rolled-back", Instant.now());
        deployments.put(deploymentId, rolled);
        log.info("Deployment rolled back: {}", deploymentId);
        return rolled;
    }
}
