package com.mivetix.core.privacy;

import java.util.List;
import java.util.Map;

/**
 * What is held about a user: the data classes, the consents given, and the retention policy.
 */
public record DataReport(String userId, List<DataClass> dataClasses, Map<String, Boolean> consents,
                         String retentionPolicy) {
}
