package com.mivetix.modules.creator.validator;

import java.util.List;

/**
 * Outcome of a validator: valid when no error was collected. An error of any severity fails the
 * result; warnings and suggestions never do.
 */
public record ValidationResult(boolean valid, List<ValidationError> errors, List<String> warnings,
                               List<String> suggestions) {

    public ValidationResult {
        errors = List.copyOf(errors);
        warnings = List.copyOf(warnings);
        suggestions = List.copyOf(suggestions);
    }

    public static ValidationResult success(List<String> warnings, List<String> suggestions) {
        return new ValidationResult(true, List.of(), warnings, suggestions);
    }

    public static ValidationResult failure(List<ValidationError> errors, List<String> warnings,
                                           List<String> suggestions) {
        return new ValidationResult(false, errors, warnings, suggestions);
    }
}
