package com.mivetix.api.crash;

import java.time.LocalDateTime;
import java.util.Map;

/**
 * One crash: the throwable with the thread it happened on, the system details and the tail of the
 * log at that moment.
 */
public record CrashReport(
        String id,
        LocalDateTime timestamp,
        Throwable exception,
        String threadName,
        Map<String, String> systemInfo,
        String stackTrace,
        String logTail,
        boolean reported,
        String userComment) {
}
