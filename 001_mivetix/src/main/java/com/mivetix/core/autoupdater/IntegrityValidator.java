/*
 * Checks downloaded patches and strings against SHA-256 digests and keeps a per-update log of the
 * file checks. validateUpdate hashes a file's bytes, compares the hex digest with the expected one
 * without regard to case, and appends the outcome to the history under the update id. validateHash
 * and validateSignature hash UTF-8 text and compare it exactly, and they record nothing. All
 * digests come from hashData as lowercase hex.
 */
package com.mivetix.core.autoupdater;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class IntegrityValidator {
    private static final Logger log = LoggerFactory.getLogger(IntegrityValidator.class);

    /**
     * Maps an update id to its checks in call order; the concurrent map and copy-on-write lists
     * let validations of the same id from several threads append without locking.
     */
    private final ConcurrentHashMap<String, CopyOnWriteArrayList<IntegrityCheck>> history = new ConcurrentHashMap<>();

    /** Valid when the SHA-256 of the patch file's contents is the hash its release gives. */
    public IntegrityCheck validateUpdate(String updateId, String patchPath, String expectedSha256) {
        if (updateId == null) {
            // A null id is reported as invalid but is not recorded, because ConcurrentHashMap
            // cannot hold a null key.
            return new IntegrityCheck(false, "No update ID", System.currentTimeMillis());
        }
        boolean valid;
        try {
            // A read failure or a null or malformed path lands in the catch and counts as invalid
            // instead of propagating; a null expected hash simply fails equalsIgnoreCase. The
            // whole file is read into memory before hashing.
            valid = hashData(Files.readAllBytes(Path.of(patchPath))).equalsIgnoreCase(expectedSha256);
        } catch (IOException | RuntimeException e) {
            valid = false;
        }
        IntegrityCheck check = new IntegrityCheck(valid, valid ? "Update validated" : "Patch hash mismatch",
            System.currentTimeMillis());
        history.computeIfAbsent(updateId, k -> new CopyOnWriteArrayList<>()).add(check);
        log.info("Update {}: {}", valid ? "validated" : "rejected", updateId);
        return check;
    }

    public boolean validateSignature(String data, String signature) {
        if (data == null || signature == null) return false;
        boolean valid = signature.equals(hashData(data.getBytes(StandardCharsets.UTF_8)));
        log.info("Signature validation: {}", valid ? "passed" : "failed");
        return valid;
    }

    public boolean validateHash(String data, String expectedHash) {
        if (data == null || expectedHash == null) return false;
        String computed = hashData(data.getBytes(StandardCharsets.UTF_8));
        // The comparison is case-sensitive, so an expected hash in uppercase hex fails here even
        // where validateUpdate would accept it.
        boolean valid = expectedHash.equals(computed);
        log.info("Hash validation: {}", valid ? "passed" : "failed");
        return valid;
    }

    public List<IntegrityCheck> getValidationHistory(String updateId) {
        CopyOnWriteArrayList<IntegrityCheck> checks = history.get(updateId);
        // Returns an immutable snapshot, which is empty for an id never validated, and later
        // checks do not appear in it; a null id throws, as ConcurrentHashMap rejects null keys.
        return checks == null ? List.of() : List.copyOf(checks);
    }

    private String hashData(byte[] data) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] hash = md.digest(data);
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                // %02x keeps leading zeros and prints a byte as unsigned, so byte 5 becomes "05"
                // and byte -1 becomes "ff".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
