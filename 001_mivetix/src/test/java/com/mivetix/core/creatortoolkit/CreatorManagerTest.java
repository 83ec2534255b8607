/*
 * CreatorManager is taken from a booted core and used to edit one project's name, description,
 * assets and milestones. Search, milestone order and cascading deletion are checked next. The
 * AutomationService from the same core is then used to check that queued work for a project keeps
 * duplicates and can be cancelled one entry at a time.
 */
package com.mivetix.core.creatortoolkit;

import com.mivetix.bootstrap.MiveTix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class CreatorManagerTest {

    @TempDir
    Path configDir;

    @Test
    void creatorKeepsProjectsWithMilestonesAndQueuesImports() {
        System.setProperty("hero.client.config.dir", configDir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            CreatorManager creator = core.services().require(CreatorManager.class);
            CreatorProject project = creator.createProject("Redstone Lab", "Circuits", "alice");
            creator.updateProject(project.projectId(), "Redstone Lab 2", "Compact circuits");
            creator.addAsset(project.projectId(), "texture", "Logo", "file:logo.png", "ui");
            ProjectMilestone beta = creator.addMilestone(project.projectId(), "Beta", "First testers");
            ProjectMilestone launch = creator.addMilestone(project.projectId(), "Launch", "Public");
            creator.completeMilestone(project.projectId(), beta.milestoneId());

            assertEquals("Redstone Lab 2", creator.getProject(project.projectId()).orElseThrow().name());
            // Search ignores case and looks at the description: "COMPACT" finds the project
            // through "Compact circuits", not through its name.
            assertEquals(List.of(project), creator.searchProjects("COMPACT"));
            assertEquals(1, creator.getAssets(project.projectId()).size());
            List<ProjectMilestone> milestones = creator.getMilestones(project.projectId());
            // Milestones come back in the order they were added, and completing beta marks only
            // beta.
            assertEquals(List.of(beta.milestoneId(), launch.milestoneId()),
                    milestones.stream().map(ProjectMilestone::milestoneId).toList());
            assertTrue(milestones.get(0).completed());
            assertFalse(milestones.get(1).completed());
            // Deleting a project also drops its milestones.
            creator.deleteProject(project.projectId());
            assertTrue(creator.listProjects().isEmpty());
            assertTrue(creator.getMilestones(project.projectId()).isEmpty());

            AutomationService automation = core.services().require(AutomationService.class);
            automation.scheduleBackgroundImport("p1", "file:a.zip");
            // The same path is scheduled twice and both entries are kept, so one cancel still
            // leaves one pending entry. Cancelling for a project with nothing queued returns
            // false.
            automation.scheduleBackgroundImport("p1", "file:a.zip");
            assertTrue(automation.cancelExport("p1", "file:a.zip"));
            assertEquals(List.of("file:a.zip"), automation.getPendingExports("p1"));
            assertFalse(automation.cancelExport("p2", "file:a.zip"));
        } finally {
            core.shutdown();
        }
    }
}
