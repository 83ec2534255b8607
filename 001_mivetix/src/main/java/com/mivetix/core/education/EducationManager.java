/*
 * Front door for the education services: it forwards creation, enrollment and submission calls to
 * ClassroomService and AssignmentService, records successes in EducationDiagnostics, and combines
 * the stores into per-classroom analytics. Enrollment is guarded here, by a classroom existence
 * check and a duplicate check, before the package-private roster add. Progress and completion
 * figures come from ProgressTracker, which this class only queries.
 */
package com.mivetix.core.education;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;

public class EducationManager {

    private static final Logger log = LoggerFactory.getLogger(EducationManager.class);

    private final ClassroomService classroomService;
    private final AssignmentService assignmentService;
    private final ProgressTracker progressTracker;
    private final EducationDiagnostics diagnostics;

    public EducationManager(ClassroomService classroomService,
                            AssignmentService assignmentService,
                            ProgressTracker progressTracker,
                            EducationDiagnostics diagnostics) {
        this.classroomService = classroomService;
        this.assignmentService = assignmentService;
        this.progressTracker = progressTracker;
        this.diagnostics = diagnostics;
    }

    public ClassroomRecord createClassroom(String institutionId, String name, String teacherId) {
        ClassroomRecord record = classroomService.create(institutionId, name, teacherId);
        diagnostics.recordClassroomCreated();
        log.info("EducationManager: classroom created - {}", record.classroomId());
        return record;
    }

    /**
     * Returns false for an unknown classroom or an already enrolled student; only a new enrollment
     * is counted in diagnostics.
     */
    public boolean enrollStudent(String classroomId, String studentId) {
        ClassroomRecord classroom = classroomService.get(classroomId);
        if (classroom == null) {
            return false;
        }
        // contains on the stored roster is a linear scan.
        List<String> enrollments = classroomService.getEnrollments(classroomId);
        if (enrollments.contains(studentId)) {
            return false;
        }
        classroomService.addEnrollment(classroomId, studentId);
        diagnostics.recordEnrollment();
        log.info("EducationManager: student {} enrolled in {}", studentId, classroomId);
        return true;
    }

    public AssignmentRecord createAssignment(String classroomId, String title, String description, long dueDate) {
        // The classroom id is passed through unchecked, so assignments can be created for ids
        // ClassroomService does not hold.
        AssignmentRecord record = assignmentService.create(classroomId, title, description, dueDate);
        diagnostics.recordAssignment();
        log.info("EducationManager: assignment created - {}", record.assignmentId());
        return record;
    }

    public SubmissionRecord submitAssignment(String assignmentId, String studentId, String submissionData) {
        // Null from the service for an unknown assignment passes straight back; submissions are
        // not counted in diagnostics.
        SubmissionRecord record = assignmentService.submitAssignment(assignmentId, studentId, submissionData);
        if (record != null) {
            log.info("EducationManager: submission created - {}", record.submissionId());
        }
        return record;
    }

    public ProgressReport getProgress(String studentId, String classroomId) {
        return progressTracker.getProgress(studentId, classroomId);
    }

    /**
     * Null for an unknown classroom.
     */
    public ClassroomAnalytics getClassroomAnalytics(String classroomId) {
        ClassroomRecord classroom = classroomService.get(classroomId);
        if (classroom == null) {
            return null;
        }
        List<String> enrollments = classroomService.getEnrollments(classroomId);
        List<AssignmentRecord> assignments = assignmentService.getClassroomAssignments(classroomId);
        int totalSubmissions = 0;
        // Counts every submission to the classroom's assignments, including repeats by one student
        // and submissions from students not on the roster.
        for (AssignmentRecord a : assignments) {
            totalSubmissions += assignmentService.getSubmissions()
                    .getOrDefault(a.assignmentId(), List.of()).size();
        }
        // Average completion over enrolled students, 0.0 when the roster is empty; two students at
        // 0.5 and 1.0 give 0.75.
        double avgCompletion = enrollments.isEmpty() ? 0.0 : enrollments.stream()
                .mapToDouble(s -> progressTracker.getCompletionRate(s, classroomId))
                .average().orElse(0.0);
        return new ClassroomAnalytics(classroomId, enrollments.size(),
                assignments.size(), totalSubmissions, avgCompletion);
    }

    /**
     * Only checks that the classroom exists and logs; resourceId is not stored.
     */
    public boolean distributeResource(String classroomId, String resourceId) {
        ClassroomRecord classroom = classroomService.get(classroomId);
        if (classroom == null) {
            return false;
        }
        log.info("EducationManager: resource {} distributed to {}", resourceId, classroomId);
        return true;
    }
}
