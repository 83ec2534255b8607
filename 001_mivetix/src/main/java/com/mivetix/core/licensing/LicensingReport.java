/*
 * Licensing counters: errors, validations split into passed and failed, grants and revocations.
 */
package com.mivetix.core.licensing;

public record LicensingReport(long totalErrors, long totalValidations, long passedValidations,
                              long failedValidations, long grants, long revocations) {
}
