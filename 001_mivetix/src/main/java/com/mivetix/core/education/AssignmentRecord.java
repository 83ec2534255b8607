package com.mivetix.core.education;

/**
 * An assignment of a classroom; dueDate is epoch milliseconds.
 */
public record AssignmentRecord(String assignmentId, String classroomId, String title, String description,
                               long dueDate, boolean active) {}
