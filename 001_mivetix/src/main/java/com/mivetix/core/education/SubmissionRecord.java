package com.mivetix.core.education;

import java.time.Instant;

/**
 * A student's submission; grade stays null until it is graded.
 */
public record SubmissionRecord(String submissionId, String assignmentId, String studentId,
                               String submissionData, Instant submittedAt, String grade, boolean graded) {}
