/*
 * Compares SHA-256 digests of files against expected hex strings registered by path. check hashes
 * the file afresh on every call, reading the whole file into memory, and maps the outcome to an
 * IntegrityResult. It returns NOT_CHECKED when disabled and NOT_FOUND when no hash is registered.
 * It returns FAIL when the file is missing, unreadable or different. checkAll runs check over
 * every registered path and stops at the first FAIL.
 */
package com.mivetix.core.security;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IntegrityChecker {

    private static final Logger log = LoggerFactory.getLogger(IntegrityChecker.class);

    public enum IntegrityResult {
        PASS,
        FAIL,
        NOT_FOUND,
        NOT_CHECKED
    }

    private final Map<String, String> knownHashes = new ConcurrentHashMap<>();
    private volatile boolean enabled = true;

    public void registerHash(String path, String expectedHash) {
        knownHashes.put(path, expectedHash);
    }

    public boolean isRegistered(String path) {
        return knownHashes.containsKey(path);
    }

    public IntegrityResult check(String path) {
        if (!enabled) return IntegrityResult.NOT_CHECKED;

        String expected = knownHashes.get(path);
        if (expected == null) return IntegrityResult.NOT_FOUND;

        // A null here covers a missing file, a read error or an unavailable algorithm, and all of
        // them become FAIL.
        String actual = computeHash(Path.of(path));
        if (actual == null) return IntegrityResult.FAIL;

        boolean match = expected.equals(actual);
        if (!match) {
            log.warn("Integrity check FAILED for: {}", path);
        }
        return match ? IntegrityResult.PASS : IntegrityResult.FAIL;
    }

    public IntegrityResult checkAll() {
        for (var entry : knownHashes.entrySet()) {
            IntegrityResult result = check(entry.getKey());
            // Returns as soon as one path fails; otherwise the loop ends with PASS, including when
            // the registry is empty.
            if (result == IntegrityResult.FAIL) {
                return IntegrityResult.FAIL;
            }
        }
        return IntegrityResult.PASS;
    }

    public void remove(String path) {
        knownHashes.remove(path);
    }

    public int registeredCount() {
        return knownHashes.size();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void clear() {
        knownHashes.clear();
    }

    /**
     * Static, so callers can hash a file to produce the expected value for registerHash; SHA-256
     * gives 32 bytes, formatted as 64 hex characters.
     */
    public static String computeHash(Path file) {
        try {
            // A missing file returns null before any read is attempted.
            if (!Files.exists(file)) return null;

            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] fileBytes = Files.readAllBytes(file);
            byte[] hashBytes = digest.digest(fileBytes);

            return HexFormat.of().formatHex(hashBytes);
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        }
    }
}
