/*
 * Runs a configurable set of MigrationCheck predicates against a JsonConfig and gathers the
 * outcome in a ValidationReport. Each failing check contributes its error message, while a missing
 * or zero "_schemaVersion" only adds a warning. The report is valid exactly when no errors were
 * collected.
 */
package com.mivetix.core.config;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class MigrationValidator {

    private static final Logger log = LoggerFactory.getLogger(MigrationValidator.class);

    public record ValidationReport(
            boolean valid,
            List<String> errors,
            List<String> warnings
    ) {
        public static ValidationReport success() {
            return new ValidationReport(true, List.of(), List.of());
        }
    }

    /**
     * A single named rule: validate returns false to fail, and errorMessage supplies the text
     * recorded for that failure.
     */
    public interface MigrationCheck {
        String name();
        boolean validate(JsonConfig config);
        String errorMessage();
    }

    /**
     * Checks run in the order they were added; adding the same check twice reports its error
     * twice.
     */
    private final List<MigrationCheck> checks = new ArrayList<>();

    public void addCheck(MigrationCheck check) {
        checks.add(check);
    }

    public ValidationReport validate(JsonConfig config) {
        List<String> errors = new ArrayList<>();
        List<String> warnings = new ArrayList<>();

        if (config == null) {
            // A null config short-circuits before any check runs, giving one error and no
            // warnings.
            errors.add("Config is null");
            return new ValidationReport(false, errors, warnings);
        }

        for (MigrationCheck check : checks) {
            if (!check.validate(config)) {
                errors.add(check.errorMessage());
            }
        }

        int schemaVersion = config.getInt("_schemaVersion", 0);
        // Warnings never affect validity, so a config with no version and no failing checks is
        // still valid.
        if (schemaVersion == 0) {
            warnings.add("No schema version set");
        }

        boolean valid = errors.isEmpty();
        if (valid) {
            log.info("Migration validation passed");
        } else {
            log.warn("Migration validation failed with {} errors", errors.size());
        }

        return new ValidationReport(valid, errors, warnings);
    }

    public int checkCount() {
        return checks.size();
    }

    public void clear() {
        checks.clear();
    }
}
