/*
 * Boots the core with user.home and the config directory redirected into a temporary folder, then
 * loads and enables BuilderModule. Through the module it exercises planning, validation, material
 * counting, terrain analysis, request parsing, file round trips, export and sharing. The static
 * helper reduces a structure to a set of block strings, so two structures compare equal regardless
 * of layer grouping or block order.
 */
package com.mivetix.modules.builder;

import com.mivetix.api.module.ModuleContainer;
import com.mivetix.api.module.ModuleState;
import com.mivetix.bootstrap.MiveTix;
import com.mivetix.core.module.ModuleLoader;
import com.mivetix.modules.builder.blueprint.Blueprint;
import com.mivetix.modules.builder.engine.PlannerEngine;
import com.mivetix.modules.builder.parser.BuildRequestParser;
import com.mivetix.modules.builder.palette.PaletteGenerator;
import com.mivetix.modules.builder.planner.StructurePlanner;
import com.mivetix.modules.builder.terrain.TerrainAnalyzer;
import com.mivetix.modules.builder.validator.ValidationResult;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import static org.junit.jupiter.api.Assertions.*;

class BuilderModuleTest {

    @TempDir
    Path dir;

    String userHome;
    MiveTix core;
    BuilderModule module;
    ModuleContainer container;

    @BeforeEach
    void loadModule() {
        // Kept so shutdown can restore it, since the property is shared by the whole JVM.
        userHome = System.getProperty("user.home");
        // The module keeps its blueprints under <user.home>/.mivetix/modules/builder.
        System.setProperty("user.home", dir.resolve("home").toString());
        System.setProperty("hero.client.config.dir", dir.resolve("config").toString());
        core = MiveTix.bootstrap();
        module = new BuilderModule();
        core.services().require(ModuleLoader.class).load(module);
        container = core.moduleManager().get(module.id()).orElseThrow();
        container.enable();
        assertEquals(ModuleState.ENABLED, container.state());
    }

    @AfterEach
    void shutdown() {
        core.shutdown();
        System.setProperty("user.home", userHome);
    }

    /**
     * Each block becomes "x,y,z,id[state]", so blocks at the same place with different states
     * count as different.
     */
    static Set<String> blocks(StructurePlanner.Structure s) {
        return s.layers().stream().flatMap(l -> l.blocks().stream())
                .map(b -> b.x() + "," + b.y() + "," + b.z() + "," + b.toFullBlockString())
                .collect(Collectors.toSet());
    }

    @Test
    void plansValidatesAndCostsABuildFromARequest() {
        // The request text supplies the size 12x6x9 checked below.
        PlannerEngine.BuildPlan plan = module.planBuild("a medieval castle 12x6x9 in the desert");
        Blueprint bp = plan.blueprint();
        assertEquals(List.of(12, 6, 9), List.of(bp.width(), bp.height(), bp.depth()));
        assertEquals(PlannerEngine.PlanStatus.VALIDATED, plan.status());
        // The material list counts every block of the blueprint.
        assertEquals(bp.totalBlocks(), plan.materialList().totalBlocks());
        assertTrue(plan.materialList().blockCounts().containsKey("minecraft:stone_bricks"));
        assertFalse(plan.palette().isEmpty());
        assertEquals(5, plan.phases().size());
        assertTrue(plan.estimatedCost() > 0);
        assertTrue(module.validatePlan(plan).valid());

        // 300x0x4 breaks two rules at once, and both errors are expected in the same result.
        Blueprint bad = new Blueprint("bad", module.createStructure("bad", 300, 0, 4));
        ValidationResult result = module.validatePlan(plan.withBlueprint(bad, null));
        assertFalse(result.valid());
        assertTrue(result.errors().contains("Structure has invalid dimensions: 300x0x4"));
        assertTrue(result.errors().contains("Structure width 300 exceeds maximum 256"));
    }

    @Test
    void computesMaterialsAndAnalysesTerrain() {
        StructurePlanner planner = module.getStructurePlanner();
        StructurePlanner.Structure s = planner.addLayer(module.createStructure("hut", 2, 2, 1), 0, List.of(
                new StructurePlanner.PlacedBlock(0, 0, 0, "minecraft:oak_log", Map.of(), Map.of()),
                new StructurePlanner.PlacedBlock(1, 0, 0, "minecraft:oak_log", Map.of(), Map.of())));
        s = planner.addLayer(s, 1, List.of(new StructurePlanner.PlacedBlock(0, 1, 0, "minecraft:lantern", Map.of(), Map.of())));
        StructurePlanner.MaterialList materials = module.getMaterialCalculator().calculate(s);
        assertEquals(Map.of("minecraft:oak_log", 2L, "minecraft:lantern", 1L), materials.blockCounts());
        // oak_log falls in NATURAL through "log", and lantern falls in LIGHTING, as
        // StructurePlanner.getBlockType sorts them.
        assertEquals(Map.of(StructurePlanner.BlockType.NATURAL, 2L, StructurePlanner.BlockType.LIGHTING, 1L),
                materials.blockTypeCounts());

        TerrainAnalyzer.TerrainData terrain = module.getTerrainAnalyzer().analyze(100, -40, 8);
        // 17 equals 2 × 8 + 1 for the last argument 8.
        assertEquals(17, terrain.elevationMap().length);
        // Analysing the same spot twice must give the same surface type.
        assertEquals(terrain.surfaceType(), module.getTerrainAnalyzer().analyze(100, -40, 8).surfaceType());
    }

    @Test
    void stacksAndShulkersAreCountedPerBlockType() {
        PlannerEngine.BuildPlan plan = module.quickPlan("modern house 8x4x8");
        var mixed = new StructurePlanner.MaterialList(Map.of("minecraft:oak_planks", 32L, "minecraft:glass", 32L), Map.of());
        // 32 planks and 32 glass would fit one stack of 64 together, but each block type fills its
        // own stack, giving 2.
        assertTrue(module.getPlanner().explainPlan(plan.withBlueprint(plan.blueprint(), mixed)).contains("Total Stacks: 2\n"));
        Map<String, Long> kinds = IntStream.range(0, 28).boxed().collect(Collectors.toMap(i -> "minecraft:block_" + i, i -> 1L));
        // 28 block types of one block each make 28 stacks; with 27 slots to a shulker box, that
        // needs 2.
        assertEquals(2, module.getMaterialCalculator().getTotalShulkers(new StructurePlanner.MaterialList(kinds, Map.of())));
    }

    @Test
    void anOptimizedPlanIsPricedFromItsOwnMaterials() {
        PlannerEngine.BuildPlan plan = module.quickPlan("modern house 8x4x8");
        var diamonds = new StructurePlanner.MaterialList(Map.of("minecraft:diamond_block", 640L), Map.of());
        PlannerEngine.BuildPlan optimized = module.getPlanner().optimizePlan(plan.withBlueprint(plan.blueprint(), diamonds));
        // Of the 640 diamond blocks, 64 stay and the other 576 become blue_concrete; the cost then
        // comes from this new list.
        assertEquals(Map.of("minecraft:diamond_block", 64L, "minecraft:blue_concrete", 576L), optimized.materialList().blockCounts());
        assertEquals(73, optimized.estimatedCost());
    }

    @Test
    void aReplacementBlockAlreadyInTheListKeepsItsOwnCount() {
        PlannerEngine.BuildPlan plan = module.quickPlan("modern house 8x4x8");
        // The TreeMap fixes the order: emerald_block, then lime_concrete.
        var emeralds = new StructurePlanner.MaterialList(
                new TreeMap<>(Map.of("minecraft:emerald_block", 640L, "minecraft:lime_concrete", 64L)), Map.of());
        // The 576 replaced emerald blocks are added to the 64 lime_concrete already listed: 64 +
        // 576 = 640.
        assertEquals(Map.of("minecraft:emerald_block", 64L, "minecraft:lime_concrete", 640L),
                module.getPlanner().optimizePlan(plan.withBlueprint(plan.blueprint(), emeralds)).materialList().blockCounts());
    }

    @Test
    void oversizedSizesAreClampedAndOnlyTheWordEndMeansTheEnd() {
        BuildRequestParser parser = module.getBuildRequestParser();
        // 99999999999 does not fit an int, and 400 and 300 exceed the limits; they come back as
        // 256, 320 and 256.
        assertArrayEquals(new int[]{256, 320, 256}, parser.extractDimensions("tower 99999999999x400x300"));
        // "friend" contains "end" but is not the word end, so no biome is found.
        assertEquals(Optional.empty(), parser.extractBiome("a tavern for my friend"));
    }

    @Test
    void aBlockWithoutATypeIsReportedNotThrown() {
        StructurePlanner.Structure s = module.getStructurePlanner().addLayer(module.createStructure("n", 1, 2, 1), 1,
                List.of(new StructurePlanner.PlacedBlock(0, 1, 0, null, Map.of(), Map.of())));
        // The validator turns a block with a null type into an error message rather than an
        // exception.
        assertTrue(module.getValidator().validate(new Blueprint("n", s)).errors().contains("Found block with null or empty block type"));
    }

    @Test
    void litematicAndBlueprintFilesRoundTripTheirBlocks() throws Exception {
        // Stairs with two state properties check that block states survive both file formats.
        StructurePlanner.Structure s = module.getStructurePlanner().addLayer(module.createStructure("Gate", 3, 2, 2), 1, List.of(
                new StructurePlanner.PlacedBlock(2, 1, 1, "minecraft:oak_stairs", Map.of("facing", "east", "half", "top"), Map.of()),
                new StructurePlanner.PlacedBlock(0, 1, 0, "minecraft:stone", Map.of(), Map.of())));
        Blueprint bp = new Blueprint("Gate", s);
        bp.setTags(List.of("door"));
        module.getBlueprintLibrary().add(bp);

        module.exportBlueprint(bp.id(), dir.resolve("out"));
        Blueprint imported = module.importBlueprint(dir.resolve("out/Gate.litematic"));
        // Compares positions and full block strings, not just counts.
        assertEquals(blocks(s), blocks(imported.structure()));
        assertEquals(List.of(3, 2, 2), List.of(imported.width(), imported.height(), imported.depth()));

        // Disabling saves the library as .blueprint files; enabling loads them back.
        container.disable();
        container.enable();
        // The reloaded blueprint is found under its old id because the .blueprint file stores it.
        Blueprint reloaded = module.getBlueprintLibrary().get(bp.id()).orElseThrow();
        assertEquals(blocks(s), blocks(reloaded.structure()));
        assertEquals(List.of("door"), reloaded.tags());
    }

    @Test
    void exportsABuildToAFolderAndSharesItWithCollaborators() throws Exception {
        PlannerEngine.BuildPlan plan = module.quickPlan("modern house 8x4x8");
        module.exportBuild(plan, dir.resolve("share"));
        // The replace mirrors the export's file-name rule for a name whose only replaced character
        // is a space.
        Blueprint exported = module.getLitematicParser().load(dir.resolve("share/" + plan.blueprint().name().replace(' ', '_') + ".litematic"));
        assertEquals(blocks(plan.blueprint().structure()), blocks(exported.structure()));
        List<String> lines = Files.readAllLines(dir.resolve("share/materials.txt"));
        // One line per block id.
        assertEquals(plan.materialList().blockCounts().size(), lines.size());
        assertTrue(lines.contains("minecraft:stone_bricks " + plan.materialList().blockCounts().get("minecraft:stone_bricks")));

        // The empty name is skipped and " Steve " is trimmed, so two players are listed.
        module.getCollaborator().share(plan, "Alex", " Steve ", "");
        assertEquals(List.of("Alex", "Steve"), module.getCollaborator().getSharedBuild(plan.id()).orElseThrow().collaborators());
        assertEquals(List.of(plan), module.getCollaborator().getSharedWith("Steve"));
        assertTrue(module.getCollaborator().unshare(plan.id(), "Steve"));
        // After unsharing, the plan no longer appears for that player.
        assertTrue(module.getCollaborator().getSharedWith("Steve").isEmpty());
    }

    @Test
    void anExportedBlueprintImportsWithItsAuthorAndDescription() throws Exception {
        Blueprint bp = module.planBuild("medieval castle 10x10x10").blueprint();
        module.getBlueprintLibrary().add(bp);
        module.exportBlueprint(bp.id(), dir.resolve("out"));
        Blueprint imported = module.importBlueprint(dir.resolve("out/medieval_castle_10x10x10.litematic"));
        // Author and description come through the litematic file; the description is the request
        // text.
        assertEquals(List.of("AI Build Planner", "medieval castle 10x10x10"), List.of(imported.author(), imported.description()));
    }

    @Test
    void palettesAreSuggestedClosestColorFirst() {
        // The first suggestion is the palette closest to the given colour: red gives warm colours,
        // and blue gives cool ones.
        assertEquals(PaletteGenerator.WARM_COLORS, module.getPaletteGenerator().suggestPalette(0xFFFF0000).get(0).id());
        assertEquals(PaletteGenerator.COOL_COLORS, module.getPaletteGenerator().suggestPalette(0xFF0000FF).get(0).id());
    }

    @Test
    void aCastlePlanHasItsOakPlankFloors() {
        assertTrue(module.planBuild("medieval castle 10x10x10").materialList().blockCounts().containsKey("minecraft:oak_planks"));
    }

    @Test
    void terrainElevationHasNoJumpsAtNoiseCellEdges() {
        // Smooth elevation across noise cell edges keeps the slope here under 30 degrees.
        double slope = module.getTerrainAnalyzer().analyze(100, -40, 8).slopeDegree();
        assertTrue(slope < 30, "slope " + slope);
    }
}
