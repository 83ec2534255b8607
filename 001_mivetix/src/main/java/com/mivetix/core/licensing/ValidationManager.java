/*
 * Decides whether a user holds a usable entitlement for a feature by reading the user's
 * entitlements from RegistryManager, and appends every result to a per-user history list.
 * validateBatch runs the single check once per feature, and getValidationHistory returns a copy of
 * a user's results.
 */
package com.mivetix.core.licensing;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ValidationManager {
    private static final Logger log = LoggerFactory.getLogger(ValidationManager.class);
    /**
     * Per-user lists are copy-on-write, so appends from concurrent validations are not lost and
     * readers copy a stable view.
     */
    private final ConcurrentHashMap<String, List<ValidationResult>> history = new ConcurrentHashMap<>();
    private final RegistryManager registryManager;

    public ValidationManager(RegistryManager registryManager) {
        this.registryManager = registryManager;
    }

    /**
     * Every outcome, including invalid input, is appended to the user's history (a null user has none).
     */
    public ValidationResult validate(String userId, String feature) {
        if (userId == null || feature == null) {
            ValidationResult result = new ValidationResult(false, "Invalid parameters", System.currentTimeMillis());
            if (userId != null) history.computeIfAbsent(userId, k -> new CopyOnWriteArrayList<>()).add(result);
            return result;
        }
        // Only active entitlements for exactly this feature count; inactive ones are treated as
        // absent and give the no-entitlement message rather than expired.
        List<Entitlement> ents = registryManager.findByUser(userId).stream()
                .filter(e -> e.feature().equals(feature) && e.active())
                .toList();
        if (ents.isEmpty()) {
            ValidationResult result = new ValidationResult(false,
                    "No active entitlement for " + feature, System.currentTimeMillis());
            history.computeIfAbsent(userId, k -> new CopyOnWriteArrayList<>()).add(result);
            return result;
        }
        // Valid when any match is unexpired; a check at exactly expiresAt is still valid.
        boolean valid = ents.stream().anyMatch(e -> System.currentTimeMillis() <= e.expiresAt());
        ValidationResult result = new ValidationResult(valid,
                valid ? "Valid entitlement" : "Entitlement expired", System.currentTimeMillis());
        history.computeIfAbsent(userId, k -> new CopyOnWriteArrayList<>()).add(result);
        log.info("Validation for {} feature {}: {}", userId, feature, valid);
        return result;
    }

    public List<ValidationResult> validateBatch(String userId, List<String> features) {
        // Results follow the order of features, one per entry, duplicates included; a null feature
        // yields an Invalid parameters result that is still recorded for the user.
        if (userId == null || features == null) return List.of();
        List<ValidationResult> results = new ArrayList<>();
        for (String feature : features) {
            results.add(validate(userId, feature));
        }
        return results;
    }

    public List<ValidationResult> getValidationHistory(String userId) {
        if (userId == null) return List.of();
        // A user who has never been validated gets an empty list.
        return List.copyOf(history.getOrDefault(userId, List.of()));
    }
}
