package com.mivetix.core.enterpriseedition;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Instant;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Service responsible for collecting enterprise diagnostics metrics.
 */
public class EnterpriseDiagnostics {

    private static final Logger log = LoggerFactory.getLogger(EnterpriseDiagnostics.class);
    private final AtomicInteger organizationCount = new AtomicInteger();
    private final AtomicInteger policyCount = new AtomicInteger();
    private final AtomicInteger deviceCount = new AtomicInteger();
    private final AtomicInteger deploymentCount = new AtomicInteger();
    private final AtomicInteger errorCount = new AtomicInteger();

    /**
     * Record that an organization was created.
     */
    public void recordOrganizationCreated() {
        organizationCount.incrementAndGet();
        log.info("Enterprise diagnostics: organization created");
    }

    /**
     * Record that a policy was created.
     */
    public void recordPolicyCreated() {
        policyCount.incrementAndGet();
        log.info("Enterprise diagnostics: policy created");
    }

    /**
     * Record that a device was enrolled.
     */
    public void recordDeviceEnrolled() {
        deviceCount.incrementAndGet();
        log.info("Enterprise diagnostics: device enrolled");
    }

    /**
     * Record a deployment.
     */
    public void recordDeployment() {
        deploymentCount.incrementAndGet();
        log.info("Enterprise diagnostics: deployment recorded");
    }

    /**
     * Record an error occurrence.
     */
    public void recordError() {
        errorCount.incrementAndGet();
        log.warn("Enterprise diagnostics: error recorded");
    }

    /**
     * Get total organization count.
     */
    public int totalOrganizations() {
        return organizationCount.get();
    }

    /**
     * Get total policy count.
     */
    public int totalPolicies() {
        return policyCount.get();
    }

    /**
     * Get total device count.
     */
    public int totalDevices() {
        return deviceCount.get();
    }

    /**
     * Get total deployment count.
     */
    public int totalDeployments() {
        return deploymentCount.get();
    }

    /**
     * Get total error count.
     */
    public int errorCount() {
        return errorCount.get();
    }

    /**
     * Generate a diagnostics report.
     */
    public EnterpriseReport generateReport() {
        // Each counter is read separately, so a concurrent record call may show up in some fields
        // of the report and not in others.
        return new EnterpriseReport(
                organizationCount.get(), policyCount.get(), deviceCount.get(),
                deploymentCount.get(), errorCount.get(), Instant.now());
    }

    /**
     * Reset all counters.
     */
    public void reset() {
        // Counters are cleared one after another, not as one atomic step.
        organizationCount.set(0);
        policyCount.set(0);
        deviceCount.set(0);
        deploymentCount.set(0);
        errorCount.set(0);
    }
}
