/*
 * Classroom, enrollment, assignment and error totals with the instant it was generated.
 */
package com.mivetix.core.education;

import java.time.Instant;

public record EducationReport(int totalClassrooms, int totalEnrollments, int totalAssignments,
                              int errorCount, Instant generatedAt) {}
