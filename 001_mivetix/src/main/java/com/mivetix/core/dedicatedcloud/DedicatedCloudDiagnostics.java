/*
 * Counts tenant creations, backups, deployments and errors with separate atomic counters that only
 * ever increase, and packages their current values into a CloudReport. The counters move only when
 * a caller invokes the record methods, as DedicatedCloudManager does after each create or deploy
 * call returns.
 */
package com.mivetix.core.dedicatedcloud;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class DedicatedCloudDiagnostics {

    private static final Logger log = LoggerFactory.getLogger(DedicatedCloudDiagnostics.class);
    private final AtomicLong tenantCount = new AtomicLong();
    private final AtomicLong backupCount = new AtomicLong();
    private final AtomicLong deploymentCount = new AtomicLong();
    private final AtomicLong errorCount = new AtomicLong();

    public void recordTenantCreated() {
        tenantCount.incrementAndGet();
    }

    public void recordBackup() {
        backupCount.incrementAndGet();
    }

    public void recordDeployment() {
        deploymentCount.incrementAndGet();
    }

    public void recordError() {
        errorCount.incrementAndGet();
        // Unlike the other record methods, recording an error also writes a warning line, though
        // it carries no detail about the failure.
        log.warn("Dedicated cloud error recorded");
    }

    public long totalTenants() {
        return tenantCount.get();
    }

    public long totalBackups() {
        return backupCount.get();
    }

    public long totalDeployments() {
        return deploymentCount.get();
    }

    public long errorCount() {
        return errorCount.get();
    }

    public CloudReport generateReport() {
        // The same four values go both into the report's positional fields and into an immutable
        // map keyed "tenants", "backups", "deployments" and "errors".
        Map<String, Long> summary = new HashMap<>();
        summary.put("tenants", tenantCount.get());
        summary.put("backups", backupCount.get());
        summary.put("deployments", deploymentCount.get());
        summary.put("errors", errorCount.get());
        return new CloudReport(tenantCount.get(), backupCount.get(),
                deploymentCount.get(), errorCount.get(), Map.copyOf(summary));
    }
}
