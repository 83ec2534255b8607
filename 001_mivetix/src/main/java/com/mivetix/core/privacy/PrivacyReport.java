/*
 * Counts of consent changes, data exports and deletion requests, plus errors.
 */
package com.mivetix.core.privacy;

import java.util.Map;

public record PrivacyReport(long totalConsentChanges, long totalDataExports, long totalDeletionRequests,
                            long errorCount, Map<String, String> errors) {
}
