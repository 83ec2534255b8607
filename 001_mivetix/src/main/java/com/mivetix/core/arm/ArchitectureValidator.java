/*
 * Checks a library path against an expected architecture by finding architecture names in the path
 * text, not by reading the file, and keeps each outcome in a map keyed by path. validateBinary is
 * the only method that writes that map; validateAll, getValidatedBinaries and getFailedBinaries
 * read it, so they report what earlier calls stored. A later check of the same path replaces its
 * earlier result.
 */
package com.mivetix.core.arm;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ArchitectureValidator {

    public record ValidationResult(
            String libraryPath,
            boolean valid,
            String architecture,
            String message
    ) {}

    private static final Logger log = LoggerFactory.getLogger(ArchitectureValidator.class);
    private final Map<String, ValidationResult> validated = new ConcurrentHashMap<>();
    private final AtomicInteger counter = new AtomicInteger();

    /**
     * The stored result's architecture field holds the expected name, not the detected one. The
     * expected name must use detectArchFromPath's spellings: "lib/arm64/libz.so" checked against
     * "arm64" is detected as "aarch64" and fails.
     */
    public ValidationResult validateBinary(String libraryPath, String expectedArch) {
        if (libraryPath == null || expectedArch == null) {
            ValidationResult result = new ValidationResult(
                    libraryPath, false, expectedArch, "Null arguments provided");
            // A null path is not stored because ConcurrentHashMap rejects null keys; the result is
            // still returned.
            if (libraryPath != null) {
                validated.put(libraryPath, result);
                counter.incrementAndGet();
            }
            log.warn("Validation failed for {}: null arguments", libraryPath);
            return result;
        }
        String arch = detectArchFromPath(libraryPath);
        boolean valid = arch.equals(expectedArch);
        String message = valid ? "Binary architecture matches" :
                "Expected " + expectedArch + " but detected " + arch;
        ValidationResult result = new ValidationResult(libraryPath, valid, expectedArch, message);
        validated.put(libraryPath, result);
        counter.incrementAndGet();
        log.info("Validated {} for {}: {}", libraryPath, expectedArch, message);
        return result;
    }

    /**
     * Matches on the expected architecture kept in each result, so failed checks made for that
     * architecture are included too.
     */
    public List<ValidationResult> validateAll(String architecture) {
        if (architecture == null) {
            return List.of();
        }
        List<ValidationResult> results = new ArrayList<>();
        for (Map.Entry<String, ValidationResult> entry : validated.entrySet()) {
            if (architecture.equals(entry.getValue().architecture())) {
                results.add(entry.getValue());
            }
        }
        return List.copyOf(results);
    }

    /**
     * Paths of passing results, sorted in natural string order; getFailedBinaries below is the
     * same with the filter reversed.
     */
    public List<String> getValidatedBinaries() {
        return validated.values().stream()
                .filter(ValidationResult::valid)
                .map(ValidationResult::libraryPath)
                .sorted()
                .toList();
    }

    public List<String> getFailedBinaries() {
        return validated.values().stream()
                .filter(r -> !r.valid())
                .map(ValidationResult::libraryPath)
                .sorted()
                .toList();
    }

    /**
     * The order of tests matters: "arm64" contains "arm" and "x86_64" contains "x86", so the
     * longer names are tried first. Example: "libs/X86_64/a.so" lowers to "libs/x86_64/a.so" and
     * returns "x86_64".
     */
    private static String detectArchFromPath(String path) {
        if (path == null) return "unknown";
        String lower = path.toLowerCase();
        if (lower.contains("aarch64") || lower.contains("arm64")) {
            return "aarch64";
        }
        if (lower.contains("arm")) {
            return "arm";
        }
        if (lower.contains("x86_64") || lower.contains("amd64")) {
            return "x86_64";
        }
        if (lower.contains("x86") || lower.contains("i386")) {
            return "x86";
        }
        return "unknown";
    }
}
