/*
 * Counts user-service events in four separate atomic counters and logs each recorded error with
 * its source. The counters only ever increase. generateReport reads them one after another, so
 * while events are being recorded concurrently the four values may come from slightly different
 * moments.
 */
package com.mivetix.core.userservice;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.concurrent.atomic.AtomicLong;

public class UserDiagnostics {

    private static final Logger log = LoggerFactory.getLogger(UserDiagnostics.class);

    private final AtomicLong profileUpdates = new AtomicLong();
    private final AtomicLong preferenceChanges = new AtomicLong();
    private final AtomicLong deviceRegistrations = new AtomicLong();
    private final AtomicLong errorCount = new AtomicLong();

    public void recordProfileUpdate() {
        profileUpdates.incrementAndGet();
    }

    public void recordPreferenceChange() {
        preferenceChanges.incrementAndGet();
    }

    public void recordDeviceRegistration() {
        deviceRegistrations.incrementAndGet();
    }

    /**
     * Only the count and the log line are kept; source and message are not stored.
     */
    public void recordError(String source, String message) {
        errorCount.incrementAndGet();
        log.error("User service error from {}: {}", source, message);
    }

    public long totalProfileUpdates() {
        return profileUpdates.get();
    }

    public long totalPreferenceChanges() {
        return preferenceChanges.get();
    }

    public long totalDeviceRegistrations() {
        return deviceRegistrations.get();
    }

    public long errorCount() {
        return errorCount.get();
    }

    /**
     * Values are passed in the order profile updates, preference changes, device registrations,
     * errors.
     */
    public UserServiceReport generateReport() {
        return new UserServiceReport(
                profileUpdates.get(),
                preferenceChanges.get(),
                deviceRegistrations.get(),
                errorCount.get()
        );
    }
}
