/*
 * Turns a free-text or already parsed build request into an immutable BuildPlan. It first builds a
 * layered block structure from a hash seeded by the request, then attaches a material list, a
 * terrain sample, a palette, five fixed build phases, and time and cost estimates. planFromRequest
 * is the main path, and each of its steps makes a new BuildPlan copy instead of changing the
 * previous one. validatePlan, optimizePlan and explainPlan all work on a finished plan. The
 * parser, planners, calculator, validator, analyzer and optimizer sit in final fields and are
 * reused by every call on the same engine.
 */
package com.mivetix.modules.builder.engine;

import com.mivetix.modules.builder.blueprint.Blueprint;
import com.mivetix.modules.builder.blueprint.BlueprintLibrary;
import com.mivetix.modules.builder.palette.MaterialCalculator;
import com.mivetix.modules.builder.palette.PaletteGenerator;
import com.mivetix.modules.builder.parser.BuildRequestParser;
import com.mivetix.modules.builder.planner.BuildPhase;
import com.mivetix.modules.builder.planner.StructurePlanner;
import com.mivetix.modules.builder.terrain.TerrainAnalyzer;
import com.mivetix.modules.builder.validator.BuildValidator;
import com.mivetix.modules.builder.validator.ValidationResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class PlannerEngine {

    private final BuildRequestParser parser;
    private final StructurePlanner structurePlanner;
    private final MaterialCalculator materialCalculator;
    private final PaletteGenerator paletteGenerator;
    private final BlueprintLibrary blueprintLibrary;
    private final BuildValidator validator;
    private final TerrainAnalyzer terrainAnalyzer;
    private final BuildPlanOptimizer optimizer;

    /**
     * planFromRequest sets only PLANNING and VALIDATED; any other status has to be applied
     * afterwards, for example with withStatus.
     */
    public enum PlanStatus {
        PENDING, PLANNING, VALIDATED, READY, BUILDING, COMPLETED
    }

    /**
     * Immutable snapshot of one plan; the with-methods and planFromRequest each return a fresh
     * copy with only the named components replaced.
     */
    public record BuildPlan(
        String id,
        BuildRequestParser.BuildRequest request,
        Blueprint blueprint,
        StructurePlanner.MaterialList materialList,
        TerrainAnalyzer.TerrainData terrainAnalysis,
        List<PaletteGenerator.PaletteColor> palette,
        List<BuildPhase.Phase> phases,
        PlanStatus status,
        double estimatedTime,
        long estimatedCost,
        List<String> aiSuggestions
    ) {
        /**
         * Null lists become empty lists and others are copied with List.copyOf, so the stored
         * lists are unmodifiable and never null. explainPlan relies on this when it calls isEmpty
         * without a null check; List.copyOf also rejects null elements.
         */
        public BuildPlan {
            palette = palette == null ? List.of() : List.copyOf(palette);
            phases = phases == null ? List.of() : List.copyOf(phases);
            aiSuggestions = aiSuggestions == null ? List.of() : List.copyOf(aiSuggestions);
        }

        public BuildPlan withStatus(PlanStatus newStatus) {
            return new BuildPlan(id, request, blueprint, materialList, terrainAnalysis,
                palette, phases, newStatus, estimatedTime, estimatedCost, aiSuggestions);
        }

        public BuildPlan withBlueprint(Blueprint newBlueprint, StructurePlanner.MaterialList newMaterials) {
            return new BuildPlan(id, request, newBlueprint, newMaterials, terrainAnalysis,
                palette, phases, status, estimatedTime, estimatedCost, aiSuggestions);
        }

        /**
         * Keeps the existing suggestions in order and appends each new one not yet present, so [A,
         * B] merged with [B, C, C] gives [A, B, C]. The cost is replaced rather than added to, and
         * a null suggestions list fails in the loop.
         */
        public BuildPlan withOptimization(List<String> suggestions, long newCost) {
            List<String> combined = new ArrayList<>(aiSuggestions);
            for (String s : suggestions) {
                if (!combined.contains(s)) combined.add(s);
            }
            return new BuildPlan(id, request, blueprint, materialList, terrainAnalysis,
                palette, phases, status, estimatedTime, newCost, combined);
        }
    }

    /**
     * The optimizer is given the same MaterialCalculator instance this engine uses, so both work
     * from one calculator.
     */
    public PlannerEngine() {
        this.parser = new BuildRequestParser();
        this.structurePlanner = new StructurePlanner();
        this.materialCalculator = new MaterialCalculator();
        this.paletteGenerator = new PaletteGenerator();
        this.blueprintLibrary = new BlueprintLibrary();
        this.validator = new BuildValidator();
        this.terrainAnalyzer = new TerrainAnalyzer(null);
        this.optimizer = new BuildPlanOptimizer(materialCalculator);
    }

    /**
     * The parser is always created here and cannot be injected; the other arguments are stored
     * without checks, so a null one only fails when its first use is reached.
     */
    public PlannerEngine(StructurePlanner structurePlanner, MaterialCalculator materialCalculator,
                          PaletteGenerator paletteGenerator, BlueprintLibrary blueprintLibrary,
                          BuildValidator validator, TerrainAnalyzer terrainAnalyzer,
                          BuildPlanOptimizer optimizer) {
        this.parser = new BuildRequestParser();
        this.structurePlanner = structurePlanner;
        this.materialCalculator = materialCalculator;
        this.paletteGenerator = paletteGenerator;
        this.blueprintLibrary = blueprintLibrary;
        this.validator = validator;
        this.terrainAnalyzer = terrainAnalyzer;
        this.optimizer = optimizer;
    }

    /**
     * Same behaviour as quickPlan: parse the text, then run the full planning pipeline.
     */
    public BuildPlan plan(String request) {
        BuildRequestParser.BuildRequest buildRequest = parser.parse(request);
        return planFromRequest(buildRequest);
    }

    /**
     * Builds the blueprint first because the material list, terrain size, phases and time estimate
     * are all derived from it. Every later step rebuilds the record, passing the arguments in
     * component order.
     */
    public BuildPlan planFromRequest(BuildRequestParser.BuildRequest request) {
        // The id is random, so two plans from the same request differ in id even though their
        // block layouts are identical.
        String planId = UUID.randomUUID().toString();

        // Starts as PLANNING with no blueprint, materials or terrain; those nulls are filled in by
        // the following steps.
        BuildPlan plan = new BuildPlan(
            planId, request, null, null, null, List.of(), List.of(),
            PlanStatus.PLANNING, 0, 0, List.of()
        );

        Blueprint blueprint = createBlueprint(request);

        // The material list is computed from the generated structure, not from the request, so it
        // counts exactly the blocks placed.
        plan = plan.withBlueprint(blueprint, materialCalculator.calculate(blueprint.structure()));

        // The sample is always taken at (0, 0), and its size argument is the larger footprint side
        // plus 10, so a 20 by 30 blueprint gives 40.
        TerrainAnalyzer.TerrainData terrain = terrainAnalyzer.analyze(0, 0,
            Math.max(blueprint.width(), blueprint.depth()) + 10);
        plan = new BuildPlan(plan.id(), plan.request(), plan.blueprint(), plan.materialList(),
            terrain, plan.palette(), plan.phases(), plan.status(),
            plan.estimatedTime(), plan.estimatedCost(), plan.aiSuggestions());

        PaletteGenerator.Palette palette = generatePalette(request);
        // A null palette from the generator becomes an empty list, which explainPlan then skips.
        List<PaletteGenerator.PaletteColor> paletteColors = palette != null ? palette.colors() : List.of();
        plan = new BuildPlan(plan.id(), plan.request(), plan.blueprint(), plan.materialList(),
            plan.terrainAnalysis(), paletteColors, plan.phases(), plan.status(),
            plan.estimatedTime(), plan.estimatedCost(), plan.aiSuggestions());

        List<BuildPhase.Phase> phases = generatePhases(blueprint, request);
        plan = new BuildPlan(plan.id(), plan.request(), plan.blueprint(), plan.materialList(),
            plan.terrainAnalysis(), plan.palette(), phases, plan.status(),
            plan.estimatedTime(), plan.estimatedCost(), plan.aiSuggestions());

        // The cost is estimated only after blueprint, materials, terrain, palette and phases are
        // all in the plan, so the optimizer sees the complete plan.
        double estimatedTime = estimateTime(request, blueprint);
        long estimatedCost = optimizer.estimateCost(plan);
        // The status is set to VALIDATED directly; validatePlan is not called on this path.
        return new BuildPlan(plan.id(), plan.request(), plan.blueprint(), plan.materialList(),
            plan.terrainAnalysis(), plan.palette(), plan.phases(), PlanStatus.VALIDATED,
            estimatedTime, estimatedCost, plan.aiSuggestions());
    }

    /**
     * Plans made by planFromRequest always carry a blueprint; this guard covers plans built
     * elsewhere and returns one error with empty second and third lists.
     */
    public ValidationResult validatePlan(BuildPlan plan) {
        if (plan.blueprint() == null) {
            return ValidationResult.failure(
                List.of("Build plan has no blueprint"),
                List.of(), List.of()
            );
        }
        return validator.validate(plan.blueprint());
    }

    /**
     * Suggestions and the new cost are both taken from the optimized plan, not the input, then
     * merged by withOptimization.
     */
    public BuildPlan optimizePlan(BuildPlan plan) {
        BuildPlan optimized = optimizer.optimize(plan);
        List<String> improvements = optimizer.suggestImprovements(optimized);
        long newCost = optimizer.estimateCost(optimized);

        return optimized.withOptimization(improvements, newCost);
    }

    /**
     * Needs a non-null request with non-null style, resource limit, constraints and features. The
     * terrain and materials sections are skipped when null, and the list sections are skipped when
     * empty.
     */
    public String explainPlan(BuildPlan plan) {
        StringBuilder sb = new StringBuilder();

        sb.append("=== Build Plan: ").append(plan.request().description()).append(" ===\n\n");
        sb.append("Style: ").append(plan.request().style().name()).append("\n");
        sb.append("Dimensions: ").append(plan.request().width()).append("x")
          .append(plan.request().height()).append("x").append(plan.request().depth()).append(" blocks\n");
        sb.append("Biome: ").append(plan.request().biome()).append("\n");
        sb.append("Difficulty: ").append(plan.request().difficulty()).append("/10\n");
        sb.append("Target Version: ").append(plan.request().targetVersion()).append("\n");
        sb.append("Resource Limit: ").append(plan.request().resourceLimit().name()).append("\n\n");

        if (plan.terrainAnalysis() != null) {
            TerrainAnalyzer.TerrainData t = plan.terrainAnalysis();
            sb.append("--- Terrain Analysis ---\n");
            sb.append("Surface Type: ").append(t.surfaceType()).append("\n");
            sb.append("Average Elevation: ").append(String.format("%.1f", t.averageElevation())).append("\n");
            sb.append("Slope: ").append(String.format("%.1f", t.slopeDegree())).append("°\n");
            if (!t.recommendations().isEmpty()) {
                sb.append("Recommendations:\n");
                for (String rec : t.recommendations()) {
                    sb.append("  - ").append(rec).append("\n");
                }
            }
            sb.append("\n");
        }

        if (plan.materialList() != null) {
            sb.append("--- Materials Required ---\n");
            StructurePlanner.MaterialList ml = plan.materialList();
            sb.append("Total Blocks: ").append(ml.totalBlocks()).append("\n");
            sb.append("Block Types: ").append(ml.blockCounts().size()).append("\n");

            // Sorted by block count, highest first, because the comparator compares b before a.
            List<Map.Entry<String, Long>> sorted = new ArrayList<>(ml.blockCounts().entrySet());
            sorted.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));

            // Shows at most ten types; with 13 types the last line reads "... and 3 more types".
            int showCount = Math.min(10, sorted.size());
            for (int i = 0; i < showCount; i++) {
                Map.Entry<String, Long> entry = sorted.get(i);
                // Drops the namespace prefix for display; replace removes every occurrence in the
                // id, not only a leading one.
                String shortName = entry.getKey().replace("minecraft:", "");
                sb.append("  - ").append(shortName).append(": ").append(entry.getValue()).append("\n");
            }
            if (sorted.size() > showCount) {
                sb.append("  - ... and ").append(sorted.size() - showCount).append(" more types\n");
            }

            int stacks = materialCalculator.getTotalStacks(ml);
            sb.append("Total Stacks: ").append(stacks).append("\n");
            sb.append("Total Shulkers: ").append(materialCalculator.getTotalShulkers(ml)).append("\n\n");
        }

        if (!plan.phases().isEmpty()) {
            sb.append("--- Build Phases ---\n");
            for (BuildPhase.Phase phase : plan.phases()) {
                sb.append("Phase ").append(phase.order()).append(": ").append(phase.name()).append("\n");
                sb.append("  Tasks: ").append(phase.tasks().size()).append("\n");
                for (BuildPhase.BuildTask task : phase.tasks()) {
                    sb.append("    - ").append(task.description()).append(" [")
                      .append(task.estimatedCount()).append(" blocks]\n");
                }
            }
            sb.append("\n");
        }

        if (!plan.palette().isEmpty()) {
            sb.append("--- Color Palette ---\n");
            for (PaletteGenerator.PaletteColor pc : plan.palette()) {
                String shortName = pc.blockType().replace("minecraft:", "");
                sb.append("  - ").append(shortName).append(" (").append(pc.name()).append(")\n");
            }
            sb.append("\n");
        }

        sb.append("--- Estimates ---\n");
        sb.append("Estimated Time: ").append(formatTime(plan.estimatedTime())).append("\n");
        sb.append("Estimated Cost: ").append(plan.estimatedCost()).append(" emeralds\n");
        sb.append("Status: ").append(plan.status().name()).append("\n");

        if (!plan.aiSuggestions().isEmpty()) {
            sb.append("\n--- AI Suggestions ---\n");
            for (String s : plan.aiSuggestions()) {
                sb.append("  - ").append(s).append("\n");
            }
        }

        if (!plan.request().constraints().isEmpty()) {
            sb.append("\n--- Constraints ---\n");
            for (String c : plan.request().constraints()) {
                sb.append("  - ").append(c).append("\n");
            }
        }

        if (!plan.request().features().isEmpty()) {
            sb.append("\n--- Features ---\n");
            for (String f : plan.request().features()) {
                sb.append("  - ").append(f).append("\n");
            }
        }

        return sb.toString();
    }

    /**
     * Returns the engine's own parser instance, the same one plan and quickPlan use.
     */
    public BuildRequestParser getParser() {
        return parser;
    }

    public BuildPlan quickPlan(String simpleRequest) {
        BuildRequestParser.BuildRequest request = parser.parse(simpleRequest);
        return planFromRequest(request);
    }

    /**
     * Fills a width by height by depth box one y-layer at a time. Positions whose hash is below
     * 0.05 stay empty. Layer 0 is a stone-brick floor, the top layer is a sparse roof, and the
     * middle layers hold the perimeter walls plus up to three interior plank floors.
     */
    private Blueprint createBlueprint(BuildRequestParser.BuildRequest request) {
        int w = request.width();
        int h = request.height();
        int d = request.depth();

        StructurePlanner.Structure structure = structurePlanner.createStructure(
            sanitizeName(request.description()), w, h, d
        );

        // Deterministic seed so the same request always yields the same layout
        long seed = Math.abs((long) request.description().hashCode() + request.style().ordinal() * 31L
            + request.biome().hashCode() + request.difficulty() * 7L);

        for (int y = 0; y < h; y++) {
            List<StructurePlanner.PlacedBlock> layerBlocks = new ArrayList<>();

            for (int x = 0; x < w; x++) {
                for (int z = 0; z < d; z++) {
                    double hash = pseudoRandom(seed, x, y, z);

                    // Leave a small random fraction of positions empty
                    if (hash < 0.05) continue;

                    if (y == 0) {
                        layerBlocks.add(new StructurePlanner.PlacedBlock(
                            x, y, z, "minecraft:stone_bricks", Map.of(), Map.of()
                        ));
                    } else if (y == h - 1) {
                        // A top-layer block needs a hash in [0.05, 0.3), so only about a quarter
                        // of roof positions are filled. When the height is 1, the y == 0 branch
                        // wins and only the floor is built.
                        if (hash < 0.3) {
                            layerBlocks.add(new StructurePlanner.PlacedBlock(
                                x, y, z, "minecraft:stone_bricks", Map.of(), Map.of()
                            ));
                        }
                    } else {
                        // Interior plank floors use integer division. With h = 3, h / 3 is 1, so
                        // layer 1 gets planks. With h = 2 every candidate layer is 0 or 1, which
                        // the floor and roof branches already take, so no interior planks appear.
                        if (isWall(w, d, x, z)) {
                            layerBlocks.add(new StructurePlanner.PlacedBlock(
                                x, y, z, getWallBlock(request.style(), hash), Map.of(), Map.of()
                            ));
                        } else if (y == h / 3 || y == h / 2 || y == 2 * h / 3) {
                            layerBlocks.add(new StructurePlanner.PlacedBlock(
                                x, y, z, "minecraft:oak_planks", Map.of(), Map.of()
                            ));
                        }
                    }
                }
            }

            // Layers with no blocks are not added, which happens for example when width or depth
            // is zero.
            if (!layerBlocks.isEmpty()) {
                structure = structurePlanner.addLayer(structure, y, layerBlocks);
            }
        }

        // sanitizeName runs again here on the same description, giving the same name as the
        // structure.
        Blueprint blueprint = new Blueprint(sanitizeName(request.description()), structure);
        blueprint.setAuthor("AI Build Planner");
        blueprint.setDescription(request.description());
        blueprint.setTags(List.of(request.style().name().toLowerCase(), "ai-generated"));
        blueprint.setCategory(request.style().name().toLowerCase());
        // The layout seed is stored as the blueprint's world seed, so it stays with the blueprint.
        blueprint.setWorldSeed(seed);

        return blueprint;
    }

    /**
     * True for any position on the outer ring of the x-z footprint; with w = 1, every x counts as
     * wall.
     */
    private boolean isWall(int w, int d, int x, int z) {
        return x == 0 || x == w - 1 || z == 0 || z == d - 1;
    }

    /**
     * The hash reaching this point is already at least 0.05. Each style splits it at two
     * thresholds, so for MODERN a hash of 0.6 gives gray_concrete. The switch has no default, so a
     * new Style constant needs a case here to compile.
     */
    private String getWallBlock(BuildRequestParser.Style style, double hash) {
        return switch (style) {
            case MEDIEVAL -> hash < 0.5 ? "minecraft:stone_bricks" : hash < 0.8 ? "minecraft:cobblestone" : "minecraft:mossy_stone_bricks";
            case MODERN -> hash < 0.4 ? "minecraft:white_concrete" : hash < 0.8 ? "minecraft:gray_concrete" : "minecraft:glass";
            case FANTASY -> hash < 0.4 ? "minecraft:purpur_block" : hash < 0.8 ? "minecraft:amethyst_block" : "minecraft:obsidian";
            case SCI_FI -> hash < 0.4 ? "minecraft:iron_block" : hash < 0.8 ? "minecraft:white_concrete" : "minecraft:sea_lantern";
            case RUSTIC -> hash < 0.5 ? "minecraft:oak_log" : hash < 0.8 ? "minecraft:oak_planks" : "minecraft:cobblestone";
            case ASIAN -> hash < 0.5 ? "minecraft:dark_oak_planks" : hash < 0.8 ? "minecraft:stripped_dark_oak_log" : "minecraft:red_concrete";
            case INDUSTRIAL -> hash < 0.5 ? "minecraft:polished_andesite" : hash < 0.8 ? "minecraft:iron_block" : "minecraft:stone_bricks";
            case PIRATE -> hash < 0.5 ? "minecraft:dark_oak_planks" : hash < 0.8 ? "minecraft:spruce_planks" : "minecraft:oak_planks";
            case VIKING -> hash < 0.5 ? "minecraft:spruce_log" : hash < 0.8 ? "minecraft:dark_oak_planks" : "minecraft:stone_bricks";
            case CUSTOM -> "minecraft:stone_bricks";
        };
    }

    /**
     * The palette name is the raw description plus "_palette". The style becomes lower case with
     * underscores turned into spaces, so SCI_FI is passed as "sci fi".
     */
    private PaletteGenerator.Palette generatePalette(BuildRequestParser.BuildRequest request) {
        String styleName = request.style().name().toLowerCase().replace("_", " ");
        return paletteGenerator.generate(request.description() + "_palette", styleName);
    }

    /**
     * Always returns five phases numbered 1 to 5 with one task each. Only the decoration count
     * uses the actual block total; the others are computed from the box dimensions.
     */
    private List<BuildPhase.Phase> generatePhases(Blueprint blueprint, BuildRequestParser.BuildRequest request) {
        List<BuildPhase.Phase> phases = new ArrayList<>();

        BuildPhase.Phase foundation = new BuildPhase.Phase("Foundation", 1);
        BuildPhase.BuildTask foundationTask = new BuildPhase.BuildTask(
            "Clear and level terrain, lay foundation",
            "minecraft:stone_bricks", 0, 0, 0,
            blueprint.width() - 1, 0, blueprint.depth() - 1,
            (long) blueprint.width() * blueprint.depth()
        );
        foundation.addTask(foundationTask);
        phases.add(foundation);

        BuildPhase.Phase structure = new BuildPhase.Phase("Structure", 2);
        // The walls count is 2 * w * h + 2 * d * h with corner columns included in both terms, so
        // 10 wide, 8 high and 12 deep gives 160 + 192 = 352.
        BuildPhase.BuildTask wallsTask = new BuildPhase.BuildTask(
            "Build main walls and structural elements",
            "minecraft:stone_bricks", 0, 1, 0,
            blueprint.width() - 1, blueprint.height() - 1, blueprint.depth() - 1,
            (long) blueprint.width() * blueprint.height() * 2 + (long) blueprint.depth() * blueprint.height() * 2
        );
        structure.addTask(wallsTask);
        phases.add(structure);

        BuildPhase.Phase floors = new BuildPhase.Phase("Floors & Ceilings", 3);
        // The floor task spans one layer at half height, inset by one block on each side, but its
        // count still uses the full width times depth.
        BuildPhase.BuildTask floorsTask = new BuildPhase.BuildTask(
            "Build internal floors and ceiling",
            "minecraft:oak_planks", 1, blueprint.height() / 2, 1,
            blueprint.width() - 2, blueprint.height() / 2, blueprint.depth() - 2,
            (long) blueprint.width() * blueprint.depth()
        );
        floors.addTask(floorsTask);
        phases.add(floors);

        BuildPhase.Phase decoration = new BuildPhase.Phase("Decoration", 4);
        BuildPhase.BuildTask decorTask = new BuildPhase.BuildTask(
            "Add decorative elements, lighting, and details",
            "minecraft:lantern", 0, 0, 0,
            blueprint.width() - 1, blueprint.height() - 1, blueprint.depth() - 1,
            blueprint.totalBlocks() / 5
        );
        decoration.addTask(decorTask);
        phases.add(decoration);

        BuildPhase.Phase finalization = new BuildPhase.Phase("Finalization", 5);
        // A fixed count of 50 with air as the block; this phase stands for review rather than
        // placement.
        BuildPhase.BuildTask finalTask = new BuildPhase.BuildTask(
            "Review, fix issues, final touches",
            "minecraft:air", 0, 0, 0,
            blueprint.width() - 1, blueprint.height() - 1, blueprint.depth() - 1,
            50
        );
        finalization.addTask(finalTask);
        phases.add(finalization);

        return phases;
    }

    /**
     * Divides the placed blocks by a rate chosen from the resource limit, then scales by
     * difficulty. For example, 3000 blocks at NORMAL (1500 per hour) gives 2 raw hours, and
     * difficulty 5 gives a multiplier of 1.6, so the estimate is 3.2 hours.
     */
    private double estimateTime(BuildRequestParser.BuildRequest request, Blueprint blueprint) {
        long totalBlocks = blueprint.totalBlocks();
        int difficulty = request.difficulty();

        double blocksPerHour = switch (request.resourceLimit()) {
            case ABUNDANT -> 3000;
            case NORMAL -> 1500;
            case LIMITED -> 800;
            case MINIMAL -> 400;
        };

        // blocksPerHour is a double, so this is floating division and small builds give fractional
        // hours.
        double rawHours = totalBlocks / blocksPerHour;
        double difficultyMultiplier = 1.0 + (difficulty - 1) * 0.15;
        double estimated = rawHours * difficultyMultiplier;

        // Rounds to one decimal place; 3.24 hours becomes 3.2.
        return Math.round(estimated * 10.0) / 10.0;
    }

    /**
     * Descriptions over 50 characters are cut to 47 and given "...". The regex then strips the
     * dots along with every character other than letters, digits, space, underscore and hyphen, so
     * the result is at most 47 characters.
     */
    private String sanitizeName(String description) {
        String name = description.length() > 50 ? description.substring(0, 47) + "..." : description;
        return name.replaceAll("[^a-zA-Z0-9 _-]", "").trim();
    }

    /**
     * Truncates to whole minutes, so 3.25 hours gives "3h 15m", and 0.01 hours rounds down to 0
     * minutes, giving "0h 0m".
     */
    private String formatTime(double hours) {
        if (hours <= 0) return "0h 0m";
        long totalMinutes = (long) (hours * 60);
        long h = totalMinutes / 60;
        long m = totalMinutes % 60;
        return h + "h " + m + "m";
    }

    // Hash of seed and coordinates mapped to [0, 1]
    private double pseudoRandom(long seed, int x, int y, int z) {
        // Mixes the seed with each coordinate and then applies alternating xor-shift and multiply
        // steps. The same seed and position always give the same value, which keeps repeated
        // requests identical. Masking to 31 bits before dividing keeps the result non-negative and
        // at most 1.
        long h = seed ^ (x * 374761393L) ^ (y * 668265263L) ^ (z * 1274126177L);
        h ^= h >>> 16;
        h *= 2246822507L;
        h ^= h >>> 13;
        h *= 3266489909L;
        h ^= h >>> 16;
        return (h & 0x7FFFFFFFL) / (double) Integer.MAX_VALUE;
    }
}
