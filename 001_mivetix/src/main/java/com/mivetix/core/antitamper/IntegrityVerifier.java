/*
 * Hashes byte arrays and files with SHA-256 into lowercase hex, compares a single file with an
 * expected hash, and walks a directory to count how many regular files could be read and hashed.
 * Every directory report is appended to a thread-safe history, including reports for missing paths
 * or walk errors. Callers receive that history as an immutable copy. Failures are logged and
 * turned into false, empty or zero-count results rather than thrown.
 */
package com.mivetix.core.antitamper;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class IntegrityVerifier {

    private static final Logger log = LoggerFactory.getLogger(IntegrityVerifier.class);

    /**
     * Grows with every verifyDirectory call; nothing in this class removes entries.
     */
    private final CopyOnWriteArrayList<IntegrityReport> history = new CopyOnWriteArrayList<>();

    public boolean verifyFile(String filePath, String expectedHash) {
        try {
            String computed = computeHashFile(filePath);
            // The comparison is exact against lowercase hex, so an expected hash written in
            // uppercase or Base64 does not match.
            boolean match = computed.equals(expectedHash);
            log.info("File {} integrity check: {}", filePath, match ? "passed" : "failed");
            return match;
        } catch (Exception e) {
            log.error("Failed to verify file {}", filePath, e);
            return false;
        }
    }

    public IntegrityReport verifyDirectory(String directoryPath) {
        long start = System.currentTimeMillis();
        try {
            Path dir = Paths.get(directoryPath);
            // A missing path or a plain file gives a not-intact report with zero counts instead of
            // an exception.
            if (!Files.exists(dir) || !Files.isDirectory(dir)) {
                IntegrityReport report = new IntegrityReport(directoryPath, false, 0, 0, 0, System.currentTimeMillis() - start);
                history.add(report);
                return report;
            }
            // Files.walk descends into subdirectories; directories themselves are filtered out and
            // not counted.
            List<Path> files = Files.walk(dir)
                    .filter(Files::isRegularFile)
                    .toList();
            int total = files.size();
            int verified = 0;
            int failed = 0;
            // A file counts as verified when it can be read and hashed
            for (Path f : files) {
                try {
                    byte[] data = Files.readAllBytes(f);
                    MessageDigest md = MessageDigest.getInstance("SHA-256");
                    md.update(data);
                    verified++;
                } catch (Exception e) {
                    // A file that cannot be read, for example for lack of permission, counts as
                    // failed, and one such file makes the whole report not intact.
                    failed++;
                }
            }
            // An existing but empty directory has total 0 and failed 0, so it is reported as
            // intact.
            boolean intact = failed == 0;
            IntegrityReport report = new IntegrityReport(directoryPath, intact, total, verified, failed, System.currentTimeMillis() - start);
            history.add(report);
            return report;
        } catch (Exception e) {
            log.error("Failed to verify directory {}", directoryPath, e);
            IntegrityReport report = new IntegrityReport(directoryPath, false, 0, 0, 0, System.currentTimeMillis() - start);
            history.add(report);
            return report;
        }
    }

    /**
     * SHA-256 yields 32 bytes, so the result is always 64 hex characters, even for an empty array.
     */
    public String computeHash(byte[] data) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] hash = md.digest(data);
            return HexFormat.of().formatHex(hash);
        } catch (NoSuchAlgorithmException e) {
            log.error("SHA-256 not available", e);
            return "";
        }
    }

    public String computeHashFile(String filePath) {
        try {
            byte[] data = Files.readAllBytes(Paths.get(filePath));
            return computeHash(data);
        } catch (Exception e) {
            log.error("Failed to compute hash for {}", filePath, e);
            return "";
        }
    }

    /**
     * An immutable copy, so reports added later do not appear in the returned list.
     */
    public List<IntegrityReport> getVerificationHistory() {
        return List.copyOf(history);
    }
}
