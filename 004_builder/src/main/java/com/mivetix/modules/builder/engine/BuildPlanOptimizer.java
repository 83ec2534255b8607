/*
 * Rewrites a build plan's material list to cut cost, prices the result, and lists advice about the
 * plan. optimize runs reduceWaste to round each block count up to whole stacks, then
 * suggestCostReductions to move most of each costly, large entry onto the first cheaper
 * alternative, and finally estimateCost to price the new list. Prices come from substring matches
 * in getBlockPrice, and alternatives come from the static table or name patterns in
 * suggestAlternatives. suggestImprovements stands apart: it reads terrain, materials, request,
 * time and blueprint and returns advisory strings. The alternatives table is filled once in the
 * static block and only read afterwards.
 */
package com.mivetix.modules.builder.engine;

import com.mivetix.modules.builder.palette.MaterialCalculator;
import com.mivetix.modules.builder.planner.StructurePlanner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Optimizes build plans by reducing waste, suggesting cheaper alternatives,
 * and estimating costs.
 */
public final class BuildPlanOptimizer {

    /**
     * Used three ways: as the rounding unit in reduceWaste, as the per-stack pricing unit in
     * estimateCost, and as the minimum count (more than one stack) before suggestCostReductions
     * swaps a block.
     */
    private static final int STACK_SIZE = 64;
    /**
     * The first entry of each list matters most, because suggestCostReductions and
     * suggestImprovements only ever consider alts.get(0).
     */
    private static final Map<String, List<String>> BLOCK_ALTERNATIVES = new LinkedHashMap<>();
    private final MaterialCalculator materialCalculator;
    private final StructurePlanner structurePlanner = new StructurePlanner();

    static {
        // Map expensive blocks to cheaper alternatives
        BLOCK_ALTERNATIVES.put("minecraft:diamond_block", List.of("minecraft:blue_concrete", "minecraft:blue_wool", "minecraft:lapis_block"));
        BLOCK_ALTERNATIVES.put("minecraft:emerald_block", List.of("minecraft:lime_concrete", "minecraft:green_concrete", "minecraft:lime_wool"));
        BLOCK_ALTERNATIVES.put("minecraft:netherite_block", List.of("minecraft:black_concrete", "minecraft:blackstone", "minecraft:obsidian"));
        BLOCK_ALTERNATIVES.put("minecraft:sponge", List.of("minecraft:yellow_wool", "minecraft:yellow_concrete"));
        BLOCK_ALTERNATIVES.put("minecraft:gold_block", List.of("minecraft:yellow_concrete", "minecraft:yellow_wool", "minecraft:shroomlight"));
        BLOCK_ALTERNATIVES.put("minecraft:iron_block", List.of("minecraft:light_gray_concrete", "minecraft:polished_andesite", "minecraft:stone"));
        BLOCK_ALTERNATIVES.put("minecraft:quartz_block", List.of("minecraft:white_concrete", "minecraft:calcite", "minecraft:diorite"));
        BLOCK_ALTERNATIVES.put("minecraft:beacon", List.of("minecraft:sea_lantern", "minecraft:glowstone", "minecraft:shroomlight"));
        BLOCK_ALTERNATIVES.put("minecraft:crying_obsidian", List.of("minecraft:black_concrete", "minecraft:obsidian", "minecraft:purple_concrete"));
        BLOCK_ALTERNATIVES.put("minecraft:ancient_debris", List.of("minecraft:blackstone", "minecraft:polished_basalt"));
        BLOCK_ALTERNATIVES.put("minecraft:lodestone", List.of("minecraft:chiseled_stone_bricks", "minecraft:stone_bricks"));
        BLOCK_ALTERNATIVES.put("minecraft:conduit", List.of("minecraft:sea_lantern", "minecraft:prismarine"));
        BLOCK_ALTERNATIVES.put("minecraft:enchanting_table", List.of("minecraft:bookshelf", "minecraft:obsidian"));
        BLOCK_ALTERNATIVES.put("minecraft:shulker_box", List.of("minecraft:purple_concrete", "minecraft:purpur_block"));
        BLOCK_ALTERNATIVES.put("minecraft:copper_block", List.of("minecraft:orange_concrete", "minecraft:acacia_planks", "minecraft:terracotta"));
        BLOCK_ALTERNATIVES.put("minecraft:amethyst_block", List.of("minecraft:purple_concrete", "minecraft:purple_wool", "minecraft:purpur_block"));
        // sea_lantern is priced 4, which is not above the threshold of 5 in suggestCostReductions,
        // so this entry only shows up through suggestAlternatives and suggestImprovements.
        BLOCK_ALTERNATIVES.put("minecraft:sea_lantern", List.of("minecraft:glowstone", "minecraft:shroomlight", "minecraft:jack_o_lantern"));
        BLOCK_ALTERNATIVES.put("minecraft:glowstone", List.of("minecraft:shroomlight", "minecraft:sea_lantern", "minecraft:redstone_lamp"));
    }

    /**
     * The calculator is used only by suggestImprovements, for the stack and shulker totals.
     */
    public BuildPlanOptimizer(MaterialCalculator materialCalculator) {
        this.materialCalculator = materialCalculator;
    }

    public BuildPlanOptimizer() {
        this.materialCalculator = new MaterialCalculator();
    }

    /**
     * Optimize a build plan for cost and efficiency.
     */
    public PlannerEngine.BuildPlan optimize(PlannerEngine.BuildPlan plan) {
        // A plan without materials comes back as the same object, and its estimated cost is left
        // unchanged.
        if (plan.materialList() == null) {
            return plan;
        }

        // Rounding runs before cost reduction, so the swap works on rounded counts: 100 diamond
        // blocks become 128, of which 12 are kept and 116 become blue_concrete, so the swapped
        // counts are no longer whole stacks.
        StructurePlanner.MaterialList optimizedMaterials = reduceWaste(plan.materialList());
        // Further optimize by suggesting cheaper alternatives
        StructurePlanner.MaterialList finalMaterials = suggestCostReductions(optimizedMaterials);

        // Create optimized plan with updated materials
        PlannerEngine.BuildPlan optimizedPlan = new PlannerEngine.BuildPlan(
                plan.id(),
                plan.request(),
                plan.blueprint(),
                finalMaterials,
                plan.terrainAnalysis(),
                plan.palette(),
                plan.phases(),
                plan.status(),
                plan.estimatedTime(),
                0,
                plan.aiSuggestions()
        );

        // Priced from optimizedPlan, whose materials are finalMaterials and which carries no prior
        // estimate, so the cost is that of the final materials alone.
        long finalCost = estimateCost(optimizedPlan);

        // The result differs from the input plan only in its material list and cost; the input's
        // own estimatedCost is dropped. In the example above the cost is 1 diamond stack × 64 plus
        // 2 concrete stacks × 1, which gives 66.
        return new PlannerEngine.BuildPlan(
                plan.id(),
                plan.request(),
                plan.blueprint(),
                finalMaterials,
                plan.terrainAnalysis(),
                plan.palette(),
                plan.phases(),
                plan.status(),
                plan.estimatedTime(),
                finalCost,
                plan.aiSuggestions()
        );
    }

    /**
     * Reduce waste by rounding block counts up to full stacks.
     */
    public StructurePlanner.MaterialList reduceWaste(StructurePlanner.MaterialList materialList) {
        // Fresh maps are built, so the list passed in is not changed, and LinkedHashMap keeps the
        // input's block order.
        Map<String, Long> optimized = new LinkedHashMap<>();
        Map<StructurePlanner.BlockType, Long> typeCounts = new LinkedHashMap<>();

        for (Map.Entry<String, Long> entry : materialList.blockCounts().entrySet()) {
            String block = entry.getKey();
            long count = entry.getValue();

            // Round up to a full stack
            long rounded = roundUpToStack(count);
            // A block listed once keeps a single key, because each input key is written exactly
            // once here.
            optimized.put(block, rounded);

            StructurePlanner.BlockType type = getBlockType(block);
            // Type totals are rebuilt from the rounded counts, so they always sum to the same
            // total as the per-block counts; several blocks of one type add together.
            typeCounts.merge(type, rounded, Long::sum);
        }

        return new StructurePlanner.MaterialList(optimized, typeCounts);
    }

    /**
     * Suggest cheaper alternatives for expensive blocks.
     */
    public List<String> suggestAlternatives(String blockType) {
        // Only exact ids hit the table, so "diamond_block" without the namespace falls through to
        // the pattern checks below.
        List<String> alternatives = BLOCK_ALTERNATIVES.get(blockType);
        if (alternatives != null) {
            // Returns an unmodifiable list, so callers get the table's ordering without being able
            // to change the table.
            return List.copyOf(alternatives);
        }

        // Generate generic alternatives based on block type patterns
        String base = blockType.replace("minecraft:", "");
        List<String> generated = new ArrayList<>();

        // The checks run in order and the first substring that matches wins; "minecraft:gold_ore",
        // for example, yields yellow_concrete then yellow_wool.
        if (base.contains("diamond")) {
            generated.add("minecraft:blue_concrete");
            generated.add("minecraft:blue_wool");
        } else if (base.contains("gold")) {
            generated.add("minecraft:yellow_concrete");
            generated.add("minecraft:yellow_wool");
        } else if (base.contains("iron")) {
            generated.add("minecraft:light_gray_concrete");
            generated.add("minecraft:stone");
        } else if (base.contains("emerald")) {
            generated.add("minecraft:lime_concrete");
            generated.add("minecraft:green_wool");
        } else if (base.contains("netherite")) {
            generated.add("minecraft:black_concrete");
            generated.add("minecraft:obsidian");
        } else {
            // Generic: try adding a color variant
            generated.add("minecraft:" +
                    base.replace("diamond", "blue")
                            .replace("emerald", "lime")
                            .replace("gold", "yellow")
                            .replace("iron", "light_gray") + "_concrete");
            generated.add("minecraft:stone_bricks");
        }

        // Every branch adds two entries, so a non-null id never yields an empty list here.
        return generated;
    }

    /**
     * Estimate the build cost.
     */
    public long estimateCost(PlannerEngine.BuildPlan plan) {
        // An absent list prices at 0, while any present list, even an empty one, prices at least 1
        // because of the floor below.
        if (plan.materialList() == null) {
            return 0;
        }

        long totalCost = 0;
        for (Map.Entry<String, Long> entry : plan.materialList().blockCounts().entrySet()) {
            long count = entry.getValue();
            long unitPrice = getBlockPrice(entry.getKey());
            // Cost per stack
            long stacks = (count + STACK_SIZE - 1) / STACK_SIZE;
            totalCost += stacks * unitPrice;
        }

        // The average applies only when both values are positive and uses integer division: a
        // computed 66 with an existing 100 gives 83.
        if (plan.estimatedCost() > 0 && totalCost > 0) {
            totalCost = (totalCost + plan.estimatedCost()) / 2; // Average with existing estimate
        }

        return Math.max(1, totalCost);
    }

    /**
     * Suggest improvements to a build plan.
     */
    public List<String> suggestImprovements(PlannerEngine.BuildPlan plan) {
        List<String> improvements = new ArrayList<>();

        // Check terrain prerequisites
        if (plan.terrainAnalysis() != null) {
            // Thresholds are in degrees, as the message states.
            if (plan.terrainAnalysis().slopeDegree() > 20) {
                improvements.add("Terrain is steep (" + String.format("%.1f", plan.terrainAnalysis().slopeDegree()) +
                        "° slope). Consider terracing the build.");
            }

            if (plan.terrainAnalysis().waterDepth() != null) {
                boolean hasWater = false;
                double[][] wd = plan.terrainAnalysis().waterDepth();
                for (double[] row : wd) {
                    for (double d : row) {
                        // The break leaves only the inner loop, so the outer check stops the scan
                        // at the first positive depth anywhere in the grid.
                        if (d > 0) { hasWater = true; break; }
                    }
                    if (hasWater) { break; }
                }
                if (hasWater) {
                    improvements.add("Water detected in build area. Use sponges or sand to clear water first.");
                }
            }

            if (!plan.terrainAnalysis().caveLocations().isEmpty()) {
                improvements.add("Caves detected underground. Be cautious of structural integrity.");
            }

            // Only the first terrain recommendation is passed on.
            if (!plan.terrainAnalysis().recommendations().isEmpty()) {
                String firstRec = plan.terrainAnalysis().recommendations().get(0);
                improvements.add("Terrain recommendation: " + firstRec);
            }
        }

        // Check material efficiency
        if (plan.materialList() != null) {
            StructurePlanner.MaterialList ml = plan.materialList();
            long totalBlocks = ml.totalBlocks();
            int totalStacks = materialCalculator.getTotalStacks(ml);
            int totalShulkers = materialCalculator.getTotalShulkers(ml);

            improvements.add("Total blocks needed: " + totalBlocks +
                    " (" + totalStacks + " stacks, ~" + totalShulkers + " shulkers)");

            // Check for expensive blocks with cheap alternatives
            for (Map.Entry<String, Long> entry : ml.blockCounts().entrySet()) {
                List<String> alts = suggestAlternatives(entry.getKey());
                // An entry counts only above 128 blocks and only if its first alternative is
                // strictly cheaper; 200 gold_block gives yellow_concrete, priced 1 against 16.
                if (!alts.isEmpty() && entry.getValue() > 128
                        && getBlockPrice(alts.get(0)) < getBlockPrice(entry.getKey())) {
                    String shortName = entry.getKey().replace("minecraft:", "");
                    String altName = alts.get(0).replace("minecraft:", "");
                    improvements.add("Consider using " + altName + " instead of " + shortName +
                            " for cost savings (" + entry.getValue() + " blocks)");
                }
            }

            // Check if build is too large for practical construction
            if (totalBlocks > 100000) {
                improvements.add("Large build detected. Consider splitting into modular sections for easier construction.");
            }

            if (totalShulkers > 27) {
                improvements.add("Material count exceeds double chest capacity. Plan logistics accordingly.");
            }
        }

        // Check difficulty and time estimates
        if (plan.request().difficulty() >= 8) {
            improvements.add("High difficulty build. Ensure you have adequate resources and tools before starting.");
        }

        // The estimate is treated as hours in the message.
        if (plan.estimatedTime() > 20) {
            improvements.add("Estimated build time is " + String.format("%.1f", plan.estimatedTime()) + " hours. " +
                    "Consider enlisting help via the collaboration system.");
        }

        // Blueprint-based improvements
        if (plan.blueprint() != null) {
            if (plan.blueprint().height() > 64) {
                improvements.add("Build exceeds 64 blocks in height. Ensure no build height limit issues on your server.");
            }

            // The cast to long comes before the multiplications, so large width, height and depth
            // values multiply in long rather than int.
            long volume = (long) plan.blueprint().width() *
                    plan.blueprint().height() * plan.blueprint().depth();
            long filled = plan.blueprint().totalBlocks();
            // Math.max guards against a zero volume; a 20×20×20 blueprint with 400 blocks gives
            // 0.05, which prints as "5.0% filled".
            double fillRatio = (double) filled / Math.max(1, volume);
            // Small structures of 10 blocks or fewer are exempt even when sparse.
            if (fillRatio < 0.1 && plan.blueprint().totalBlocks() > 10) {
                improvements.add("Structure is mostly hollow (" + String.format("%.1f", fillRatio * 100) +
                        "% filled). This is good for efficiency but ensure structural integrity.");
            }
        }

        return improvements;
    }

    // ==================== Private Helpers ====================

    private StructurePlanner.MaterialList suggestCostReductions(StructurePlanner.MaterialList materialList) {
        Map<String, Long> reduced = new LinkedHashMap<>();
        Map<StructurePlanner.BlockType, Long> typeCounts = new LinkedHashMap<>();

        for (Map.Entry<String, Long> entry : materialList.blockCounts().entrySet()) {
            String block = entry.getKey();
            long count = entry.getValue();

            // Check if a cheaper alternative exists
            long price = getBlockPrice(block);
            // Only blocks priced above 5 with more than one stack are candidates: iron at 8
            // qualifies, while copper and sea_lantern at 4 do not.
            if (price > 5 && count > STACK_SIZE) {
                List<String> alts = suggestAlternatives(block);
                if (!alts.isEmpty()) {
                    String alt = alts.get(0);
                    long altPrice = getBlockPrice(alt);
                    if (altPrice < price) {
                        // Use alternative for a portion of the blocks
                        long kept = Math.max(count / 10, 1);
                        long replaced = count - kept;
                        reduced.merge(block, kept, Long::sum);
                        // merge rather than put, because the alternative may already be in the
                        // list or be the target for another block, and the counts must add up.
                        reduced.merge(alt, replaced, Long::sum);
                        typeCounts.merge(getBlockType(block), kept, Long::sum);
                        typeCounts.merge(getBlockType(alt), replaced, Long::sum);
                        // Skips the unchanged path so the block is not counted twice.
                        continue;
                    }
                }
            }

            // Blocks that aren't swapped pass through with their full count.
            reduced.merge(block, count, Long::sum);
            typeCounts.merge(getBlockType(block), count, Long::sum);
        }

        return new StructurePlanner.MaterialList(reduced, typeCounts);
    }

    /**
     * Zero and negative counts become 0, exact multiples stay as they are, and 65 becomes 128.
     */
    private long roundUpToStack(long count) {
        if (count <= 0) return 0;
        long remainder = count % STACK_SIZE;
        if (remainder == 0) return count;
        // Adds the gap to the next multiple: 100 has a remainder of 36, so 28 is added to reach
        // 128.
        return count + (STACK_SIZE - remainder);
    }

    /**
     * The first substring that matches decides the price, so order matters: "glowstone" gets 2
     * before the "stone" check, "blackstone" falls to 1 through "stone", "crying_obsidian" gets 4
     * from "obsidian", and any id with no match costs 1.
     */
    private long getBlockPrice(String blockType) {
        if (blockType.contains("diamond")) return 64;
        if (blockType.contains("netherite")) return 128;
        if (blockType.contains("emerald")) return 32;
        if (blockType.contains("gold")) return 16;
        if (blockType.contains("iron")) return 8;
        if (blockType.contains("copper")) return 4;
        if (blockType.contains("amethyst")) return 8;
        if (blockType.contains("lapis")) return 4;
        if (blockType.contains("quartz")) return 2;
        if (blockType.contains("beacon")) return 164;
        if (blockType.contains("conduit")) return 80;
        if (blockType.contains("shulker")) return 16;
        if (blockType.contains("obsidian")) return 4;
        if (blockType.contains("crying_obsidian")) return 4;
        if (blockType.contains("sea_lantern")) return 4;
        if (blockType.contains("glowstone")) return 2;
        if (blockType.contains("shroomlight")) return 2;
        if (blockType.contains("prismarine")) return 2;
        if (blockType.contains("ancient_debris")) return 128;
        if (blockType.contains("sculk")) return 8;
        if (blockType.contains("concrete")) return 1;
        if (blockType.contains("terracotta")) return 1;
        if (blockType.contains("wool")) return 1;
        if (blockType.contains("_planks")) return 1;
        if (blockType.contains("_log")) return 1;
        if (blockType.contains("stone")) return 1;
        if (blockType.contains("cobblestone")) return 1;
        if (blockType.contains("dirt")) return 1;
        if (blockType.contains("sand")) return 1;
        if (blockType.contains("gravel")) return 1;
        return 1;
    }

    /**
     * Uses the planner's grouping, so optimized material lists sort blocks the same way as
     * calculated ones.
     */
    private StructurePlanner.BlockType getBlockType(String blockType) {
        // Delegates to the planner's own classification.
        return structurePlanner.getBlockType(blockType);
    }
}
