/*
 * Turns a structure's placed blocks into material figures. calculate counts each block ID across
 * all layers and groups those counts by the planner's block type. The stack, shulker and fill
 * methods then turn such a MaterialList into inventory sizes by ceiling division over 64 blocks
 * per stack and 27 slots per box. Two lookup tables back the other answers: villagerPrices feeds
 * getVillagerCost, and craftingRecipes, with the yields in getRecipeYield, lets
 * getCraftingRequirements expand a target into its direct ingredients. Both tables are filled once
 * in the constructor and are looked up by the ID with any bracketed block-state suffix removed by
 * extractBaseBlock, and merge adds two MaterialLists key by key.
 */
package com.mivetix.modules.builder.palette;

import com.mivetix.modules.builder.planner.StructurePlanner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Berechnet die genauen Materialmengen für ein Strukturelayout.
 *
 * Funktionen:
 * - Blockzählung pro Typ
 * - Stack-Umrechnung (64 Blöcke pro Stack)
 * - Shulker-Umrechnung (27 Stacks pro Shulker-Box = 1728 Blöcke)
 * - Dorfbewohner-Handelseinkaufspreise für gängige Blöcke
 * - Crafting-Anforderungen (was muss ich bereits mitbringen / Mats sammeln)
 */
public final class MaterialCalculator {

    /**
     * Items per inventory slot; estimateStacks and getVillagerCost divide by it rounding up, so 1
     * to 64 blocks give one stack and 65 give two.
     */
    private static final int STACK_SIZE      = 64;
    /**
     * Slots in one shulker box; getTotalShulkers divides a stack total by it, rounding up.
     */
    private static final int SHULKER_SLOTS   = 27;
    /**
     * Blocks that fill one shulker box when every slot holds a full stack; estimateShulkers and
     * getShulkerFillPct work in these units.
     */
    private static final int SHULKER_CAPACITY = STACK_SIZE * SHULKER_SLOTS; // 1728

    // ─── Smaragdpreise bei Dorfbewohnern (von gängigen Blöcken) ────────────
    // Format: blockType → Kosten in Smaragden pro 1 Block
    private final Map<String, Long> villagerPrices = new HashMap<>();

    // ─── Crafting-Rezepte: blockType → Liste von [inputType, anzahl pro Crafting-Vorgang] ──
    private final Map<String, List<Map.Entry<String, Long>>> craftingRecipes = new HashMap<>();

    /**
     * Fills both lookup tables before any method can read them; nothing in this class writes to
     * them afterwards, so one instance can serve any number of calls.
     */
    public MaterialCalculator() {
        // Prices and recipes do not depend on each other, so the order of these two calls does not
        // matter.
        initVillagerPrices();
        initCraftingRecipes();
    }

    // ─── Hauptmethode: Materialien berechnen ─────────────────────────────────

    /**
     * Berechnet die vollständigen Materialanforderungen für ein Struktur-Layout.
     */
    public StructurePlanner.MaterialList calculate(StructurePlanner.Structure structure) {
        // Keys are the blockType strings exactly as stored, without extractBaseBlock, so two IDs
        // that differ only in a bracketed suffix are counted apart; the LinkedHashMap keeps IDs in
        // the order they are first met.
        Map<String, Long> counts = new LinkedHashMap<>();
        for (StructurePlanner.Layer layer : structure.layers()) {
            for (StructurePlanner.PlacedBlock pb : layer.blocks()) {
                // Each placed block adds one to its ID, so a layer with 3 oak_planks and 1 glass
                // yields {oak_planks=3, glass=1}.
                counts.merge(pb.blockType(), 1L, Long::sum);
            }
        }

        // Nach Typ gruppieren
        Map<StructurePlanner.BlockType, Long> typeCounts = new LinkedHashMap<>();
        // A fresh planner is made on each call only to classify IDs; getBlockType runs once per
        // distinct ID rather than once per block.
        StructurePlanner planner = new StructurePlanner();
        for (Map.Entry<String, Long> entry : counts.entrySet()) {
            StructurePlanner.BlockType t = planner.getBlockType(entry.getKey());
            // Counts are summed when several IDs map to the same type, e.g. 3 of one ID and 5 of
            // another of that type give 8.
            typeCounts.merge(t, entry.getValue(), Long::sum);
        }

        // The result carries both views: per-ID counts, which the stack and shulker methods read,
        // and per-type totals.
        return new StructurePlanner.MaterialList(counts, typeCounts);
    }

    // ─── Stack-Berechnungen ──────────────────────────────────────────────────

    /** Anzahl benötigter Stacks für einen Blocktyp. */
    public int estimateStacks(String blockType, long count) {
        // Ceiling division (count + 63) / 64: 0 gives 0, 64 gives 1 and 65 gives (65 + 63) / 64 =
        // 2; every ID is treated as stacking to 64.
        return (int) ((count + STACK_SIZE - 1) / STACK_SIZE);
    }

    /** Anzahl benötigter Shulker-Boxen für eine Masse an Blöcken. */
    public int estimateShulkers(String blockType, long count) {
        // Same ceiling division over 1728 blocks per box: 1728 gives 1 and 1729 gives 2. It
        // assumes full stacks, so unlike getTotalShulkers it does not reserve a slot for a partial
        // stack of each type.
        return (int) ((count + SHULKER_CAPACITY - 1) / SHULKER_CAPACITY);
    }

    // ─── Dorfbewohner-Handelswert ────────────────────────────────────────────

    /**
     * Gibt die geschätzten Smaragdkosten für einen Blocktyp bei Dorfbewohnern zurück.
     *
     * @param blockType   Blocktyp-ID
     * @param count       Anzahl benötigter Blöcke
     * @return Smaragdkosten oder {@link Optional#empty()} falls kein Handelswert bekannt
     */
    public Optional<EmraldCost> getVillagerCost(String blockType, long count) {
        // The lookup uses the base ID, so minecraft:glass_pane[east=true] is priced as
        // minecraft:glass_pane; IDs missing from villagerPrices, and null, give no cost.
        Long pricePerBlock = villagerPrices.get(extractBaseBlock(blockType));
        if (pricePerBlock == null) return Optional.empty();

        // Price per block times count; 1000 minecraft:glass at 1 emerald each gives 1000.
        long totalEmeralds = count * pricePerBlock;
        // One trade per started stack: 1000 blocks give (1000 + 63) / 64 = 16 trades.
        long tradesNeeded  = (count + STACK_SIZE - 1) / STACK_SIZE; // 1 Trade = 1 Stack
        // Villagers are the trades over 12, rounded up, but never fewer than 1: 16 trades give (16
        // + 11) / 12 = 2, and a count of 0 gives 0 trades yet still 1 villager.
        int  villagerCount = Math.max(1, (int) ((tradesNeeded + 11) / 12)); // ~12 Trades pro Dorfbewohner

        // A zero count yields 0 emeralds, which EmraldCost.isFree reports as true.
        return Optional.of(new EmraldCost(totalEmeralds, tradesNeeded, villagerCount));
    }

    // ─── Crafting-Anforderungen ──────────────────────────────────────────────

    /**
     * Berechnet, welche Vorprodukte benötigt werden um ein Zielprodukt herzustellen.
     */
    public List<StructurePlanner.MaterialList> getCraftingRequirements(
            String blockType, long targetCount
    ) {
        // Each ingredient becomes its own single-entry MaterialList, so callers can combine them
        // with merge.
        List<StructurePlanner.MaterialList> requirements = new ArrayList<>();
        String baseBlock = extractBaseBlock(blockType);
        List<Map.Entry<String, Long>> recipe = craftingRecipes.get(baseBlock);

        // Without a recipe the block is a raw need: one list holds the original, unstripped ID
        // with the full target count and an empty type map.
        if (recipe == null) {
            // Kein Rezept → Block selbst wird benötigt
            StructurePlanner.MaterialList raw =
                    new StructurePlanner.MaterialList(Map.of(blockType, targetCount), Map.of());
            requirements.add(raw);
            return requirements;
        }

        // Rezept vorhanden: aufschlüsseln
        long crafts = (targetCount + getRecipeYield(baseBlock) - 1) / getRecipeYield(baseBlock);
        // Each ingredient's need is its per-run amount times the run count, the target over
        // getRecipeYield rounded up: 10 minecraft:oak_stairs at yield 4 take (10 + 3) / 4 = 3
        // runs, so 6 × 3 = 18 minecraft:oak_planks.
        for (Map.Entry<String, Long> ingredient : recipe) {
            // Recipes with two entries give two lists: 5 minecraft:oak_fence at yield 3 take 2
            // runs, so 8 planks and 4 sticks.
            long needed = ingredient.getValue() * crafts;
            Map<String, Long> ingredientMap = new LinkedHashMap<>();
            ingredientMap.put(ingredient.getKey(), needed);
            Map<StructurePlanner.BlockType, Long> typeMap = new LinkedHashMap<>();
            // Every ingredient is filed under BlockType.COMMON whatever its ID; the planner's type
            // lookup used by calculate is not applied here.
            typeMap.put(StructurePlanner.BlockType.COMMON, needed);
            requirements.add(new StructurePlanner.MaterialList(ingredientMap, typeMap));
        }
        // Only one level is expanded: an ingredient with its own recipe, such as
        // minecraft:stone_bricks for minecraft:stone_brick_stairs, is listed as is and not broken
        // down further.
        return requirements;
    }

    // ─── Zusammenführen mehrerer MaterialLists ───────────────────────────────

    public static StructurePlanner.MaterialList merge(
            StructurePlanner.MaterialList a,
            StructurePlanner.MaterialList b
    ) {
        // Starts from a copy of a's map so neither input's map is changed; a's keys keep their
        // order and keys found only in b follow.
        Map<String, Long> mergedBlocks = new LinkedHashMap<>(a.blockCounts());
        // Shared IDs are summed: {stone=10} merged with {stone=5, glass=2} gives {stone=15,
        // glass=2}.
        for (var e : b.blockCounts().entrySet()) mergedBlocks.merge(e.getKey(), e.getValue(), Long::sum);

        Map<StructurePlanner.BlockType, Long> mergedTypes = new LinkedHashMap<>(a.blockTypeCounts());
        // Type totals are summed the same way, independently of the ID map.
        for (var e : b.blockTypeCounts().entrySet()) mergedTypes.merge(e.getKey(), e.getValue(), Long::sum);

        return new StructurePlanner.MaterialList(mergedBlocks, mergedTypes);
    }

    // ─── Gesamtstack-/Shulker-Berechnung ────────────────────────────────────

    public int getTotalStacks(StructurePlanner.MaterialList materialList) {
        // Different blocks never share a stack, so the total is the sum of the per-type
        // estimateStacks. For example, 32 blocks of each of two types give 2 stacks.
        int stacks = 0;
        // An empty list gives 0 stacks.
        for (var e : materialList.blockCounts().entrySet()) stacks += estimateStacks(e.getKey(), e.getValue());
        return stacks;
    }

    /**
     * Whole boxes for the stack total, rounded up: 28 stacks give (28 + 26) / 27 = 2. Because it
     * works from getTotalStacks, each type's partial stack takes a full slot.
     */
    public int getTotalShulkers(StructurePlanner.MaterialList materialList) {
        return (getTotalStacks(materialList) + SHULKER_SLOTS - 1) / SHULKER_SLOTS;
    }

    /** Prozentuale Auslastung der letzten Shulker-Box. */
    public int getShulkerFillPct(StructurePlanner.MaterialList materialList) {
        // Works from the raw block total, not from stacks, so its idea of the last box can differ
        // from getTotalShulkers when many types leave partial stacks.
        long total      = materialList.totalBlocks();
        // Blocks left for the last box once full boxes of 1728 are taken out: 2000 blocks leave
        // 272.
        long lastBatch  = total % SHULKER_CAPACITY;
        // An exact multiple of 1728, including a total of 0, counts the last box as full.
        if (lastBatch == 0) return 100;
        // Integer percent, truncated: 272 × 100 / 1728 = 15.
        return (int) (lastBatch * 100 / SHULKER_CAPACITY);
    }

    // ─── Hilfsmethoden ───────────────────────────────────────────────────────

    private static String extractBaseBlock(String blockType) {
        // A null ID becomes an empty string, which no price or recipe key matches, so callers get
        // no price and the no-recipe branch.
        if (blockType == null) return "";
        // Only the part before the first '[' is kept: minecraft:oak_stairs[facing=east] becomes
        // minecraft:oak_stairs.
        int bracket = blockType.indexOf('[');
        // The test is bracket > 0, so an ID with no '[' or one starting with '[' is returned
        // whole.
        return bracket > 0 ? blockType.substring(0, bracket) : blockType;
    }

    /**
     * Output count of one crafting run for a base ID, used as the divisor in
     * getCraftingRequirements; IDs without a case, such as minecraft:glowstone, yield 1, so 5
     * glowstone take 5 runs of 4 dust, 20 in all.
     */
    private long getRecipeYield(String blockType) {
        return switch (blockType) {
            // Stairs: one run yields 4, paired with 6 blocks per run in craftingRecipes.
            case "minecraft:stone_stairs", "minecraft:oak_stairs", "minecraft:spruce_stairs",
                 "minecraft:birch_stairs", "minecraft:jungle_stairs", "minecraft:acacia_stairs",
                 "minecraft:dark_oak_stairs", "minecraft:mangrove_stairs", "minecraft:cherry_stairs",
                 "minecraft:bamboo_stairs", "minecraft:crimson_stairs", "minecraft:warped_stairs",
                 "minecraft:stone_brick_stairs", "minecraft:cobblestone_stairs", "minecraft:brick_stairs",
                 "minecraft:nether_brick_stairs", "minecraft:red_sandstone_stairs", "minecraft:sandstone_stairs",
                 "minecraft:quartz_stairs", "minecraft:purpur_stairs", "minecraft:prismarine_stairs",
                 "minecraft:prismarine_brick_stairs", "minecraft:dark_prismarine_stairs",
                 "minecraft:polished_granite_stairs", "minecraft:polished_diorite_stairs",
                 "minecraft:polished_andesite_stairs", "minecraft:mossy_stone_brick_stairs",
                 "minecraft:mossy_cobblestone_stairs", "minecraft:end_stone_brick_stairs",
                 "minecraft:blackstone_stairs", "minecraft:polished_blackstone_stairs",
                 "minecraft:deepslate_brick_stairs", "minecraft:deepslate_tile_stairs" -> 4L;

            // Slabs: one run yields 6, paired with 3 blocks per run.
            case "minecraft:oak_slab", "minecraft:spruce_slab", "minecraft:birch_slab",
                 "minecraft:jungle_slab", "minecraft:acacia_slab", "minecraft:dark_oak_slab",
                 "minecraft:mangrove_slab", "minecraft:cherry_slab", "minecraft:bamboo_slab",
                 "minecraft:crimson_slab", "minecraft:warped_slab", "minecraft:stone_slab",
                 "minecraft:stone_brick_slab", "minecraft:cobblestone_slab", "minecraft:brick_slab",
                 "minecraft:sandstone_slab", "minecraft:red_sandstone_slab", "minecraft:quartz_slab",
                 "minecraft:nether_brick_slab", "minecraft:purpur_slab", "minecraft:prismarine_slab",
                 "minecraft:prismarine_brick_slab", "minecraft:dark_prismarine_slab",
                 "minecraft:polished_granite_slab", "minecraft:polished_diorite_slab",
                 "minecraft:polished_andesite_slab", "minecraft:mossy_stone_brick_slab",
                 "minecraft:mossy_cobblestone_slab", "minecraft:end_stone_brick_slab",
                 "minecraft:blackstone_slab", "minecraft:polished_blackstone_slab",
                 "minecraft:deepslate_brick_slab", "minecraft:deepslate_tile_slab" -> 6L;

            // Fences: one run yields 3 from the two ingredients listed in the recipe.
            case "minecraft:oak_fence", "minecraft:spruce_fence", "minecraft:birch_fence",
                 "minecraft:jungle_fence", "minecraft:acacia_fence", "minecraft:dark_oak_fence",
                 "minecraft:mangrove_fence", "minecraft:cherry_fence", "minecraft:bamboo_fence",
                 "minecraft:crimson_fence", "minecraft:warped_fence",
                 "minecraft:nether_brick_fence" -> 3L;

            // Fence gates: one gate per run.
            case "minecraft:oak_fence_gate", "minecraft:spruce_fence_gate",
                 "minecraft:birch_fence_gate", "minecraft:jungle_fence_gate",
                 "minecraft:acacia_fence_gate", "minecraft:dark_oak_fence_gate",
                 "minecraft:mangrove_fence_gate", "minecraft:cherry_fence_gate",
                 "minecraft:bamboo_fence_gate", "minecraft:crimson_fence_gate",
                 "minecraft:warped_fence_gate" -> 1L;

            // Stone bricks: 4 stone give 4 bricks, so 10 minecraft:stone_bricks take 3 runs and 12
            // stone.
            case "minecraft:stone_bricks" -> 4L;

            // Doors: 3 per run; for minecraft:iron_door that means 6 ingots per 3 doors.
            case "minecraft:oak_door", "minecraft:spruce_door", "minecraft:birch_door",
                 "minecraft:jungle_door", "minecraft:acacia_door", "minecraft:dark_oak_door",
                 "minecraft:mangrove_door", "minecraft:cherry_door", "minecraft:bamboo_door",
                 "minecraft:crimson_door", "minecraft:warped_door", "minecraft:iron_door" -> 3L;

            // Trapdoors: 2 per run; minecraft:iron_trapdoor pairs this with 4 ingots.
            case "minecraft:oak_trapdoor", "minecraft:spruce_trapdoor", "minecraft:birch_trapdoor",
                 "minecraft:jungle_trapdoor", "minecraft:acacia_trapdoor", "minecraft:dark_oak_trapdoor",
                 "minecraft:mangrove_trapdoor", "minecraft:cherry_trapdoor", "minecraft:bamboo_trapdoor",
                 "minecraft:crimson_trapdoor", "minecraft:warped_trapdoor", "minecraft:iron_trapdoor" -> 2L;

            // Everything else, including the storage blocks and lanterns, counts one output per
            // run.
            default -> 1L;
        };
    }

    // ─── Initialisierung Dorfbewohner-Preise ─────────────────────────────────

    private void initVillagerPrices() {
        // Prices are emeralds per single block, multiplied by the requested count in
        // getVillagerCost; keys must be base IDs without a bracketed suffix, because lookups strip
        // it.
        villagerPrices.put("minecraft:oak_planks",         1L);
        villagerPrices.put("minecraft:spruce_planks",      1L);
        villagerPrices.put("minecraft:birch_planks",       1L);
        villagerPrices.put("minecraft:jungle_planks",      1L);
        villagerPrices.put("minecraft:acacia_planks",      1L);
        villagerPrices.put("minecraft:dark_oak_planks",    1L);
        villagerPrices.put("minecraft:glass",              1L);
        villagerPrices.put("minecraft:glass_pane",         1L);
        villagerPrices.put("minecraft:white_stained_glass", 1L);
        villagerPrices.put("minecraft:gray_stained_glass",  1L);
        villagerPrices.put("minecraft:black_stained_glass", 1L);
        // Light sources vary: glowstone costs 4 per block and sea lanterns 5, so 100 sea lanterns
        // cost 500 emeralds.
        villagerPrices.put("minecraft:glowstone",          4L);
        villagerPrices.put("minecraft:sea_lantern",        5L);
        villagerPrices.put("minecraft:shroomlight",        1L);
        villagerPrices.put("minecraft:lantern",            1L);
        villagerPrices.put("minecraft:soul_lantern",       1L);
        villagerPrices.put("minecraft:redstone_block",     4L);
        villagerPrices.put("minecraft:bricks",             1L);
        villagerPrices.put("minecraft:stone_bricks",       1L);
        villagerPrices.put("minecraft:chiseled_stone_bricks", 1L);
        villagerPrices.put("minecraft:quartz_block",       1L);
        villagerPrices.put("minecraft:smooth_quartz",      1L);
        villagerPrices.put("minecraft:quartz_pillar",      1L);
        villagerPrices.put("minecraft:terracotta",         1L);
        villagerPrices.put("minecraft:white_terracotta",   1L);
        villagerPrices.put("minecraft:light_gray_terracotta", 1L);
        villagerPrices.put("minecraft:gray_terracotta",    1L);
        villagerPrices.put("minecraft:black_terracotta",   1L);
        villagerPrices.put("minecraft:red_nether_bricks",  1L);
        villagerPrices.put("minecraft:nether_bricks",      1L);
        villagerPrices.put("minecraft:end_stone_bricks",   1L);
        villagerPrices.put("minecraft:purpur_block",       1L);
        villagerPrices.put("minecraft:purpur_pillar",      1L);
        villagerPrices.put("minecraft:prismarine",         1L);
        villagerPrices.put("minecraft:prismarine_bricks",  1L);
        villagerPrices.put("minecraft:dark_prismarine",    1L);
        // Obsidian and crying obsidian carry the highest prices in the table, 8 and 10 per block.
        villagerPrices.put("minecraft:obsidian",           8L);
        villagerPrices.put("minecraft:crying_obsidian",    10L);
        // Holz
        villagerPrices.put("minecraft:oak_log",            1L);
        villagerPrices.put("minecraft:spruce_log",         1L);
        villagerPrices.put("minecraft:birch_log",          1L);
        villagerPrices.put("minecraft:jungle_log",         1L);
        villagerPrices.put("minecraft:acacia_log",         1L);
        villagerPrices.put("minecraft:dark_oak_log",       1L);
        // Natürliche Blöcke
        villagerPrices.put("minecraft:sand",               1L);
        villagerPrices.put("minecraft:red_sand",           1L);
        villagerPrices.put("minecraft:gravel",             1L);
        villagerPrices.put("minecraft:soul_sand",          1L);
        villagerPrices.put("minecraft:netherrack",         1L);
        villagerPrices.put("minecraft:blackstone",         1L);
        villagerPrices.put("minecraft:basalt",             1L);
        villagerPrices.put("minecraft:end_stone",          1L);
        villagerPrices.put("minecraft:grass_block",        1L);
        villagerPrices.put("minecraft:dirt",               1L);
        villagerPrices.put("minecraft:coarse_dirt",        1L);
        // Podzol and mycelium cost 2 per block; the other natural blocks here cost 1.
        villagerPrices.put("minecraft:podzol",             2L);
        villagerPrices.put("minecraft:mycelium",           2L);
        villagerPrices.put("minecraft:moss_block",         1L);
        villagerPrices.put("minecraft:mud",                1L);
        villagerPrices.put("minecraft:packed_mud",         1L);
        villagerPrices.put("minecraft:mud_bricks",         1L);
    }

    // ─── Initialisierung Crafting-Rezepte ────────────────────────────────────

    private void initCraftingRecipes() {
        // Treppen: 6x Blockmaterial ergibt 4x Treppe
        craftingRecipes.put("minecraft:stone_stairs",        List.of(Map.entry("minecraft:stone", 6L)));
        // Each recipe lists ingredient IDs with the amount one run consumes; the output per run
        // comes from getRecipeYield, so a new entry that yields more than 1 needs a matching case
        // there.
        craftingRecipes.put("minecraft:stone_slab",          List.of(Map.entry("minecraft:stone", 3L)));
        craftingRecipes.put("minecraft:oak_stairs",          List.of(Map.entry("minecraft:oak_planks", 6L)));
        craftingRecipes.put("minecraft:spruce_stairs",       List.of(Map.entry("minecraft:spruce_planks", 6L)));
        craftingRecipes.put("minecraft:birch_stairs",        List.of(Map.entry("minecraft:birch_planks", 6L)));
        craftingRecipes.put("minecraft:jungle_stairs",       List.of(Map.entry("minecraft:jungle_planks", 6L)));
        craftingRecipes.put("minecraft:acacia_stairs",       List.of(Map.entry("minecraft:acacia_planks", 6L)));
        craftingRecipes.put("minecraft:dark_oak_stairs",     List.of(Map.entry("minecraft:dark_oak_planks", 6L)));
        craftingRecipes.put("minecraft:mangrove_stairs",     List.of(Map.entry("minecraft:mangrove_planks", 6L)));
        craftingRecipes.put("minecraft:cherry_stairs",       List.of(Map.entry("minecraft:cherry_planks", 6L)));
        craftingRecipes.put("minecraft:bamboo_stairs",       List.of(Map.entry("minecraft:bamboo_planks", 6L)));
        craftingRecipes.put("minecraft:crimson_stairs",      List.of(Map.entry("minecraft:crimson_planks", 6L)));
        craftingRecipes.put("minecraft:warped_stairs",       List.of(Map.entry("minecraft:warped_planks", 6L)));
        // Ingredients can have recipes of their own, as minecraft:stone_bricks does, but
        // getCraftingRequirements reports only this first step.
        craftingRecipes.put("minecraft:stone_brick_stairs",  List.of(Map.entry("minecraft:stone_bricks", 6L)));
        craftingRecipes.put("minecraft:cobblestone_stairs",  List.of(Map.entry("minecraft:cobblestone", 6L)));
        craftingRecipes.put("minecraft:brick_stairs",        List.of(Map.entry("minecraft:bricks", 6L)));
        craftingRecipes.put("minecraft:nether_brick_stairs", List.of(Map.entry("minecraft:nether_bricks", 6L)));
        craftingRecipes.put("minecraft:sandstone_stairs",    List.of(Map.entry("minecraft:sandstone", 6L)));
        craftingRecipes.put("minecraft:quartz_stairs",       List.of(Map.entry("minecraft:quartz_block", 6L)));
        craftingRecipes.put("minecraft:purpur_stairs",       List.of(Map.entry("minecraft:purpur_block", 6L)));
        craftingRecipes.put("minecraft:prismarine_stairs",   List.of(Map.entry("minecraft:prismarine", 6L)));
        craftingRecipes.put("minecraft:prismarine_brick_stairs", List.of(Map.entry("minecraft:prismarine_bricks", 6L)));
        craftingRecipes.put("minecraft:dark_prismarine_stairs",  List.of(Map.entry("minecraft:dark_prismarine", 6L)));
        craftingRecipes.put("minecraft:mossy_stone_brick_stairs",   List.of(Map.entry("minecraft:mossy_stone_bricks", 6L)));
        craftingRecipes.put("minecraft:mossy_cobblestone_stairs",   List.of(Map.entry("minecraft:mossy_cobblestone", 6L)));
        craftingRecipes.put("minecraft:end_stone_brick_stairs",     List.of(Map.entry("minecraft:end_stone_bricks", 6L)));
        craftingRecipes.put("minecraft:blackstone_stairs",          List.of(Map.entry("minecraft:blackstone", 6L)));
        craftingRecipes.put("minecraft:deepslate_brick_stairs",     List.of(Map.entry("minecraft:deepslate_bricks", 6L)));
        craftingRecipes.put("minecraft:deepslate_tile_stairs",      List.of(Map.entry("minecraft:deepslate_tiles", 6L)));
        // Stufen
        craftingRecipes.put("minecraft:oak_slab",            List.of(Map.entry("minecraft:oak_planks", 3L)));
        // Slabs use 3 blocks per run against a yield of 6: 7 minecraft:spruce_slab take 2 runs and
        // 6 planks.
        craftingRecipes.put("minecraft:spruce_slab",         List.of(Map.entry("minecraft:spruce_planks", 3L)));
        craftingRecipes.put("minecraft:stone_slab",          List.of(Map.entry("minecraft:stone", 3L)));
        craftingRecipes.put("minecraft:stone_brick_slab",    List.of(Map.entry("minecraft:stone_bricks", 3L)));
        craftingRecipes.put("minecraft:cobblestone_slab",    List.of(Map.entry("minecraft:cobblestone", 3L)));
        // Zäune
        craftingRecipes.put("minecraft:oak_fence",           List.of(Map.entry("minecraft:oak_planks", 4L), Map.entry("minecraft:stick", 2L)));
        craftingRecipes.put("minecraft:spruce_fence",        List.of(Map.entry("minecraft:spruce_planks", 4L), Map.entry("minecraft:stick", 2L)));
        // The nether brick fence takes the nether_bricks block plus the nether_brick item; the two
        // IDs differ by one letter and are separate keys.
        craftingRecipes.put("minecraft:nether_brick_fence",  List.of(Map.entry("minecraft:nether_bricks", 4L), Map.entry("minecraft:nether_brick", 2L)));
        // Stein-/Ziegel-Blöcke
        craftingRecipes.put("minecraft:stone_bricks",        List.of(Map.entry("minecraft:stone", 4L)));
        craftingRecipes.put("minecraft:polished_granite",    List.of(Map.entry("minecraft:granite", 4L)));
        craftingRecipes.put("minecraft:polished_diorite",    List.of(Map.entry("minecraft:diorite", 4L)));
        craftingRecipes.put("minecraft:polished_andesite",   List.of(Map.entry("minecraft:andesite", 4L)));
        craftingRecipes.put("minecraft:polished_deepslate",  List.of(Map.entry("minecraft:cobbled_deepslate", 4L)));
        // The deepslate entries form a chain, tiles from bricks from polished from cobbled
        // deepslate; asking for tiles reports only deepslate_bricks.
        craftingRecipes.put("minecraft:deepslate_bricks",    List.of(Map.entry("minecraft:polished_deepslate", 4L)));
        craftingRecipes.put("minecraft:deepslate_tiles",     List.of(Map.entry("minecraft:deepslate_bricks", 4L)));
        craftingRecipes.put("minecraft:polished_blackstone", List.of(Map.entry("minecraft:blackstone", 4L)));
        craftingRecipes.put("minecraft:polished_blackstone_bricks", List.of(Map.entry("minecraft:polished_blackstone", 4L)));
        craftingRecipes.put("minecraft:polished_basalt",     List.of(Map.entry("minecraft:basalt", 4L)));
        craftingRecipes.put("minecraft:nether_bricks",       List.of(Map.entry("minecraft:nether_brick", 4L)));
        // Red nether bricks take two ingredients of 2 each per run, at the default yield of 1.
        craftingRecipes.put("minecraft:red_nether_bricks",   List.of(Map.entry("minecraft:nether_wart", 2L), Map.entry("minecraft:nether_bricks", 2L)));
        craftingRecipes.put("minecraft:end_stone_bricks",    List.of(Map.entry("minecraft:end_stone", 4L)));
        craftingRecipes.put("minecraft:purpur_block",        List.of(Map.entry("minecraft:popped_chorus_fruit", 4L)));
        craftingRecipes.put("minecraft:purpur_pillar",       List.of(Map.entry("minecraft:purpur_slab", 2L)));
        craftingRecipes.put("minecraft:prismarine",          List.of(Map.entry("minecraft:prismarine_shard", 4L)));
        craftingRecipes.put("minecraft:prismarine_bricks",   List.of(Map.entry("minecraft:prismarine_shard", 9L)));
        // Sea lanterns take 4 shards and 5 crystals per run at yield 1; they also carry a villager
        // price, so both lookups answer for them.
        craftingRecipes.put("minecraft:sea_lantern",         List.of(Map.entry("minecraft:prismarine_shard", 4L), Map.entry("minecraft:prismarine_crystals", 5L)));
        craftingRecipes.put("minecraft:glowstone",           List.of(Map.entry("minecraft:glowstone_dust", 4L)));
        craftingRecipes.put("minecraft:sandstone",           List.of(Map.entry("minecraft:sand", 4L)));
        craftingRecipes.put("minecraft:cut_sandstone",       List.of(Map.entry("minecraft:sandstone", 4L)));
        craftingRecipes.put("minecraft:red_sandstone",       List.of(Map.entry("minecraft:red_sand", 4L)));
        craftingRecipes.put("minecraft:quartz_block",        List.of(Map.entry("minecraft:quartz", 4L)));
        craftingRecipes.put("minecraft:smooth_quartz",       List.of(Map.entry("minecraft:quartz_block", 4L)));
        craftingRecipes.put("minecraft:chiseled_quartz_block", List.of(Map.entry("minecraft:quartz_slab", 2L)));
        craftingRecipes.put("minecraft:quartz_pillar",       List.of(Map.entry("minecraft:quartz_block", 2L)));
        craftingRecipes.put("minecraft:bricks",              List.of(Map.entry("minecraft:brick", 4L)));
        craftingRecipes.put("minecraft:mud_bricks",          List.of(Map.entry("minecraft:packed_mud", 4L)));
        // Packed mud takes 1 mud per run at yield 1, so the mud needed equals the target count.
        craftingRecipes.put("minecraft:packed_mud",          List.of(Map.entry("minecraft:mud", 1L)));
        // Eisengitter, Eisentüren, Erzblöcke, Beleuchtung
        craftingRecipes.put("minecraft:iron_bars",           List.of(Map.entry("minecraft:iron_ingot", 6L)));
        craftingRecipes.put("minecraft:iron_trapdoor",       List.of(Map.entry("minecraft:iron_ingot", 4L)));
        craftingRecipes.put("minecraft:iron_door",           List.of(Map.entry("minecraft:iron_ingot", 6L)));
        // Storage blocks take 9 of their item per run at the default yield of 1: 3
        // minecraft:iron_block need 27 ingots.
        craftingRecipes.put("minecraft:iron_block",          List.of(Map.entry("minecraft:iron_ingot", 9L)));
        craftingRecipes.put("minecraft:gold_block",          List.of(Map.entry("minecraft:gold_ingot", 9L)));
        craftingRecipes.put("minecraft:diamond_block",       List.of(Map.entry("minecraft:diamond", 9L)));
        craftingRecipes.put("minecraft:emerald_block",       List.of(Map.entry("minecraft:emerald", 9L)));
        craftingRecipes.put("minecraft:netherite_block",     List.of(Map.entry("minecraft:netherite_ingot", 9L)));
        craftingRecipes.put("minecraft:lapis_block",         List.of(Map.entry("minecraft:lapis_lazuli", 9L)));
        craftingRecipes.put("minecraft:copper_block",        List.of(Map.entry("minecraft:copper_ingot", 9L)));
        craftingRecipes.put("minecraft:amethyst_block",      List.of(Map.entry("minecraft:amethyst_shard", 4L)));
        // Lanterns take 8 nuggets and a torch; the torch has its own recipe below but is still
        // reported as a torch.
        craftingRecipes.put("minecraft:lantern",             List.of(Map.entry("minecraft:iron_nugget", 8L), Map.entry("minecraft:torch", 1L)));
        craftingRecipes.put("minecraft:soul_lantern",        List.of(Map.entry("minecraft:iron_nugget", 8L), Map.entry("minecraft:soul_torch", 1L)));
        // Torches use 1 stick and 1 coal per run at the default yield of 1.
        craftingRecipes.put("minecraft:torch",               List.of(Map.entry("minecraft:stick", 1L), Map.entry("minecraft:coal", 1L)));
        craftingRecipes.put("minecraft:soul_torch",          List.of(Map.entry("minecraft:stick", 1L), Map.entry("minecraft:coal", 1L)));
    }

    /** Record: Smaragdkosten für ein Dorfbewohner-Angebot. */
    public record EmraldCost(
            long emraldsNeeded,     // Gesamte Smaragde zum Kauf
            long tradesNeeded,      // Anzahl Handel-Klicks (1 Klick = 1 Stack)
            int  estimatedVillagers // Geschätzte Anzahl benötigter Dorfbewohner
    ) {
        /**
         * True only when the emerald total is 0; with every listed price above 0, that happens for
         * a count of 0.
         */
        public boolean isFree() { return emraldsNeeded == 0; }
    }
}
