package com.mivetix.core.installationmanager;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class IntegrityVerifier {
    private static final Logger log = LoggerFactory.getLogger(IntegrityVerifier.class);
    private final ConcurrentHashMap<String, Boolean> quarantine = new ConcurrentHashMap<>();

    public VerificationOutcome verifyPackage(String packagePath, String expectedHash) {
        if (packagePath == null || expectedHash == null) {
            return new VerificationOutcome(false, packagePath, "", "Invalid arguments");
        }
        String computed = computeHash(packagePath);
        boolean valid = expectedHash.equals(computed);
        log.info("Package verification {}: {}", valid ? "passed" : "failed", packagePath);
        return new VerificationOutcome(valid, packagePath, computed, valid ? "Hash matches" : "Hash mismatch");
    }

    public List<VerificationOutcome> verifyAll(String sessionId) {
        return List.of();
    }

    // Hashes the path string itself, not the file contents.
    public String computeHash(String filePath) {
        if (filePath == null || filePath.isBlank()) return "";
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] hash = md.digest(filePath.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            log.error("SHA-256 not available");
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
