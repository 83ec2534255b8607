/*
 * Counts sample-project events with atomic counters so several threads can record at once:
 * registrations, validation outcomes, downloads and errors per source. generateReport reads each
 * counter separately and packs them with the current time in milliseconds as a string. Counts
 * taken during concurrent updates may therefore not line up exactly.
 */
package com.mivetix.core.sampleprojects;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class SampleProjectsDiagnostics {
    private static final Logger log = LoggerFactory.getLogger(SampleProjectsDiagnostics.class);

    private final AtomicLong totalProjects = new AtomicLong(0);
    private final AtomicLong totalValidations = new AtomicLong(0);
    private final AtomicLong passedValidations = new AtomicLong(0);
    private final AtomicLong failedValidations = new AtomicLong(0);
    private final AtomicLong totalDownloads = new AtomicLong(0);
    private final ConcurrentHashMap<String, AtomicLong> errors = new ConcurrentHashMap<>();

    public void recordProjectRegistered() {
        totalProjects.incrementAndGet();
    }

    /**
     * Every call counts once in the total and once in either passed or failed, so passed plus
     * failed equals the total once calls finish.
     */
    public void recordProjectValidated(boolean passed) {
        totalValidations.incrementAndGet();
        if (passed) {
            passedValidations.incrementAndGet();
        } else {
            failedValidations.incrementAndGet();
        }
    }

    public void recordProjectDownload() {
        totalDownloads.incrementAndGet();
    }

    public void recordError(String source, String message) {
        // One counter per source name, created on the first error from that source.
        errors.computeIfAbsent(source, k -> new AtomicLong(0)).incrementAndGet();
        log.error("SampleProjects error from {}: {}", source, message);
    }

    public long totalProjects() {
        return totalProjects.get();
    }

    public long totalValidations() {
        return totalValidations.get();
    }

    public long passedValidations() {
        return passedValidations.get();
    }

    public long failedValidations() {
        return failedValidations.get();
    }

    public long totalDownloads() {
        return totalDownloads.get();
    }

    public long errorCount() {
        // Sums across sources: 2 errors from "validator" and 1 from "download" give 3.
        return errors.values().stream().mapToLong(AtomicLong::get).sum();
    }

    public SampleProjectsReport generateReport() {
        return new SampleProjectsReport(
                totalProjects(), totalValidations(), passedValidations(),
                failedValidations(), totalDownloads(), errorCount(),
                String.valueOf(System.currentTimeMillis())
        );
    }
}
