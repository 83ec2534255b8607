package com.mivetix.core.expansion;

import java.util.List;

/**
 * Whether a module and its dependencies are registered, with what is missing.
 */
public record ValidationResult(String moduleName, boolean valid, List<String> errors, long validatedAt) {}
