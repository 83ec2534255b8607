/*
 * Keeps four independent running counters for extension points, reserved namespaces, validations
 * and errors. Each counter is raised by its own record method and read either by its own getter or
 * all together by generateReport. Nothing in this class resets or lowers them.
 */
package com.mivetix.core.expansion;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.concurrent.atomic.AtomicLong;

public class ExpansionDiagnostics {

    private static final Logger log = LoggerFactory.getLogger(ExpansionDiagnostics.class);

    /**
     * AtomicLong lets concurrent record calls increment a counter without locking.
     */
    private final AtomicLong extensionPoints = new AtomicLong(0);
    private final AtomicLong namespaces = new AtomicLong(0);
    private final AtomicLong validations = new AtomicLong(0);
    private final AtomicLong errors = new AtomicLong(0);

    public void recordExtensionPointRegistered() {
        extensionPoints.incrementAndGet();
    }

    public void recordNamespaceReserved() {
        namespaces.incrementAndGet();
    }

    public void recordValidation() {
        validations.incrementAndGet();
    }

    public void recordError() {
        errors.incrementAndGet();
        log.warn("Expansion diagnostics error recorded");
    }

    public long totalExtensionPoints() {
        return extensionPoints.get();
    }

    public long totalNamespaces() {
        return namespaces.get();
    }

    public long totalValidations() {
        return validations.get();
    }

    public long errorCount() {
        return errors.get();
    }

    /**
     * Generate an expansion report from the current diagnostics state.
     *
     * @return the expansion report
     */
    public ExpansionReport generateReport() {
        // Each counter is read separately, so a report taken while other threads are recording may
        // combine values from slightly different moments.
        ExpansionReport report = new ExpansionReport(
                extensionPoints.get(),
                namespaces.get(),
                validations.get(),
                errors.get());
        log.info("Generated expansion report");
        return report;
    }
}
