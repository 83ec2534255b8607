/*
 * Checks asset bytes against named rules and stops at the first rule that rejects them.
 * Construction registers two rules: one compares the data's SHA-256 with a checksum stored per
 * asset id through expectChecksum, and one rejects empty data. Callers may add or replace rules by
 * name. The checksum rule reads enforceChecksum and the stored checksums on each call, so changes
 * apply to later validate calls.
 */
package com.mivetix.core.resource;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AssetValidator {

    private static final Logger log = LoggerFactory.getLogger(AssetValidator.class);

    @FunctionalInterface
    public interface ValidationRule {
        boolean validate(String assetId, byte[] data);
    }

    /**
     * Keyed by rule name; registering an existing name replaces that rule, including the two
     * built-in ones.
     */
    private final Map<String, ValidationRule> rules = new ConcurrentHashMap<>();
    /** The SHA-256 each asset must have, by asset id; an asset without one has nothing to match. */
    private final Map<String, String> expectedChecksums = new ConcurrentHashMap<>();
    private volatile boolean enforceChecksum = true;

    public AssetValidator() {
        registerRule("checksum", (id, data) -> {
            if (!enforceChecksum) return true;
            return verifyChecksum(data, expectedChecksums.get(id));
        });
        registerRule("non-empty", (id, data) -> data != null && data.length > 0);
    }

    public void registerRule(String name, ValidationRule rule) {
        rules.put(name, rule);
    }

    public boolean validate(String assetId, byte[] data) {
        if (data == null) return false;
        // Rules run in the map's iteration order, which ConcurrentHashMap does not tie to
        // registration order, so the failing rule that gets logged may vary.
        for (var entry : rules.entrySet()) {
            if (!entry.getValue().validate(assetId, data)) {
                log.warn("Validation failed [{}] for asset: {}", entry.getKey(), assetId);
                return false;
            }
        }
        return true;
    }

    public boolean verifyChecksum(byte[] data, String expectedChecksum) {
        // A missing or empty expectation passes, so assets never given a checksum validate.
        if (expectedChecksum == null || expectedChecksum.isEmpty()) return true;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(data);
            // HexFormat.of() yields lowercase hex and equals is case-sensitive, so expected
            // checksums must be lowercase to match.
            String actual = HexFormat.of().formatHex(digest);
            return actual.equals(expectedChecksum);
        } catch (NoSuchAlgorithmException e) {
            log.error(e, "SHA-256 not available");
            return false;
        }
    }

    public void expectChecksum(String assetId, String sha256) { expectedChecksums.put(assetId, sha256); }

    public void setEnforceChecksum(boolean enforce) { this.enforceChecksum = enforce; }
    public boolean isEnforceChecksum() { return enforceChecksum; }
    public int ruleCount() { return rules.size(); }
}
