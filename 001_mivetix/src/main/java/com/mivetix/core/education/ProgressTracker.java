package com.mivetix.core.education;

import java.util.List;

/**
 * Works out a student's progress in a classroom from the assignment service's records.
 */
public class ProgressTracker {

    private final AssignmentService assignmentService;

    public ProgressTracker(AssignmentService assignmentService) {
        this.assignmentService = assignmentService;
    }

    /**
     * An assignment counts as submitted when the student has at least one submission for it, and
     * as graded when one of those is graded.
     */
    public ProgressReport getProgress(String studentId, String classroomId) {
        List<AssignmentRecord> assignments = assignmentService.getClassroomAssignments(classroomId);
        int submitted = 0;
        int graded = 0;
        for (AssignmentRecord assignment : assignments) {
            List<SubmissionRecord> own = assignmentService.getSubmissions()
                    .getOrDefault(assignment.assignmentId(), List.of()).stream()
                    .filter(s -> s.studentId().equals(studentId))
                    .toList();
            if (!own.isEmpty()) {
                submitted++;
            }
            if (own.stream().anyMatch(SubmissionRecord::graded)) {
                graded++;
            }
        }
        double rate = assignments.isEmpty() ? 0.0 : (double) submitted / assignments.size();
        return new ProgressReport(studentId, classroomId, assignments.size(), submitted, graded, rate);
    }

    /**
     * The share of the classroom's assignments the student submitted, 0.0 when there are none.
     */
    public double getCompletionRate(String studentId, String classroomId) {
        return getProgress(studentId, classroomId).completionRate();
    }
}
