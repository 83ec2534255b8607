/*
 * Checks the building toolkit through a bootstrapped core. A blueprint is stored, put in a
 * category and found by name, then attached to a project whose status is changed. Placement assist
 * snaps positions to a grid, and the renderer draws the blueprint one layer at a time. A second
 * test uses a standalone renderer to show that its layer cache is keyed by blueprint id and layer,
 * not by the blueprint's contents.
 */
package com.mivetix.core.building;

import com.mivetix.bootstrap.MiveTix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class BuildingToolkitManagerTest {

    @TempDir
    Path configDir;

    @Test
    void builderPlansAProjectPlacesOnTheGridAndRendersTheBlueprint() {
        // The config directory property is set before bootstrap so that the core created by that
        // call sees this test's temporary directory.
        System.setProperty("hero.client.config.dir", configDir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            BuildingToolkitManager toolkit = core.services().require(BuildingToolkitManager.class);
            // The two size numbers bound the rendered grid: layer 0 comes out as 3 rows by 2
            // columns indexed [x][z]. The block at x 5 falls outside that grid and is left out,
            // and the glass at y 1 belongs to a different layer.
            Blueprint tower = new Blueprint("tower", "Stone Tower", "alice", 3, 2, List.of(
                    new Blueprint.Block(0, 0, 0, "stone"),
                    new Blueprint.Block(2, 0, 1, "oak_door"),
                    new Blueprint.Block(1, 1, 1, "glass"),
                    new Blueprint.Block(5, 0, 0, "outside")));
            toolkit.blueprintManager().addBlueprint(tower);
            toolkit.blueprintManager().addToCategory("tower", "medieval");
            assertEquals(List.of(tower), toolkit.blueprintManager().searchByName("stone"));
            assertEquals(List.of(tower), toolkit.blueprintManager().getByCategory("medieval"));

            ProjectManager projects = toolkit.projectManager();
            ProjectManager.Project castle = projects.createProject("Castle", "alice", "1.21", 32, 20, 32);
            projects.addBlueprint(castle.projectId(), "tower");
            projects.updateStatus(castle.projectId(), ProjectStatus.IN_PROGRESS);
            assertEquals(ProjectStatus.IN_PROGRESS, projects.getProject(castle.projectId()).status());
            assertEquals(List.of("tower"), projects.getProject(castle.projectId()).blueprintIds());

            toolkit.placementAssistManager().setGridSize(4);
            // With a grid of 4, each coordinate snaps to the nearest multiple, with halves
            // rounding upward: 5 becomes 4, 6 becomes 8, and -6 becomes -4 rather than -8.
            assertEquals(new PlacementResult(true, "Valid", 4, 8, -4),
                    toolkit.placementAssistManager().validatePlacement("stone", 5, 6, -6));
            // Turning off the ghost preview changes only the message; the position is still
            // snapped, so 7 becomes 8.
            toolkit.placementAssistManager().setGhostPreview(false);
            assertEquals(new PlacementResult(true, "Ghost preview disabled", 4, 8, 8),
                    toolkit.placementAssistManager().validatePlacement("stone", 5, 6, 7));

            // The renderer is looked up as its own service and is handed the blueprint object
            // itself, not its id.
            BlueprintRenderer.RenderedLayer ground = core.services().require(BlueprintRenderer.class)
                    .renderLayer(tower, 0);
            assertArrayEquals(new String[][]{{"stone", "air"}, {"air", "air"}, {"air", "oak_door"}}, ground.grid());
        } finally {
            core.shutdown();
        }
    }

    @Test
    void rendererCachesALayerUntilTheBlueprintsCacheIsCleared() {
        BlueprintRenderer renderer = new BlueprintRenderer();
        Blueprint one = new Blueprint("a", "A", "x", 1, 1, List.of(new Blueprint.Block(0, 2, 0, "glass")));
        BlueprintRenderer.RenderedLayer first = renderer.renderLayer(one, 2);
        Blueprint changed = new Blueprint("a", "A", "x", 1, 1, List.of(new Blueprint.Block(0, 2, 0, "stone")));

        // For the same id and layer the cached object comes back even though the block changed, so
        // the cache must be cleared after a blueprint is edited.
        assertSame(first, renderer.renderLayer(changed, 2));
        renderer.clearCache("a");
        assertEquals("stone", renderer.renderLayer(changed, 2).grid()[0][0]);
        // Layer 1 holds no blocks, so its single cell is filled with air.
        assertEquals("air", renderer.renderLayer(changed, 1).grid()[0][0]);
    }
}
