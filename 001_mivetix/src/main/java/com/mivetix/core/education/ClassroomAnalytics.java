/*
 * Per-classroom counts of students, assignments and submissions, plus average completion.
 */
package com.mivetix.core.education;

public record ClassroomAnalytics(String classroomId, int studentCount, int assignmentCount,
                                 int submissionCount, double averageCompletion) {}
