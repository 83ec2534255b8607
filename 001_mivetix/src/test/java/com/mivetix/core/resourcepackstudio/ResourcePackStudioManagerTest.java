/*
 * Tests the resource pack studio's project manager: creating a project, attaching source packs,
 * replacing the project record and deleting it.
 */
package com.mivetix.core.resourcepackstudio;

import com.mivetix.bootstrap.MiveTix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ResourcePackStudioManagerTest {

    @TempDir
    Path configDir;

    @Test
    void userCreatesAndEditsAPackProject() {
        System.setProperty("hero.client.config.dir", configDir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            ProjectManager projects = core.services().require(ResourcePackStudioManager.class).projectManager();
            ProjectManager.Project pack = projects.createProject("Faithful Edit", "1.21");
            // Source packs are kept in insertion order. Adding one to an unknown project id does
            // not throw and leaves that id with no packs.
            projects.addSourcePack(pack.id(), "packs/base.zip");
            projects.addSourcePack(pack.id(), "packs/extra.zip");
            projects.addSourcePack("missing", "packs/none.zip");
            // updateProject replaces the whole record; the id and creation time are carried over,
            // and the new last field is one more than the creation time.
            projects.updateProject(pack.id(), new ProjectManager.Project(pack.id(), "Faithful 2", "1.21.1",
                    pack.createdAt(), pack.createdAt() + 1));

            assertEquals("Faithful 2", projects.getProject(pack.id()).name());
            assertEquals(List.of("packs/base.zip", "packs/extra.zip"), projects.getSourcePacks(pack.id()));
            assertTrue(projects.getSourcePacks("missing").isEmpty());
            // Deletion returns true and leaves no projects in this core.
            assertTrue(projects.deleteProject(pack.id()));
            assertEquals(0, projects.projectCount());
        } finally {
            core.shutdown();
        }
    }
}
