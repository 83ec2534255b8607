package com.mivetix.core.education;

/**
 * A student's progress in one classroom: of its assignments, how many they submitted and how many
 * of those are graded, and the submitted share.
 */
public record ProgressReport(String studentId, String classroomId, int assignments, int submitted,
                             int graded, double completionRate) {}
