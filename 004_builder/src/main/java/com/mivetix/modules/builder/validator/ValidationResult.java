package com.mivetix.modules.builder.validator;

import java.util.List;

/**
 * Outcome of a BuildValidator check: valid when there are no errors. Warnings and suggestions
 * never fail a result.
 */
public record ValidationResult(boolean valid, List<String> errors, List<String> warnings,
                               List<String> suggestions) {

    public ValidationResult {
        errors = List.copyOf(errors);
        warnings = List.copyOf(warnings);
        suggestions = List.copyOf(suggestions);
    }

    public static ValidationResult success(List<String> warnings, List<String> suggestions) {
        return new ValidationResult(true, List.of(), warnings, suggestions);
    }

    public static ValidationResult failure(List<String> errors, List<String> warnings, List<String> suggestions) {
        return new ValidationResult(false, errors, warnings, suggestions);
    }
}
