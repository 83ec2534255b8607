/*
 * Checks a circuit against four rules on name, size, components and tick delay. It returns every
 * broken rule rather than stopping at the first.
 */
package com.mivetix.core.airedstone;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class CircuitValidator {

    private static final Logger log = LoggerFactory.getLogger(CircuitValidator.class);

    public record ValidationResult(boolean valid, List<String> errors) {}

    public ValidationResult validate(CircuitManager.Circuit circuit) {
        List<String> errors = new ArrayList<>();

        // The null test comes first, so isBlank is never called on null.
        if (circuit.name() == null || circuit.name().isBlank()) {
            errors.add("Circuit name must not be empty");
        }
        if (circuit.width() <= 0 || circuit.height() <= 0) {
            errors.add("Circuit dimensions must be positive");
        }
        if (circuit.components().isEmpty()) {
            errors.add("Circuit must have at least one component");
        }
        if (circuit.tickDelay() < 0) {
            errors.add("Tick delay cannot be negative");
        }

        // valid is true only when no rule failed; for example, width 0 with no components gives
        // two errors and false.
        ValidationResult result = new ValidationResult(errors.isEmpty(), errors);
        if (!result.valid()) {
            log.warn("Circuit {} validation failed: {}", circuit.id(), errors);
        }
        return result;
    }
}
