/*
 * Builds a survival project over an in-memory store and checks that its progress is the mean of
 * its targets' completion, with each target capped at done. It also checks that a recorded
 * session's length is in minutes and that the session is kept on the project.
 */
package com.mivetix.core.survival;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SurvivalManagerTest {

    @Test
    void projectProgressIsTheAverageOfItsTargetsAndSessionsAreKept() {
        SurvivalStore store = new SurvivalStore();
        SurvivalManager survival = new SurvivalManager(store);
        var project = survival.createProject("Castle", "Stone walls", "world-1");
        survival.addTarget(project.projectId(), "stone", "Stone", 64);
        survival.addTarget(project.projectId(), "glass", "Glass", 10);

        survival.updateTargetProgress(project.projectId(), "stone", 32);
        // Stone is at 32/64 = 0.5 and glass at 0/10 = 0, so the mean is 0.25.
        assertEquals(0.25, store.get(project.projectId()).progress(), 1e-9);
        survival.updateTargetProgress(project.projectId(), "glass", 20);
        // Glass at 20/10 counts as 1.0 rather than 2.0, so the mean is (0.5 + 1.0) / 2 = 0.75.
        assertEquals(0.75, store.get(project.projectId()).progress(), 1e-9, "an overfilled target counts as done");
        assertTrue(store.get(project.projectId()).targets().get(1).isComplete());

        var session = survival.recordSession(project.projectId(), 90, 120, 2);
        // 90 minutes is 5400 seconds between start and end, with one second of slack.
        assertEquals(90 * 60, session.end().getEpochSecond() - session.start().getEpochSecond(), 1);
        assertEquals(java.util.List.of(session), store.get(project.projectId()).sessions());
        // A session for a project id that does not exist gives null.
        assertNull(survival.recordSession("unknown", 5, 0, 0));
        assertEquals("world-1", survival.addNote("world-1", "Base", "Chests", "home", 1, 64, -3).worldId());
    }
}
