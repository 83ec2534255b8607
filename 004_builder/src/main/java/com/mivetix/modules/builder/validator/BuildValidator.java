/*
 * Checks build inputs before construction and reports findings in three separate lists: errors,
 * which decide the outcome, and warnings and suggestions, which are passed along either way. Each
 * of validate, validateStructure and validateMaterials builds fresh lists, appends messages in the
 * order of its checks, and returns ValidationResult.success with warnings and suggestions when no
 * error was added, otherwise ValidationResult.failure with all three. The class holds no instance
 * state. Its static tables (per-version blacklists, liquid and air types, and blocks exempt from
 * the support check) are filled once during class initialization and only read afterwards, so
 * calls need no particular order.
 */
package com.mivetix.modules.builder.validator;

import com.mivetix.modules.builder.blueprint.Blueprint;
import com.mivetix.modules.builder.planner.StructurePlanner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Validates structures, materials and block availability
 * before building operations.
 *
 * <p>Validation covers dimension limits, material sanity,
 * block availability per version, structural support
 * and size constraints.</p>
 */
public final class BuildValidator {

    /**
     * Upper limits used only by validate, and they are inclusive: width 256 passes and 257 adds an
     * error. checkDimensionLimits takes its limits from the caller instead.
     */
    private static final int DEFAULT_MAX_WIDTH  = 256;
    private static final int DEFAULT_MAX_HEIGHT = 320;
    private static final int DEFAULT_MAX_DEPTH  = 256;

    /**
     * Per-version block blacklists. Each version maps to a set of
     * block identifiers that are NOT available in that version.
     */
    private static final Map<String, Set<String>> BLOCK_BLACKLIST = new LinkedHashMap<>();

    static {
        // Version-specific blacklists. Each inner list tracks blocks
        // that do not exist or are not available in that version.

        BLOCK_BLACKLIST.put("1.8", Set.of(
            "minecraft:copper_block",
            "minecraft:cut_copper",
            "minecraft:exposed_copper",
            "minecraft:weathered_copper",
            "minecraft:oxidized_copper",
            "minecraft:waxed_copper_block",
            "minecraft:waxed_cut_copper",
            "minecraft:copper_ore",
            "minecraft:deepslate_copper_ore",
            "minecraft:raw_copper_block",
            "minecraft:amethyst_block",
            "minecraft:budding_amethyst",
            "minecraft:amethyst_cluster",
            "minecraft:sculk_sensor",
            "minecraft:sculk",
            "minecraft:sculk_catalyst",
            "minecraft:sculk_shrieker",
            "minecraft:sculk_vein",
            "minecraft:deepslate",
            "minecraft:cobbled_deepslate",
            "minecraft:polished_deepslate",
            "minecraft:deepslate_bricks",
            "minecraft:deepslate_tiles",
            "minecraft:tuff",
            "minecraft:calcite",
            "minecraft:dripstone_block",
            "minecraft:pointed_dripstone",
            "minecraft:moss_block",
            "minecraft:moss_carpet",
            "minecraft:azalea",
            "minecraft:flowering_azalea",
            "minecraft:big_dripleaf",
            "minecraft:small_dripleaf",
            "minecraft:spore_blossom",
            "minecraft:glow_lichen",
            "minecraft:hanging_roots",
            "minecraft:rooted_dirt",
            "minecraft:powder_snow",
            "minecraft:lightning_rod",
            "minecraft:spyglass",
            "minecraft:bundle",
            "minecraft:glow_berries",
            "minecraft:candle",
            "minecraft:white_candle",
            "minecraft:orange_candle",
            "minecraft:magenta_candle",
            "minecraft:light_blue_candle",
            "minecraft:yellow_candle",
            "minecraft:lime_candle",
            "minecraft:pink_candle",
            "minecraft:gray_candle",
            "minecraft:light_gray_candle",
            "minecraft:cyan_candle",
            "minecraft:purple_candle",
            "minecraft:blue_candle",
            "minecraft:brown_candle",
            "minecraft:green_candle",
            "minecraft:red_candle",
            "minecraft:black_candle",
            "minecraft:netherite_block",
            "minecraft:ancient_debris",
            "minecraft:netherite_ingot",
            "minecraft:netherite_scrap",
            "minecraft:lodestone",
            "minecraft:respawn_anchor",
            "minecraft:crying_obsidian",
            "minecraft:blackstone",
            "minecraft:polished_blackstone",
            "minecraft:polished_blackstone_bricks",
            "minecraft:chiseled_polished_blackstone",
            "minecraft:gilded_blackstone",
            "minecraft:basalt",
            "minecraft:polished_basalt",
            "minecraft:smooth_basalt",
            "minecraft:soul_soil",
            "minecraft:soul_fire",
            "minecraft:soul_campfire",
            "minecraft:warped_fungus",
            "minecraft:crimson_fungus",
            "minecraft:warped_nylium",
            "minecraft:crimson_nylium",
            "minecraft:warped_planks",
            "minecraft:crimson_planks",
            "minecraft:warped_stem",
            "minecraft:crimson_stem",
            "minecraft:stripped_warped_stem",
            "minecraft:stripped_crimson_stem",
            "minecraft:warped_hyphae",
            "minecraft:crimson_hyphae",
            "minecraft:shroomlight",
            "minecraft:weeping_vines",
            "minecraft:twisting_vines",
            "minecraft:chain",
            "minecraft:target",
            "minecraft:nether_gold_ore",
            "minecraft:piglin_banner_pattern",
            "minecraft:music_disc_pigstep",
            "minecraft:mangrove_planks",
            "minecraft:mangrove_log",
            "minecraft:mangrove_roots",
            "minecraft:muddy_mangrove_roots",
            "minecraft:mud",
            "minecraft:mud_bricks",
            "minecraft:packed_mud",
            "minecraft:cherry_planks",
            "minecraft:cherry_log",
            "minecraft:bamboo_planks",
            "minecraft:bamboo_mosaic",
            "minecraft:bamboo_block",
            "minecraft:stripped_bamboo_block"
        ));

        // Each version's set stands alone, and lookup never falls back to another key. A block
        // such as minecraft:exposed_copper, listed only for 1.8, is therefore reported available
        // on 1.12. Set.of rejects duplicate elements, so repeating a name in any of these lists
        // would make class initialization fail.
        BLOCK_BLACKLIST.put("1.12", Set.of(
            "minecraft:copper_block",
            "minecraft:cut_copper",
            "minecraft:amethyst_block",
            "minecraft:sculk_sensor",
            "minecraft:sculk",
            "minecraft:deepslate",
            "minecraft:tuff",
            "minecraft:calcite",
            "minecraft:dripstone_block",
            "minecraft:moss_block",
            "minecraft:netherite_block",
            "minecraft:ancient_debris",
            "minecraft:lodestone",
            "minecraft:respawn_anchor",
            "minecraft:crying_obsidian",
            "minecraft:blackstone",
            "minecraft:basalt",
            "minecraft:soul_soil",
            "minecraft:soul_fire",
            "minecraft:warped_planks",
            "minecraft:crimson_planks",
            "minecraft:shroomlight",
            "minecraft:chain",
            "minecraft:mangrove_planks",
            "minecraft:cherry_planks",
            "minecraft:bamboo_planks"
        ));

        // Keys are matched as exact strings in checkBlockAvailability, so "1.16.5" finds no set
        // and every block counts as available for it.
        BLOCK_BLACKLIST.put("1.16", Set.of(
            "minecraft:copper_block",
            "minecraft:amethyst_block",
            "minecraft:sculk_sensor",
            "minecraft:sculk",
            "minecraft:deepslate",
            "minecraft:tuff",
            "minecraft:dripstone_block",
            "minecraft:moss_block",
            "minecraft:mangrove_planks",
            "minecraft:cherry_planks",
            "minecraft:bamboo_planks"
        ));

        // Versions without an entry have no blacklist.
    }

    /**
     * Block types that may not be placeable in mid-air.
     */
    private static final Set<String> UNSUPPORTABLE_BLOCKS = Set.of(
        "minecraft:water",
        "minecraft:lava",
        "minecraft:air",
        "minecraft:void_air",
        "minecraft:cave_air"
    );

    /**
     * Blocks that are allowed to be placed floating (non-supported)
     * and are exempt from the support check.
     */
    private static final Set<String> FLOATING_SAFE_BLOCKS = Set.of(
        "minecraft:torch",
        "minecraft:redstone_torch",
        "minecraft:soul_torch",
        "minecraft:lantern",
        "minecraft:soul_lantern",
        "minecraft:ladder",
        "minecraft:vine",
        "minecraft:glow_lichen",
        "minecraft:scaffolding",
        "minecraft:bamboo",
        "minecraft:sugar_cane",
        "minecraft:cactus",
        "minecraft:kelp",
        "minecraft:sea_pickle",
        "minecraft:rail",
        "minecraft:powered_rail",
        "minecraft:detector_rail",
        "minecraft:activator_rail",
        "minecraft:carpet"
    );

    /**
     * Validates a structure blueprint for build readiness.
     *
     * <p>Checks dimensions, the required structure, block types,
     * and general structural constraints.</p>
     *
     * @param blueprint the blueprint to validate
     * @return a ValidationResult containing all errors, warnings, and suggestions
     */
    public ValidationResult validate(Blueprint blueprint) {
        // Each call gets its own lists, so results from separate calls never share messages.
        List<String> errors = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        List<String> suggestions = new ArrayList<>();

        // 1. Check null blueprint.
        if (blueprint == null) {
            // Null input stops at once because every later check dereferences the blueprint.
            errors.add("Blueprint is null");
            return ValidationResult.failure(errors, warnings, suggestions);
        }

        // 2. Check required structure.
        if (blueprint.structure() == null) {
            // Also returns early, since every remaining check reads the structure's dimensions or
            // layers.
            errors.add("Blueprint has no structure");
            return ValidationResult.failure(errors, warnings, suggestions);
        }

        StructurePlanner.Structure structure = blueprint.structure();

        // 3. Check dimensions.
        if (structure.width() <= 0 || structure.height() <= 0 || structure.depth() <= 0) {
            // Invalid dimensions are recorded but do not end validation, so later checks still run
            // and may add more messages for the same structure.
            errors.add("Structure has invalid dimensions: "
                + structure.width() + "x" + structure.height() + "x" + structure.depth());
        }

        if (structure.width() > DEFAULT_MAX_WIDTH) {
            errors.add("Structure width " + structure.width() + " exceeds maximum " + DEFAULT_MAX_WIDTH);
        }
        if (structure.height() > DEFAULT_MAX_HEIGHT) {
            errors.add("Structure height " + structure.height() + " exceeds maximum " + DEFAULT_MAX_HEIGHT);
        }
        if (structure.depth() > DEFAULT_MAX_DEPTH) {
            errors.add("Structure depth " + structure.depth() + " exceeds maximum " + DEFAULT_MAX_DEPTH);
        }

        // 4. Check empty structure.
        if (structure.layers().isEmpty()) {
            // An empty structure is only a warning, so it can still validate successfully when its
            // dimensions are in range.
            warnings.add("Structure has no layers; it is empty");
        }

        // 5. Check block types and counts.
        Map<String, Long> blockCounts = new LinkedHashMap<>();
        // Layers and blocks are walked in list order, and the LinkedHashMap keeps types in
        // first-seen order for the messages below.
        for (StructurePlanner.Layer layer : structure.layers()) {
            for (StructurePlanner.PlacedBlock block : layer.blocks()) {
                // Map.merge adds one per placed block. A LinkedHashMap accepts a null key, so
                // blocks with no type are tallied together under null rather than skipped.
                // Example: three stone blocks and one untyped block give {stone=3, null=1}.
                blockCounts.merge(block.blockType(), 1L, Long::sum);
            }
        }

        for (Map.Entry<String, Long> entry : blockCounts.entrySet()) {
            String blockType = entry.getKey();
            // Checked per distinct type, so many blocks sharing a null type add one error, not one
            // per block.
            if (blockType == null || blockType.isBlank()) {
                errors.add("Found block with null or empty block type");
            }
            // Strictly greater: exactly 1,000,000 of one type does not warn.
            if (entry.getValue() > 1_000_000L) {
                warnings.add("Block type '" + blockType + "' has very high count: " + entry.getValue());
            }
        }

        // 6. Check for unsupportable blocks.
        for (StructurePlanner.Layer layer : structure.layers()) {
            for (StructurePlanner.PlacedBlock block : layer.blocks()) {
                // Uses the block's own y, not its layer's y, so liquids and air at y 0 or below
                // are not reported.
                if (block.blockType() != null && UNSUPPORTABLE_BLOCKS.contains(block.blockType()) && block.y() > 0) {
                    warnings.add("Block '" + block.blockType()
                        + "' at (" + block.x() + "," + block.y() + "," + block.z()
                        + ") may not be placeable in mid-air");
                }
            }
        }

        // 7. Check for floating blocks (no support below).
        int floatingCount = 0;
        for (StructurePlanner.Layer layer : structure.layers()) {
            // The skip uses the layer's y, while the support test below compares each block's own
            // y.
            if (layer.y() == 0) continue; // Ground layer, all blocks are supported by the ground.

            for (StructurePlanner.PlacedBlock block : layer.blocks()) {
                // Exempt types are matched by exact identifier, so a name with a state suffix or a
                // colored carpet identifier is not in the set and is still tested.
                if (block.blockType() != null && FLOATING_SAFE_BLOCKS.contains(block.blockType())) continue;

                // Check if there's a block directly below in the layer below.
                boolean hasSupport = false;
                // Scans layers from the start of the list and stops at the first one whose y is
                // not below the current layer, so supports are found only when layers appear in
                // ascending y order. The match is by coordinates: a block at (2,5,3) is supported
                // only by a block at (2,4,3).
                for (StructurePlanner.Layer lowerLayer : structure.layers()) {
                    if (lowerLayer.y() >= layer.y()) {
                        break;
                    }
                    for (StructurePlanner.PlacedBlock lb : lowerLayer.blocks()) {
                        if (lb.x() == block.x() && lb.z() == block.z() && lb.y() == block.y() - 1) {
                            hasSupport = true;
                            break;
                        }
                    }
                    if (hasSupport) break;
                }
                if (!hasSupport) {
                    floatingCount++;
                }
            }
        }
        if (floatingCount > 0) {
            // Only a total is reported, without coordinates, and the suggestion is added once
            // however many blocks float.
            warnings.add("Found " + floatingCount + " potentially floating blocks without support below");
            suggestions.add("Ensure all blocks have support directly beneath them");
        }

        // 8. Check total size.
        if (structure.height() > 64) {
            // The 64 threshold is separate from DEFAULT_MAX_HEIGHT, so a height from 65 to 320
            // gets this suggestion without an error.
            suggestions.add("Tall structures (>64 blocks) may need scaffolding during construction");
        }

        // 9. Check palette.
        if (blockCounts.size() > 50) {
            // The size counts distinct types, including a null key, so an untyped block counts
            // toward both the 50 and the 3 thresholds.
            suggestions.add("Large variety of block types (" + blockCounts.size() + "). Consider reducing palette for consistency.");
        }
        // The isEmpty test keeps a structure with no blocks from getting the add-variety
        // suggestion.
        if (blockCounts.size() < 3 && !blockCounts.isEmpty()) {
            suggestions.add("Only " + blockCounts.size() + " block types used. Consider adding variety for detail.");
        }

        // 10. Check block count vs volume.
        long totalVolume = (long) structure.width() * structure.height() * structure.depth();
        // Counts every placed block, including several at the same coordinates. The long cast on
        // the volume above prevents int overflow: 2000 on each side gives 8,000,000,000.
        long filledBlocks = structure.layers().stream()
            .flatMap(l -> l.blocks().stream())
            .count();
        // A zero volume, which any zero dimension produces, skips the comparison because that
        // dimension was already reported. Example: 2x2x2 has volume 8, so nine placed blocks add
        // an error.
        if (totalVolume > 0 && filledBlocks > totalVolume) {
            errors.add("Block count (" + filledBlocks + ") exceeds structure volume (" + totalVolume + ")");
        }

        // Warnings and suggestions never affect the outcome; only a non-empty error list selects
        // failure.
        return errors.isEmpty()
            ? ValidationResult.success(warnings, suggestions)
            : ValidationResult.failure(errors, warnings, suggestions);
    }

    /**
     * Validates a material list for completeness and sanity.
     *
     * @param materialList the material list to check
     * @return a ValidationResult with material-specific feedback
     */
    public ValidationResult validateMaterials(StructurePlanner.MaterialList materialList) {
        List<String> errors = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        List<String> suggestions = new ArrayList<>();

        // Short-circuit evaluation keeps isEmpty from being called on null.
        if (materialList == null || materialList.isEmpty()) {
            errors.add("Material list is null or empty");
            return ValidationResult.failure(errors, warnings, suggestions);
        }

        long totalBlocks = materialList.totalBlocks();

        // The two thresholds are independent, so 12,000,000 blocks get both this error and the
        // warning below.
        if (totalBlocks > 10_000_000L) {
            errors.add("Material list exceeds 10 million blocks. This is likely impractical.");
        }

        if (totalBlocks > 500_000L) {
            warnings.add("Large material count (" + totalBlocks + " blocks). Plan resource gathering carefully.");
        }

        // Check for zero or negative counts.
        for (Map.Entry<String, Long> entry : materialList.blockCounts().entrySet()) {
            // Counts are checked per entry, and zero or negative ones only warn, so a list
            // containing them can still pass.
            if (entry.getValue() <= 0) {
                warnings.add("Zero or negative count for block: " + entry.getKey());
            }
        }

        // Suggestions are added only on success, so a failed result carries none from this method.
        if (errors.isEmpty()) {
            suggestions.add("Verify material availability on your target server before starting.");
            suggestions.add("Consider using shulker boxes for transporting large material quantities.");
        }

        return errors.isEmpty()
            ? ValidationResult.success(warnings, suggestions)
            : ValidationResult.failure(errors, warnings, suggestions);
    }

    /**
     * Validates a structure without a full Blueprint context.
     *
     * @param structure the structure to validate
     * @return a ValidationResult
     */
    public ValidationResult validateStructure(StructurePlanner.Structure structure) {
        List<String> errors = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        List<String> suggestions = new ArrayList<>();

        // Same early exit as validate, because every later line reads the structure.
        if (structure == null) {
            errors.add("Structure is null");
            return ValidationResult.failure(errors, warnings, suggestions);
        }

        // Unlike validate, this method enforces no maximum sizes and adds no support, palette or
        // volume checks.
        if (structure.width() <= 0 || structure.height() <= 0 || structure.depth() <= 0) {
            errors.add("Invalid dimensions: " + structure.width() + "x" + structure.height() + "x" + structure.depth());
        }

        if (structure.layers().isEmpty()) {
            warnings.add("Structure has no layers");
        }

        // Quick block count and bounds validation.
        int totalBlocks = 0;
        for (StructurePlanner.Layer layer : structure.layers()) {
            // Adds one warning per empty layer, naming its y.
            if (layer.blocks().isEmpty()) {
                warnings.add("Empty layer at y=" + layer.y());
            }
            for (StructurePlanner.PlacedBlock block : layer.blocks()) {
                // Bounds are half-open: for width 10, x from 0 to 9 is inside and x = 10 adds an
                // error. Each out-of-bounds block adds its own error.
                if (block.x() < 0 || block.x() >= structure.width()
                    || block.y() < 0 || block.y() >= structure.height()
                    || block.z() < 0 || block.z() >= structure.depth()) {
                    errors.add("Block at (" + block.x() + "," + block.y() + "," + block.z()
                        + ") is outside structure bounds");
                }
                totalBlocks++;
            }
        }

        // Also reached when every layer has an empty block list. With no layers at all, both this
        // and the no-layers warning are added.
        if (totalBlocks == 0) {
            warnings.add("Structure contains no blocks");
        }

        return errors.isEmpty()
            ? ValidationResult.success(warnings, suggestions)
            : ValidationResult.failure(errors, warnings, suggestions);
    }

    /**
     * Checks whether a list of block types are available for a
     * given Minecraft version.
     *
     * @param version the target Minecraft version (e.g. "1.20")
     * @param blockNames the block identifiers to check
     * @return a Map of block name to available (true/false)
     */
    public Map<String, Boolean> checkBlockAvailability(String version, List<String> blockNames) {
        // Lookup is by exact version string. Versions without an entry, including 1.20, get null
        // here.
        Set<String> blacklist = BLOCK_BLACKLIST.get(version);
        Map<String, Boolean> availability = new LinkedHashMap<>();

        // With no blacklist, every name maps to true.
        if (blacklist == null) {
            // Unknown version: assume all blocks are available.
            for (String block : blockNames) {
                availability.put(block, true);
            }
            return availability;
        }

        // Each name is cut at its first '[' for the lookup, but the result keeps the original name
        // as its key. Example on 1.12: minecraft:chain[axis=y] becomes minecraft:chain, which is
        // listed, so it maps to false. Repeated names collapse into one entry.
        for (String block : blockNames) {
            // Strip block state (e.g. "minecraft:stone[variant=granite]" -> "minecraft:stone").
            String base = block.contains("[") ? block.substring(0, block.indexOf('[')) : block;
            availability.put(block, !blacklist.contains(base));
        }
        return availability;
    }

    /**
     * Checks block availability for version "1.20".
     *
     * @param blockNames the block identifiers to check
     * @return a Map of block name to available (true/false)
     */
    public Map<String, Boolean> checkBlockAvailability(List<String> blockNames) {
        // BLOCK_BLACKLIST has no 1.20 entry, so this overload maps every name to true.
        return checkBlockAvailability("1.20", blockNames);
    }

    /**
     * Checks whether a structure fits within the specified dimension limits.
     *
     * @param structure the structure to check
     * @param maxWidth max width in blocks
     * @param maxHeight max height in blocks
     * @param maxDepth max depth in blocks
     * @return true if the structure fits within all limits
     */
    public boolean checkDimensionLimits(StructurePlanner.Structure structure,
                                         int maxWidth, int maxHeight, int maxDepth) {
        // A null structure counts as not fitting rather than throwing.
        if (structure == null) return false;
        // Limits are inclusive and only upper bounds are compared, so sizes of zero or below
        // return true; validate and validateStructure report those separately.
        return structure.width() <= maxWidth
            && structure.height() <= maxHeight
            && structure.depth() <= maxDepth;
    }
}
