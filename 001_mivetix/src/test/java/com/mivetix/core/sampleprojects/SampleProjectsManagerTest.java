/*
 * Tests the sample project catalogue: registration that refuses duplicate ids, lookup by level,
 * case-insensitive search, validation against an SDK version, catalogue status, and starting a
 * creator project from a sample. The second test drives the build validator directly on a
 * repository it shares with the test. It checks the validator's error list, its history per
 * project and its failed-project query.
 */
package com.mivetix.core.sampleprojects;

import com.mivetix.bootstrap.MiveTix;
import com.mivetix.core.creatortoolkit.CreatorManager;
import com.mivetix.core.creatortoolkit.CreatorProject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class SampleProjectsManagerTest {

    @TempDir
    Path configDir;

    /**
     * Builds a sample whose description is its name plus " example", with fixed category, tags and
     * author, a false flag that the tests later read as validated, and a zero timestamp.
     */
    private static SampleProject sample(String id, String name, String level, String sdk) {
        return new SampleProject(id, name, name + " example", level, sdk, "mods", List.of("starter"),
                "team", false, 0L);
    }

    @Test
    void userFindsASampleAndStartsAProjectFromIt() {
        System.setProperty("hero.client.config.dir", configDir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            SampleProjectsManager samples = core.services().require(SampleProjectsManager.class);
            assertTrue(samples.registerProject(sample("hello", "Hello Module", "beginner", "1.0")));
            assertTrue(samples.registerProject(sample("hud", "Custom HUD", "advanced", "1.0")));
            assertTrue(samples.registerProject(sample("old", "Old Texture", "beginner", "0.9")));
            // A second registration under id hello is refused, leaving three samples.
            assertFalse(samples.registerProject(sample("hello", "Copy", "beginner", "1.0")));

            assertEquals(List.of("hello", "old"),
                    samples.getProjectsByLevel("beginner").stream().map(SampleProject::id).sorted().toList());
            // Search ignores case: "TEX" matches only Old Texture, and a blank query finds
            // nothing.
            assertEquals(List.of("old"), samples.searchProjects("TEX").stream().map(SampleProject::id).toList());
            assertTrue(samples.searchProjects(" ").isEmpty());
            // Validating against SDK 1.0 passes the two 1.0 samples and fails old, which targets
            // 0.9.
            assertEquals(2, samples.validateProjects("1.0").stream().filter(ValidationResult::passed).count());
            assertEquals(new ProjectCatalogueStatus(3, 2, 0, 0), samples.getProjectStatus());

            SampleProject hello = samples.getProject("hello");
            // A passing validation marks the stored sample as validated.
            assertTrue(hello.validated());
            CreatorManager creator = core.services().require(CreatorManager.class);
            CreatorProject mine = creator.createProject(hello.name(), hello.description(), "alice");
            // The creator project keeps the sample's description.
            assertEquals("Hello Module example", creator.getProject(mine.projectId()).orElseThrow().description());
        } finally {
            core.shutdown();
        }
    }

    @Test
    void validatorListsEveryFailedCheckAndKeepsTheProjectUnvalidated() {
        ProjectRepository repository = new ProjectRepository();
        BuildValidator validator = new BuildValidator(repository);
        // A blank name and SDK 0.9 against 1.0 give two failures, listed in this order.
        SampleProject broken = sample("b", " ", "beginner", "0.9");
        repository.save(broken);

        ValidationResult result = validator.validate(broken, "1.0");

        assertFalse(result.passed());
        assertEquals(List.of("Project name is empty", "SDK version mismatch: expected 1.0 but got 0.9"),
                result.errors());
        // A failed validation leaves the stored project unvalidated, and its result is kept in
        // that project's history.
        assertFalse(repository.findById("b").validated());
        assertEquals(List.of(result), validator.getValidationHistory("b"));
        // A draft with a null SDK version is saved. Querying failures for 0.9 must not throw on it
        // and reports only b.
        repository.save(sample("draft", "Draft", "beginner", null));
        assertEquals(List.of("b"), validator.getFailedProjects("0.9"));
    }
}
