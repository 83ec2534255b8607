/*
 * Holds thread-safe counters that callers feed through the record methods, and builds a report of
 * the current machine. generateReport takes architecture and SIMD support from
 * ArmPlatformDetector's static helpers and works out OS and ABI from os.name on its own. The
 * per-architecture counts go into the report's capability map under "arch_" keys.
 * ArmPlatformDetector owns one instance and calls recordDetection and recordArchitectureDetected
 * from detectArchitecture.
 */
package com.mivetix.core.arm;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class ArmDiagnostics {

    public record ArchInfo(String architecture, String isa, int pointerSize, boolean isArm, boolean isArm64) {}
    public record SimdCapabilities(boolean neon, boolean sve, boolean sve2, int sveVectorLength) {}
    public record OsAbi(String os, String abi, boolean isWindows, boolean isLinux, boolean isMacos) {}
    public record ArmReport(ArchInfo arch, SimdCapabilities simd, OsAbi abi, Map<String, String> capabilities) {
        /**
         * Copies into an unmodifiable map, so later changes to the caller's map do not reach the
         * report; Map.copyOf throws on a null map, key or value.
         */
        public ArmReport {
            capabilities = Map.copyOf(capabilities);
        }
    }

    private static final Logger log = LoggerFactory.getLogger(ArmDiagnostics.class);
    private final AtomicLong detections = new AtomicLong();
    private final AtomicLong totalResolutions = new AtomicLong();
    private final AtomicLong successfulResolutions = new AtomicLong();
    private final AtomicLong failedResolutions = new AtomicLong();
    private final AtomicLong totalValidations = new AtomicLong();
    private final AtomicLong passedValidations = new AtomicLong();
    private final AtomicLong errors = new AtomicLong();
    /**
     * One counter per architecture string, created on its first sighting.
     */
    private final Map<String, AtomicLong> architectureCounts = new ConcurrentHashMap<>();

    public void recordDetection() {
        detections.incrementAndGet();
    }

    /**
     * Each call raises the total and exactly one of the success and failure counters.
     */
    public void recordBinaryResolution(boolean success) {
        totalResolutions.incrementAndGet();
        if (success) {
            successfulResolutions.incrementAndGet();
        } else {
            failedResolutions.incrementAndGet();
        }
    }

    /**
     * There is no failure counter here; failed validations are totalValidations minus
     * passedValidations.
     */
    public void recordValidation(boolean passed) {
        totalValidations.incrementAndGet();
        if (passed) {
            passedValidations.incrementAndGet();
        }
    }

    public void recordError(String source, String message) {
        errors.incrementAndGet();
        log.warn("ARM error from {}: {}", source, message);
    }

    public void recordArchitectureDetected(String architecture) {
        // computeIfAbsent creates the counter atomically, so threads seeing a new architecture at
        // once share one counter; a null architecture throws NullPointerException from
        // ConcurrentHashMap.
        architectureCounts.computeIfAbsent(architecture, k -> new AtomicLong()).incrementAndGet();
    }

    public long totalDetections() {
        return detections.get();
    }

    public long totalResolutions() {
        return totalResolutions.get();
    }

    public long successfulResolutions() {
        return successfulResolutions.get();
    }

    public long failedResolutions() {
        return failedResolutions.get();
    }

    public long totalValidations() {
        return totalValidations.get();
    }

    public long passedValidations() {
        return passedValidations.get();
    }

    /**
     * A snapshot: each count is read separately, so counts may come from slightly different
     * moments.
     */
    public Map<String, Long> architecturesDetected() {
        Map<String, Long> result = new HashMap<>();
        architectureCounts.forEach((k, v) -> result.put(k, v.get()));
        return Map.copyOf(result);
    }

    public long errorCount() {
        return errors.get();
    }

    public ArmReport generateReport() {
        // This machine's architecture and SIMD support, read as the detector reads them.
        ArchInfo archInfo = ArmPlatformDetector.archInfo();

        SimdCapabilities simd = ArmPlatformDetector.simd();

        // "win" is tested before "mac", and any other name, including the "unknown" default,
        // counts as linux. Example: "Mac OS X" gives "macos" with ABI "macho".
        String osName = System.getProperty("os.name", "unknown").toLowerCase();
        String os = osName.contains("win") ? "windows" :
                osName.contains("mac") ? "macos" : "linux";
        boolean isWindows = os.equals("windows");
        boolean isLinux = os.equals("linux");
        boolean isMacos = os.equals("macos");
        String abi = os.equals("windows") ? "msvc" :
                os.equals("macos") ? "macho" : "elf";

        OsAbi osAbi = new OsAbi(os, abi, isWindows, isLinux, isMacos);

        // Booleans and numbers are stored as their string forms, such as "true" or "64".
        Map<String, String> caps = new HashMap<>();
        caps.put("neon", String.valueOf(simd.neon()));
        caps.put("sve", String.valueOf(simd.sve()));
        caps.put("pointer_size", String.valueOf(archInfo.pointerSize()));
        // Example: an architecture recorded three times as "aarch64" adds "arch_aarch64" = "3".
        architectureCounts.forEach((k, v) -> caps.put("arch_" + k, String.valueOf(v.get())));

        ArmReport report = new ArmReport(archInfo, simd, osAbi, caps);
        log.info("Generated ARM report with {} detections, {} errors", detections.get(), errors.get());
        return report;
    }
}
