/*
 * Checks classroom enrollment, assignments and submissions, and the per-student progress and
 * per-classroom analytics the manager derives from them. The second test wires the manager by hand
 * from its four services. It shares one AssignmentService with the ProgressTracker so that grades
 * given on the service show up in progress. Unknown classroom and assignment ids must be refused
 * with false or null.
 */
package com.mivetix.core.education;

import com.mivetix.bootstrap.MiveTix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class EducationManagerTest {

    @TempDir
    Path configDir;

    @Test
    void teacherSetsAssignmentsAndSeesEachStudentsProgress() {
        System.setProperty("hero.client.config.dir", configDir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            EducationManager education = core.services().require(EducationManager.class);
            ClassroomRecord room = education.createClassroom("school", "Redstone 101", "teacher");
            assertTrue(education.enrollStudent(room.classroomId(), "ann"));
            assertTrue(education.enrollStudent(room.classroomId(), "ben"));
            // Enrolling the same student twice is refused.
            assertFalse(education.enrollStudent(room.classroomId(), "ann"));
            AssignmentRecord wiring = education.createAssignment(room.classroomId(), "Wiring", "", 0L);
            education.createAssignment(room.classroomId(), "Clocks", "", 0L);
            education.submitAssignment(wiring.assignmentId(), "ann", "world.zip");
            // A resubmission of the same assignment is not counted again. Ann's report reads 2
            // assignments and 1 submitted, giving a rate of 0.5 (1 of 2).
            education.submitAssignment(wiring.assignmentId(), "ann", "world-v2.zip");

            assertEquals(new ProgressReport("ann", room.classroomId(), 2, 1, 0, 0.5),
                    education.getProgress("ann", room.classroomId()));
            // The 0.25 here matches the mean of ann's 0.5 and ben's 0.0.
            assertEquals(new ClassroomAnalytics(room.classroomId(), 2, 2, 2, 0.25),
                    education.getClassroomAnalytics(room.classroomId()));
        } finally {
            core.shutdown();
        }
    }

    @Test
    void progressCountsGradedWorkAndUnknownIdsAreRefused() {
        AssignmentService assignments = new AssignmentService();
        EducationManager education = new EducationManager(new ClassroomService(), assignments,
                new ProgressTracker(assignments), new EducationDiagnostics());
        AssignmentRecord task = education.createAssignment("room", "Task", "", 0L);
        SubmissionRecord sub = education.submitAssignment(task.assignmentId(), "ann", "done");
        // Grading the only submission makes the report read 1 of 1 and a rate of 1.0.
        assignments.gradeSubmission(sub.submissionId(), "A");

        assertEquals(new ProgressReport("ann", "room", 1, 1, 1, 1.0), education.getProgress("ann", "room"));
        // A classroom with no assignments gives a completion rate of 0.0 rather than a division by
        // zero.
        assertEquals(0.0, new ProgressTracker(assignments).getCompletionRate("ann", "empty-room"));
        // Unknown classroom or assignment ids give false or null instead of throwing.
        assertFalse(education.enrollStudent("missing", "ann"));
        assertNull(education.submitAssignment("missing", "ann", "x"));
        assertNull(education.getClassroomAnalytics("missing"));
    }
}
