/*
 * Counts classroom creations, enrollments, assignment creations and errors in thread-safe counters
 * that EducationManager raises as it works. Nothing here reads the services, so the totals reflect
 * recorded events only, not current store sizes. generateReport packs the four values with the
 * current time, and reset sets all of them back to zero.
 */
package com.mivetix.core.education;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Instant;
import java.util.concurrent.atomic.AtomicInteger;

public class EducationDiagnostics {

    private static final Logger log = LoggerFactory.getLogger(EducationDiagnostics.class);

    private final AtomicInteger classroomCount = new AtomicInteger();
    private final AtomicInteger enrollmentCount = new AtomicInteger();
    private final AtomicInteger assignmentCount = new AtomicInteger();
    /**
     * Errors log at warn level while the other events log at info.
     */
    private final AtomicInteger errorCount = new AtomicInteger();

    public void recordClassroomCreated() {
        classroomCount.incrementAndGet();
        log.info("Education diagnostics: classroom created");
    }

    public void recordEnrollment() {
        enrollmentCount.incrementAndGet();
        log.info("Education diagnostics: enrollment recorded");
    }

    public void recordAssignment() {
        assignmentCount.incrementAndGet();
        log.info("Education diagnostics: assignment recorded");
    }

    public void recordError() {
        errorCount.incrementAndGet();
        log.warn("Education diagnostics: error recorded");
    }

    public int totalClassrooms() {
        return classroomCount.get();
    }

    public int totalEnrollments() {
        return enrollmentCount.get();
    }

    public int totalAssignments() {
        return assignmentCount.get();
    }

    public int errorCount() {
        return errorCount.get();
    }

    public EducationReport generateReport() {
        // Each counter is read on its own, so a report taken during concurrent recording may mix
        // values from slightly different moments.
        return new EducationReport(
                classroomCount.get(),
                enrollmentCount.get(),
                assignmentCount.get(),
                errorCount.get(),
                Instant.now());
    }

    /**
     * Deleting classrooms never lowers these totals; only reset does.
     */
    public void reset() {
        classroomCount.set(0);
        enrollmentCount.set(0);
        assignmentCount.set(0);
        errorCount.set(0);
    }
}
