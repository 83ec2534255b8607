package com.mivetix.core.shader;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Collects operational metrics for the shader system.
 */
public class ShaderDiagnostics {
    private static final Logger log = LoggerFactory.getLogger(ShaderDiagnostics.class);

    /**
     * The counters are independent. recordActivation and recordActivationByType are separate
     * calls, so the total need not equal the sum by type.
     */
    private final AtomicLong registrations = new AtomicLong();
    private final AtomicLong activations = new AtomicLong();
    private final AtomicLong benchmarks = new AtomicLong();
    private final AtomicLong errors = new AtomicLong();
    private final ConcurrentMap<String, Long> activationsByType = new ConcurrentHashMap<>();

    /**
     * Record a shader registration.
     */
    public void recordRegistration() {
        registrations.incrementAndGet();
    }

    /**
     * Record a shader activation.
     */
    public void recordActivation() {
        activations.incrementAndGet();
    }

    /**
     * Record a benchmark run.
     */
    public void recordBenchmark() {
        benchmarks.incrementAndGet();
    }

    /**
     * Record an error.
     *
     * @param source the error source
     * @param message the error message
     */
    public void recordError(String source, String message) {
        // The count is raised before logging, so it includes errors whose log line is filtered.
        errors.incrementAndGet();
        log.warn("Shader error from {}: {}", source, message);
    }

    /**
     * Get total registrations.
     *
     * @return registration count
     */
    public long totalRegistrations() {
        return registrations.get();
    }

    /**
     * Get total activations.
     *
     * @return activation count
     */
    public long totalActivations() {
        return activations.get();
    }

    /**
     * Get total benchmarks.
     *
     * @return benchmark count
     */
    public long totalBenchmarks() {
        return benchmarks.get();
    }

    /**
     * Get error count.
     *
     * @return error count
     */
    public long errorCount() {
        return errors.get();
    }

    /**
     * Record activation by shader type.
     *
     * @param type the shader type
     */
    public void recordActivationByType(String type) {
        // merge is atomic per key: the first call stores 1 and later calls add 1. A null type
        // throws NullPointerException.
        activationsByType.merge(type, 1L, Long::sum);
    }

    /**
     * Get activations by type.
     *
     * @return map of shader type to activation count
     */
    public Map<String, Long> activationsByType() {
        // Immutable snapshot, so later activations do not show up in it.
        return Map.copyOf(activationsByType);
    }

    /**
     * Generate a diagnostic report.
     *
     * @return diagnostic report
     */
    public ShaderReport generateReport() {
        // Each counter is read separately, so under concurrent recording the report is not one
        // consistent instant. An activation may be counted before its type is.
        return new ShaderReport(registrations.get(), activations.get(), benchmarks.get(), errors.get(),
                Map.copyOf(activationsByType));
    }
}
