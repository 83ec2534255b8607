package com.mivetix.core.migrationtools;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;

/**
 * Verifies asset integrity using checksum-based validation.
 * Maintains a verification history per asset path.
 */
public class VerificationEngine {
    private static final Logger log = LoggerFactory.getLogger(VerificationEngine.class);

    /**
     * Per-path history in call order. Both verify and verifyIntegrity append to it, and entries
     * are never removed.
     */
    private final Map<String, List<VerificationResult>> history = new ConcurrentHashMap<>();

    /**
     * Verifies an asset path against an expected checksum.
     * Computes the asset's checksum and compares it with the expected value.
     */
    public VerificationResult verify(String assetPath, String expectedChecksum) {
        // The computed value is 8 lowercase hex characters. Matching is exact and case-sensitive,
        // and a null expected value never matches; nor does an asset that cannot be read.
        String checksum = checksum(assetPath);
        boolean passed = checksum != null && checksum.equals(expectedChecksum);
        VerificationResult result = new VerificationResult(assetPath, passed, checksum,
                passed ? "Checksum matched" : "Checksum mismatch");
        // The list is created on first use, and failed results are recorded as well as passed
        // ones.
        history.computeIfAbsent(assetPath, k -> new CopyOnWriteArrayList<>()).add(result);
        log.info("Verification for {}: {}", assetPath, passed ? "PASSED" : "FAILED");
        return result;
    }

    /**
     * Verifies a checksum for an asset. Equivalent to verify but uses explicit naming.
     *
     * @param assetPath the path of the asset to verify
     * @param checksum the expected checksum value
     * @return the verification result
     */
    public VerificationResult verifyChecksum(String assetPath, String checksum) {
        // Same history entry and logging as verify; only the name differs.
        return verify(assetPath, checksum);
    }

    /**
     * Verifies the overall integrity of an asset.
     * Computes its checksum, and passes when the asset can be read.
     *
     * @param assetPath the path of the asset to verify
     * @return the verification result
     */
    public VerificationResult verifyIntegrity(String assetPath) {
        String checksum = checksum(assetPath);
        // Recorded in the same history list as checksum comparisons.
        VerificationResult result = new VerificationResult(assetPath, checksum != null, checksum,
                checksum != null ? "Integrity check passed" : "Asset not readable");
        history.computeIfAbsent(assetPath, k -> new CopyOnWriteArrayList<>()).add(result);
        log.info("Integrity verified for: {}", assetPath);
        return result;
    }

    /**
     * The CRC-32 of the asset's content as 8 lowercase hex characters, or null when it cannot be
     * read.
     */
    private static String checksum(String assetPath) {
        try {
            CRC32 crc = new CRC32();
            crc.update(Files.readAllBytes(Path.of(assetPath)));
            return String.format("%08x", crc.getValue());
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Returns the verification history for an asset path.
     *
     * @param assetPath the asset path to get history for
     * @return list of verification results, oldest first
     */
    public List<VerificationResult> getVerificationHistory(String assetPath) {
        // A snapshot copy, oldest first. An unknown path gives an empty list.
        return List.copyOf(history.getOrDefault(assetPath, List.of()));
    }
}
