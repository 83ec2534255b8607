/*
 * Checks package files against expected SHA-256 hex strings and keeps a set of quarantined paths.
 * verifyPackage hashes the file through computeHash and compares case-insensitively. The
 * quarantine map serves as a concurrent set of paths, each marked true; quarantining and releasing
 * only change that set and log.
 */
package com.mivetix.core.installationmanager;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class IntegrityVerifier {
    private static final Logger log = LoggerFactory.getLogger(IntegrityVerifier.class);
    private final ConcurrentHashMap<String, Boolean> quarantine = new ConcurrentHashMap<>();

    /**
     * Fails with an empty computed hash when either argument is null. A missing or unreadable file
     * hashes to "", which never counts as a match, so an absent package fails even when the
     * expected value is empty too. Upper- and lower-case hex match alike.
     */
    public VerificationOutcome verifyPackage(String packagePath, String expectedHash) {
        if (packagePath == null || expectedHash == null) {
            return new VerificationOutcome(false, packagePath, "", "Invalid arguments");
        }
        String computed = computeHash(packagePath);
        boolean valid = !computed.isEmpty() && expectedHash.equalsIgnoreCase(computed);
        log.info("Package verification {}: {}", valid ? "passed" : "failed", packagePath);
        return new VerificationOutcome(valid, packagePath, computed, valid ? "Hash matches" : "Hash mismatch");
    }

    public List<VerificationOutcome> verifyAll(String sessionId) {
        return List.of();
    }

    // The SHA-256 of the file's contents in lower-case hex; "" when the file can't be read.
    public String computeHash(String filePath) {
        if (filePath == null || filePath.isBlank()) return "";
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // Reads the whole file into memory before hashing; a path the platform can't parse
            // throws InvalidPathException, caught below.
            byte[] hash = md.digest(Files.readAllBytes(Path.of(filePath)));
            StringBuilder hex = new StringBuilder();
            // Each byte becomes two hex digits, and "%02x" on a negative byte prints its unsigned
            // value, so -1 gives "ff". A 32-byte digest yields 64 characters.
            for (byte b : hash) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            log.error("SHA-256 not available");
            return "";
        } catch (IOException | InvalidPathException e) {
            log.warn("Cannot read {}: {}", filePath, e.getMessage());
            return "";
        }
    }

    public void quarantineFile(String filePath) {
        if (filePath == null) return;
        quarantine.put(filePath, true);
        log.warn("File quarantined: {}", filePath);
    }

    public void releaseQuarantine(String filePath) {
        if (filePath == null) return;
        quarantine.remove(filePath);
        log.info("File released from quarantine: {}", filePath);
    }

    public List<String> getQuarantinedFiles() {
        return List.copyOf(quarantine.keySet());
    }
}
