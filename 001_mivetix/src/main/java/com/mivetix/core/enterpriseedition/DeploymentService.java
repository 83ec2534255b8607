/*
 * Tracks deployment jobs in memory, keyed by a random UUID, with the status held as a free-form
 * string that starts as "pending". Jobs are immutable records. Status updates and cancellation
 * build a copy with the same id, organization, package, devices and creation time, then put it
 * back under the same key. Lookups by organization scan every job.
 */
package com.mivetix.core.enterpriseedition;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service responsible for managing deployment jobs within an organization.
 */
public class DeploymentService {

    private static final Logger log = LoggerFactory.getLogger(DeploymentService.class);
    private final Map<String, DeploymentJob> jobs = new ConcurrentHashMap<>();

    /**
     * Create a new deployment job.
     */
    public DeploymentJob createJob(String organizationId, String packageId, List<String> deviceIds) {
        String id = UUID.randomUUID().toString();
        // List.copyOf detaches the device list from the caller and makes it unmodifiable; a null
        // list or a null element throws NullPointerException.
        DeploymentJob job = new DeploymentJob(
                id, organizationId, packageId, List.copyOf(deviceIds),
                "pending", Instant.now());
        jobs.put(id, job);
        log.info("Deployment job created: {} for organization {}", id, organizationId);
        return job;
    }

    /**
     * Get a deployment job by ID.
     */
    public DeploymentJob getJob(String jobId) {
        return jobs.get(jobId);
    }

    /**
     * Update the status of a deployment job.
     */
    public DeploymentJob updateJobStatus(String jobId, String status) {
        DeploymentJob existing = jobs.get(jobId);
        if (existing == null) return null;
        DeploymentJob updated = new DeploymentJob(
                jobId, existing.organizationId(), existing.packageId(),
                existing.deviceIds(), status, existing.createdAt());
        // Any status string is accepted, including "cancelled"; an unknown id returns null and
        // creates no job.
        jobs.put(jobId, updated);
        log.info("Deployment job status updated: {} -> {}", jobId, status);
        return updated;
    }

    /**
     * Get all deployment jobs for an organization.
     */
    public List<DeploymentJob> getOrganizationJobs(String organizationId) {
        // Scans every job and returns an unmodifiable list in the map's iteration order, which is
        // not sorted by creation time; an organization with no jobs gives an empty list.
        return jobs.values().stream()
                .filter(j -> j.organizationId().equals(organizationId))
                .toList();
    }

    /**
     * Cancel a deployment job.
     */
    public boolean cancelJob(String jobId) {
        DeploymentJob existing = jobs.get(jobId);
        if (existing == null) return false;
        DeploymentJob cancelled = new DeploymentJob(
                jobId, existing.organizationId(), existing.packageId(),
                existing.deviceIds(), "cancelled", existing.createdAt());
        jobs.put(jobId, cancelled);
        log.info("Deployment job cancelled: {}", jobId);
        return true;
    }

    /**
     * Package-private and returns the live map, so writes through it skip the logging done here.
     */
    Map<String, DeploymentJob> getJobs() {
        return jobs;
    }
}
