/*
 * Keeps assignments and their submissions in memory, keyed by assignment id, with one submission
 * list per assignment created alongside the assignment. Submitting appends to that list. Grading
 * finds a submission by scanning every list and swapping in a new record that carries the grade,
 * since records are rebuilt rather than changed. Lookups by classroom or student scan the stored
 * values on each call. EducationManager reads the submission map directly through the
 * package-private getter to count submissions per assignment.
 */
package com.mivetix.core.education;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AssignmentService {

    private static final Logger log = LoggerFactory.getLogger(AssignmentService.class);

    /**
     * Keyed by the random UUID assigned in create.
     */
    private final Map<String, AssignmentRecord> assignments = new ConcurrentHashMap<>();
    private final Map<String, List<SubmissionRecord>> submissions = new ConcurrentHashMap<>();

    public AssignmentRecord create(String classroomId, String title, String description, long dueDate) {
        String id = UUID.randomUUID().toString();
        AssignmentRecord record = new AssignmentRecord(id, classroomId, title, description, dueDate, true);
        assignments.put(id, record);
        // Registering an empty list up front means submission counts read the assignment's own
        // list even before anyone submits.
        submissions.put(id, new CopyOnWriteArrayList<>());
        log.info("Assignment created: {} in classroom {}", id, classroomId);
        return record;
    }

    public AssignmentRecord get(String assignmentId) {
        return assignments.get(assignmentId);
    }

    public SubmissionRecord submitAssignment(String assignmentId, String studentId, String submissionData) {
        AssignmentRecord assignment = assignments.get(assignmentId);
        // An unknown assignment id gives null rather than a submission; the student's enrollment
        // is not checked, and a student may submit any number of times.
        if (assignment == null) {
            return null;
        }
        String subId = UUID.randomUUID().toString();
        // New submissions start with no grade and the flag false; gradeSubmission is the only
        // place here that sets them.
        SubmissionRecord record = new SubmissionRecord(subId, assignmentId, studentId,
                submissionData, Instant.now(), null, false);
        // computeIfAbsent covers an assignment whose list is absent from the map; normally create
        // has already put one there.
        submissions.computeIfAbsent(assignmentId, k -> new CopyOnWriteArrayList<>()).add(record);
        log.info("Submission created: {} for assignment {}", subId, assignmentId);
        return record;
    }

    public SubmissionRecord gradeSubmission(String submissionId, String grade) {
        // Linear over every submission of every assignment: the first id match wins and a miss
        // returns null. Grading again overwrites the earlier grade.
        for (List<SubmissionRecord> list : submissions.values()) {
            for (int i = 0; i < list.size(); i++) {
                SubmissionRecord s = list.get(i);
                if (s.submissionId().equals(submissionId)) {
                    SubmissionRecord graded = new SubmissionRecord(s.submissionId(),
                            s.assignmentId(), s.studentId(), s.submissionData(),
                            s.submittedAt(), grade, true);
                    // Setting at the same index keeps the submission's place in its list.
                    list.set(i, graded);
                    log.info("Submission graded: {}", submissionId);
                    return graded;
                }
            }
        }
        return null;
    }

    public List<AssignmentRecord> getClassroomAssignments(String classroomId) {
        return assignments.values().stream()
                .filter(a -> a.classroomId().equals(classroomId))
                .toList();
    }

    /**
     * Order follows the map's iteration, so it is not submission order across assignments.
     */
    public List<SubmissionRecord> getStudentSubmissions(String studentId) {
        List<SubmissionRecord> result = new ArrayList<>();
        for (List<SubmissionRecord> list : submissions.values()) {
            for (SubmissionRecord s : list) {
                if (s.studentId().equals(studentId)) {
                    result.add(s);
                }
            }
        }
        return result;
    }

    /**
     * Returns the live maps, not copies, so package callers see and can change the service's
     * state.
     */
    Map<String, AssignmentRecord> getAssignments() {
        return assignments;
    }

    Map<String, List<SubmissionRecord>> getSubmissions() {
        return submissions;
    }
}
