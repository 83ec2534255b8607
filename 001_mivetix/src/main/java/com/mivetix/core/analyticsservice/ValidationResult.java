/*
 * Whether validation passed, and the error messages when it did not.
 */
package com.mivetix.core.analyticsservice;

import java.util.List;

public record ValidationResult(boolean valid, List<String> errors) {}
