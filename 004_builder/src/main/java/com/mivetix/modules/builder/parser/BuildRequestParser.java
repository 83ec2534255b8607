package com.mivetix.modules.builder.parser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses natural language build requests into structured {@link BuildRequest} objects.
 *
 * <p>Supports multiple input formats:</p>
 * <ul>
 *   <li>Simple: "medieval castle 50x50"</li>
 *   <li>Detailed: "a modern skyscraper, 80 blocks tall, make it functional for survival"</li>
 *   <li>Technical: "3D generator with difficulty 7 and wood only"</li>
 *   <li>Location-specific: "desert village best biome"</li>
 *   <li>Raw dimensions: "10x15x30"</li>
 * </ul>
 *
 * <p>The parser extracts:</p>
 * <ul>
 *   <li>Dimensions (width, height, depth)</li>
 *   <li>Style keywords (medieval, modern, etc.)</li>
 *   <li>Biome hints</li>
 *   <li>Difficulty modifiers</li>
 *   <li>Feature requests (rooms, towers, bridges, etc.)</li>
 *   <li>Constraints (no redstone, survival-friendly, etc.)</li>
 * </ul>
 */
public final class BuildRequestParser {

    // ── Build style ──────────────────────────────────────────────────────────

    public enum Style {
        MEDIEVAL, MODERN, FANTASY, SCI_FI, RUSTIC, ASIAN, INDUSTRIAL, PIRATE, VIKING, CUSTOM
    }

    // ── Resource limit ───────────────────────────────────────────────────────

    public enum ResourceLimit {
        ABUNDANT,   // Creative mode / unlimited
        NORMAL,     // Default when no limit is mentioned
        LIMITED,    // Limited / survival / scarce
        MINIMAL     // Minimal / hardcore / bare
    }

    // ── Build request ────────────────────────────────────────────────────────

    /**
     * A fully parsed build request.
     *
     * @param description   Full text description.
     * @param style         Build style.
     * @param width         Width in blocks (X).
     * @param height        Height in blocks (Y).
     * @param depth         Depth in blocks (Z).
     * @param biome         Target biome.
     * @param difficulty    Difficulty 1–10.
     * @param resourceLimit Resource limit.
     * @param targetVersion Target Minecraft version.
     * @param features      Specific features to include.
     * @param constraints   Building constraints.
     */
    public record BuildRequest(
            String description,
            Style style,
            int width,
            int height,
            int depth,
            String biome,
            int difficulty,
            ResourceLimit resourceLimit,
            String targetVersion,
            List<String> features,
            List<String> constraints
    ) {
        public BuildRequest {
            // Null lists become empty, and List.copyOf stores an unmodifiable copy, so later
            // changes to the caller's list do not reach the record. List.copyOf rejects null
            // elements with a NullPointerException.
            features = features == null ? List.of() : List.copyOf(features);
            constraints = constraints == null ? List.of() : List.copyOf(constraints);
        }

        /**
         * Fills in the same fallbacks parse() uses: plains biome, difficulty 5, NORMAL resources,
         * version "1.20", and no features or constraints.
         */
        public static BuildRequest simple(String description, Style style, int w, int h, int d) {
            return new BuildRequest(description, style, w, h, d,
                    "plains", 5, ResourceLimit.NORMAL, "1.20", List.of(), List.of());
        }
    }

    // ── Patterns and keyword sets ─────────────────────────────────────────────

    private static final Map<String, Style> STYLE_KEYWORDS = new LinkedHashMap<>();
    static {
        // MEDIEVAL
        STYLE_KEYWORDS.put("medieval", Style.MEDIEVAL);
        STYLE_KEYWORDS.put("castle", Style.MEDIEVAL);
        STYLE_KEYWORDS.put("fortress", Style.MEDIEVAL);
        STYLE_KEYWORDS.put("dungeon", Style.MEDIEVAL);
        STYLE_KEYWORDS.put("kingdom", Style.MEDIEVAL);
        STYLE_KEYWORDS.put("medieval castle", Style.MEDIEVAL);
        STYLE_KEYWORDS.put("village", Style.MEDIEVAL);
        STYLE_KEYWORDS.put("keep", Style.MEDIEVAL);

        // MODERN
        STYLE_KEYWORDS.put("modern", Style.MODERN);
        STYLE_KEYWORDS.put("contemporary", Style.MODERN);
        STYLE_KEYWORDS.put("minimalist", Style.MODERN);
        STYLE_KEYWORDS.put("glass", Style.MODERN);
        STYLE_KEYWORDS.put("steel", Style.MODERN);
        STYLE_KEYWORDS.put("concrete", Style.MODERN);
        STYLE_KEYWORDS.put("skyscraper", Style.MODERN);
        STYLE_KEYWORDS.put("penthouse", Style.MODERN);

        // FANTASY
        STYLE_KEYWORDS.put("fantasy", Style.FANTASY);
        STYLE_KEYWORDS.put("magic", Style.FANTASY);
        STYLE_KEYWORDS.put("wizard", Style.FANTASY);
        STYLE_KEYWORDS.put("dragon", Style.FANTASY);
        STYLE_KEYWORDS.put("elven", Style.FANTASY);
        STYLE_KEYWORDS.put("fairy", Style.FANTASY);
        STYLE_KEYWORDS.put("mythical", Style.FANTASY);
        STYLE_KEYWORDS.put("enchanted", Style.FANTASY);

        // SCI_FI
        STYLE_KEYWORDS.put("sci-fi", Style.SCI_FI);
        STYLE_KEYWORDS.put("scifi", Style.SCI_FI);
        STYLE_KEYWORDS.put("futuristic", Style.SCI_FI);
        STYLE_KEYWORDS.put("spaceship", Style.SCI_FI);
        STYLE_KEYWORDS.put("space", Style.SCI_FI);
        STYLE_KEYWORDS.put("cyberpunk", Style.SCI_FI);
        STYLE_KEYWORDS.put("lab", Style.SCI_FI);
        STYLE_KEYWORDS.put("laboratory", Style.SCI_FI);

        // RUSTIC
        STYLE_KEYWORDS.put("rustic", Style.RUSTIC);
        STYLE_KEYWORDS.put("cabin", Style.RUSTIC);
        STYLE_KEYWORDS.put("log", Style.RUSTIC);
        STYLE_KEYWORDS.put("farm", Style.RUSTIC);
        STYLE_KEYWORDS.put("cottage", Style.RUSTIC);
        STYLE_KEYWORDS.put("barn", Style.RUSTIC);
        STYLE_KEYWORDS.put("country", Style.RUSTIC);

        // ASIAN
        STYLE_KEYWORDS.put("asian", Style.ASIAN);
        STYLE_KEYWORDS.put("japanese", Style.ASIAN);
        STYLE_KEYWORDS.put("chinese", Style.ASIAN);
        STYLE_KEYWORDS.put("pagoda", Style.ASIAN);
        STYLE_KEYWORDS.put("temple", Style.ASIAN);
        STYLE_KEYWORDS.put("zen", Style.ASIAN);
        STYLE_KEYWORDS.put("oriental", Style.ASIAN);

        // INDUSTRIAL
        STYLE_KEYWORDS.put("industrial", Style.INDUSTRIAL);
        STYLE_KEYWORDS.put("factory", Style.INDUSTRIAL);
        STYLE_KEYWORDS.put("warehouse", Style.INDUSTRIAL);
        STYLE_KEYWORDS.put("steampunk", Style.INDUSTRIAL);
        STYLE_KEYWORDS.put("pipe", Style.INDUSTRIAL);
        STYLE_KEYWORDS.put("mechanical", Style.INDUSTRIAL);

        // PIRATE
        STYLE_KEYWORDS.put("pirate", Style.PIRATE);
        STYLE_KEYWORDS.put("ship", Style.PIRATE);
        STYLE_KEYWORDS.put("galleon", Style.PIRATE);
        STYLE_KEYWORDS.put("cove", Style.PIRATE);
        STYLE_KEYWORDS.put("buccaneer", Style.PIRATE);

        // VIKING
        STYLE_KEYWORDS.put("viking", Style.VIKING);
        STYLE_KEYWORDS.put("norse", Style.VIKING);
        STYLE_KEYWORDS.put("longhouse", Style.VIKING);
        STYLE_KEYWORDS.put("longboat", Style.VIKING);
        STYLE_KEYWORDS.put("valhalla", Style.VIKING);
    }

    private static final Set<String> BIOME_NAMES = Set.of(
            "plains", "desert", "forest", "taiga", "swamp", "jungle", "badlands",
            "savanna", "snowy_plains", "ice_spikes", "dark_forest", "birch_forest",
            "old_growth_birch_forest", "old_growth_pine_taiga", "old_growth_spruce_taiga",
            "snowy_taiga", "meadow", "cherry_grove", "grove", "snowy_slopes",
            "jagged_peaks", "frozen_peaks", "stony_peaks", "river", "frozen_river",
            "ocean", "deep_ocean", "warm_ocean", "lukewarm_ocean", "cold_ocean",
            "frozen_ocean", "deep_warm_ocean", "deep_lukewarm_ocean", "deep_cold_ocean",
            "deep_frozen_ocean", "beach", "snowy_beach", "stony_shore", "mushroom_fields",
            "dripstone_caves", "lush_caves", "deep_dark", "mangrove_swamp",
            "nether_wastes", "crimson_forest", "warped_forest", "soul_sand_valley",
            "basalt_deltas", "the_end", "end_highlands", "end_midlands",
            "end_islands", "end_barrens"
    );

    // Dimension patterns
    private static final Pattern DIMENSION_3D =
        Pattern.compile("(\\d+)\\s*[x×]\\s*(\\d+)\\s*[x×]\\s*(\\d+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern DIMENSION_2D =
        Pattern.compile("(\\d+)\\s*[x×]\\s*(\\d+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern BLOCKS_WIDE =
        Pattern.compile("(\\d+)\\s*blocks?\\s*wide", Pattern.CASE_INSENSITIVE);
    private static final Pattern BLOCKS_HIGH =
        Pattern.compile("(\\d+)\\s*blocks?\\s*(high|tall)", Pattern.CASE_INSENSITIVE);
    private static final Pattern BLOCKS_DEEP =
        Pattern.compile("(\\d+)\\s*blocks?\\s*deep", Pattern.CASE_INSENSITIVE);
    private static final Pattern BLOCKS_LONG =
        Pattern.compile("(\\d+)\\s*blocks?\\s*long", Pattern.CASE_INSENSITIVE);

    private static final Pattern DIFFICULTY_PATTERN =
        Pattern.compile("difficulty\\s*(\\d+)|(\\d+)\\s*/\\s*10|(easy|medium|hard|expert|beginner|intermediate|advanced)",
                Pattern.CASE_INSENSITIVE);

    private static final Pattern VERSION_PATTERN =
        Pattern.compile("version\\s*(\\d+\\.\\d+)|(\\d+\\.\\d+)", Pattern.CASE_INSENSITIVE);

    private static final Pattern METERS_PATTERN =
        Pattern.compile("(\\d+)\\s*meters?", Pattern.CASE_INSENSITIVE);

    private static final Set<String> MATERIAL_KEYWORDS = Set.of(
            "stone", "wood", "oak", "spruce", "birch", "dark oak", "jungle", "acacia",
            "cherry", "bamboo", "mangrove", "crimson", "warped", "cobblestone",
            "brick", "concrete", "terracotta", "wool", "glass", "iron", "gold",
            "diamond", "netherite", "quartz", "deepslate", "blackstone",
            "prismarine", "sandstone", "end stone", "purpur", "nether brick",
            "mossy", "moss", "tuff", "calcite", "copper", "amethyst",
            "obsidian", "crying obsidian", "bedrock"
    );

    // ── Parse ────────────────────────────────────────────────────────────────

    /**
     * Parses a natural language description into a structured {@link BuildRequest}.
     *
     * @param naturalLanguage The user's natural language description.
     * @return A {@link BuildRequest} with extracted parameters.
     */
    public BuildRequest parse(String naturalLanguage) {
        // naturalLanguage must not be null; toLowerCase throws on null.
        String lower = naturalLanguage.toLowerCase().trim();

        Style style = guessStyle(naturalLanguage);
        int[] dims = extractDimensions(naturalLanguage);
        int width = dims[0], height = dims[1], depth = dims[2];
        // Missing biome or version fall back to "plains" and "1.20".
        String biome = extractBiome(naturalLanguage).orElse("plains");
        int difficulty = guessDifficulty(naturalLanguage);
        ResourceLimit resourceLimit = guessResourceLimit(naturalLanguage);
        String targetVersion = extractVersion(naturalLanguage).orElse("1.20");
        List<String> features = extractFeatures(naturalLanguage);
        List<String> constraints = extractConstraints(naturalLanguage);

        return new BuildRequest(
                naturalLanguage, style, width, height, depth, biome,
                difficulty, resourceLimit, targetVersion, features, constraints
        );
    }

    /**
     * Guesses the build style from keywords in the text.
     * Prioritizes more specific (longer) keywords over shorter ones.
     *
     * @param text Input text.
     * @return Detected style, or {@link Style#MODERN} as a fallback.
     */
    public Style guessStyle(String text) {
        String lower = text.toLowerCase().trim();

        // Find the longest matching keyword for specificity
        Style bestMatch = Style.MODERN;
        // A length of 0 means nothing matched yet, so text with no style keyword falls back to
        // MODERN.
        int bestLength = 0;

        // Keywords are matched as plain substrings, not whole words, and the LinkedHashMap keeps
        // insertion order, which decides ties. A longer key beats a shorter one it contains, e.g.
        // "spaceship" (9) beats "space" (5), and "medieval castle" (15) beats "castle" (6).
        for (Map.Entry<String, Style> entry : STYLE_KEYWORDS.entrySet()) {
            if (lower.contains(entry.getKey())) {
                int keyLen = entry.getKey().length();
                // The comparison is strictly greater, so when two keywords of equal length both
                // match, the one inserted first into STYLE_KEYWORDS keeps the win. "modern castle"
                // yields MEDIEVAL: "castle" and "modern" are both 6 letters, and "castle" is
                // inserted earlier.
                if (keyLen > bestLength) {
                    bestLength = keyLen;
                    bestMatch = entry.getValue();
                }
            }
        }
        return bestMatch;
    }

    /**
     * Extracts width, height, and depth from the text.
     * Supports various formats: "10x15x30", "80x120 blocks wide", "a 50x50 castle"
     * DETERMINISTIC: same input always produces same output.
     *
     * @param text Input text.
     * @return Array of {width, height, depth} in blocks.
     */
    public int[] extractDimensions(String text) {
        // Defaults are 10 wide, 5 high and 10 deep when nothing in the text matches.
        int w = 10, h = 5, d = 10;

        // Try 3D dimensions first
        Matcher m3d = DIMENSION_3D.matcher(text);
        if (m3d.find()) {
            // parseDim turns a digit run beyond int range into Integer.MAX_VALUE, so it is clamped
            // like any other oversized value.
            w = parseDim(m3d.group(1));
            h = parseDim(m3d.group(2));
            d = parseDim(m3d.group(3));
            // A 3D match returns at once with the same 1..256 / 1..320 bounds used below, and the
            // per-axis "blocks wide/tall" phrases are ignored.
            return new int[]{Math.max(1, Math.min(w, 256)), Math.max(1, Math.min(h, 320)), Math.max(1, Math.min(d, 256))};
        }

        // Try 2D dimensions
        Matcher m2d = DIMENSION_2D.matcher(text);
        // In a 2D match the first number is width and the second is depth. Height keeps its
        // default of 5 unless a "blocks high/tall" phrase follows.
        if (m2d.find()) {
            w = parseDim(m2d.group(1));
            d = parseDim(m2d.group(2));
        }

        // Try individual patterns
        Matcher mWide = BLOCKS_WIDE.matcher(text);
        if (mWide.find()) w = parseDim(mWide.group(1));

        Matcher mHigh = BLOCKS_HIGH.matcher(text);
        if (mHigh.find()) h = parseDim(mHigh.group(1));

        Matcher mDeep = BLOCKS_DEEP.matcher(text);
        if (mDeep.find()) d = parseDim(mDeep.group(1));

        Matcher mLong = BLOCKS_LONG.matcher(text);
        // This runs after the "deep" check, so when both phrases appear, "long" sets the depth.
        if (mLong.find()) d = parseDim(mLong.group(1));

        // Meters pattern (1 meter = 1 block in Minecraft)
        Matcher mMeters = METERS_PATTERN.matcher(text);
        // A meters value overwrites width and depth with the same number, discarding any earlier
        // match. It is skipped only when the original text contains "blocks" in lower case, since
        // this contains() is case-sensitive.
        if (mMeters.find() && !text.contains("blocks")) {
            int meters = parseDim(mMeters.group(1));
            w = meters;
            d = meters;
        }

        // Clamp to reasonable bounds
        w = Math.max(1, Math.min(w, 256));
        // Width and depth are clamped to 1..256 and height to 1..320. For example, "600x40 wall
        // 400 blocks tall" gives 256, 320, 40.
        h = Math.max(1, Math.min(h, 320));
        d = Math.max(1, Math.min(d, 256));

        return new int[]{w, h, d};
    }

    /**
     * Extracts a biome name from the text.
     *
     * @param text Input text.
     * @return The biome name, or empty if none detected.
     */
    public Optional<String> extractBiome(String text) {
        String lower = text.toLowerCase();
        String best = null;
        for (String biome : BIOME_NAMES) {
            // Set.of has an unspecified iteration order, so the longest matching name is kept,
            // e.g. "dark_forest" over "forest". Names are tried both with underscores and with
            // spaces, so "dark forest" and "dark_forest" both match.
            if ((lower.contains(biome.replace('_', ' ')) || lower.contains(biome))
                    && (best == null || biome.length() > best.length())) {
                best = biome;
            }
        }
        if (best != null) return Optional.of(best);
        // Check generic terms
        if (lower.contains("mountain")) return Optional.of("jagged_peaks");
        if (lower.contains("cave")) return Optional.of("dripstone_caves");
        if (lower.contains("nether")) return Optional.of("nether_wastes");
        // This is a whole-word test, so only the word "end" selects the_end once the earlier
        // checks have failed.
        if (Pattern.compile("\\bend\\b").matcher(lower).find()) return Optional.of("the_end");
        if (lower.contains("water") || lower.contains("ocean") || lower.contains("sea")) return Optional.of("ocean");
        return Optional.empty();
    }

    /**
     * Guesses difficulty from descriptive terms or explicit numbers.
     *
     * @param text Input text.
     * @return Difficulty 1–10.
     */
    public int guessDifficulty(String text) {
        String lower = text.toLowerCase();

        // The three alternatives share one pattern, so the leftmost match in the text decides
        // which kind is used. Groups 1 and 2 hold explicit numbers and group 3 holds a word.
        Matcher dm = DIFFICULTY_PATTERN.matcher(lower);
        if (dm.find()) {
            // Check for explicit number
            if (dm.group(1) != null) {
                int val = parseDim(dm.group(1));
                // Explicit values are clamped, e.g. "difficulty 15" gives 10 and "0/10" gives 1.
                return Math.max(1, Math.min(10, val));
            }
            if (dm.group(2) != null) {
                int val = parseDim(dm.group(2));
                return Math.max(1, Math.min(10, val));
            }
            if (dm.group(3) != null) {
                // The words have no boundaries in the pattern, so "hardcore" matches "hard" and
                // gives 8.
                return switch (dm.group(3).toLowerCase()) {
                    case "easy", "beginner" -> 3;
                    case "medium", "intermediate" -> 5;
                    case "hard", "advanced" -> 8;
                    case "expert" -> 10;
                    default -> 5;
                };
            }
        }

        // Infer from context
        int score = 5; // Default medium
        // Only the first matching tier applies: "simple but huge" scores 2.
        if (lower.contains("simple") || lower.contains("basic") || lower.contains("small")) score = 2;
        else if (lower.contains("complex") || lower.contains("massive") || lower.contains("huge")) score = 8;
        else if (lower.contains("giant") || lower.contains("mega") || lower.contains("epic")) score = 10;
        // Bonuses add to the tier and are capped at 10. "complex redstone" gives 8 + 2 = 10, and
        // "huge underwater" gives 9.
        if (lower.contains("redstone") || lower.contains("piston")) score = Math.min(10, score + 2);
        if (lower.contains("underground") || lower.contains("underwater")) score = Math.min(10, score + 1);
        return score;
    }

    /**
     * Determines the resource limit from keywords.
     *
     * @param text Input text.
     * @return Resource limit level.
     */
    public ResourceLimit guessResourceLimit(String text) {
        String lower = text.toLowerCase();
        // This check must come before the LIMITED one. "unlimited" contains "limited", so testing
        // LIMITED first would turn "unlimited" into LIMITED.
        if (lower.contains("unlimited") || lower.contains("creative") || lower.contains("abundant")) {
            return ResourceLimit.ABUNDANT;
        }
        // The first matching tier wins, so "survival hardcore" gives LIMITED, not MINIMAL.
        if (lower.contains("limited") || lower.contains("survival") || lower.contains("scarce")) {
            return ResourceLimit.LIMITED;
        }
        if (lower.contains("minimal") || lower.contains("hardcore") || lower.contains("bare")) {
            return ResourceLimit.MINIMAL;
        }
        return ResourceLimit.NORMAL;
    }

    /**
     * Extracts the target Minecraft version from the text.
     *
     * @param text Input text.
     * @return Target version, or empty if none found.
     */
    public Optional<String> extractVersion(String text) {
        Matcher vm = VERSION_PATTERN.matcher(text);
        if (vm.find()) {
            // The bare-number alternative accepts any digits.digits anywhere in the text, and
            // find() takes the leftmost match. "a 2.5 tall hut, version 1.19" therefore yields
            // "2.5". Group 1 is filled only when the match begins with "version".
            String version = vm.group(1) != null ? vm.group(1) : vm.group(2);
            return Optional.of(version);
        }
        return Optional.empty();
    }

    // ── Private helpers ──────────────────────────────────────────────────────

    private static int parseDim(String digits) {
        try {
            return Integer.parseInt(digits);
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    private List<String> extractFeatures(String text) {
        List<String> features = new ArrayList<>();
        String lower = text.toLowerCase();

        // Materials are added first and match as substrings, so "dark oak" also adds "oak".
        // MATERIAL_KEYWORDS comes from Set.of, so the order of materials in the list is
        // unspecified.
        for (String mat : MATERIAL_KEYWORDS) {
            if (lower.contains(mat)) features.add(mat);
        }

        // Detect architectural features
        String[][] featurePats = {
                {"tower", "tower"},
                {"bridge", "bridge"},
                {"moat", "moat"},
                {"garden", "garden"},
                {"farm", "farm"},
                {"library", "library"},
                {"throne room", "throne_room"},
                {"dungeon", "dungeon"},
                {"secret room", "secret_room"},
                {"hidden door", "hidden_door"},
                {"balcony", "balcony"},
                {"rooftop", "rooftop"},
                {"courtyard", "courtyard"},
                {"fountain", "fountain"},
                {"statue", "statue"},
                {"pool", "pool"},
                {"fireplace", "fireplace"},
                {"chimney", "chimney"},
                {"enchanting room", "enchanting_room"},
                {"brewing stand", "brewing_stand"},
                {"storage room", "storage_room"},
                {"armory", "armory"},
                {"portal room", "portal_room"},
                {"nether portal", "nether_portal"},
                {"redstone", "redstone"},
                {"piston door", "piston_door"},
                {"elevator", "elevator"},
                {"water elevator", "water_elevator"},
                {"mob farm", "mob_farm"},
                {"xp farm", "xp_farm"},
                {"village", "village"},
                {"wall", "wall"},
                {"gate", "gate"},
                {"drawbridge", "drawbridge"},
                {"portcullis", "portcullis"},
                {"spiral staircase", "spiral_staircase"},
                {"great hall", "great_hall"},
                {"kitchen", "kitchen"},
                {"bedroom", "bedroom"},
                {"bathroom", "bathroom"},
                {"balcony", "balcony"},
                {"terrace", "terrace"},
                {"patio", "patio"},
                {"greenhouse", "greenhouse"},
                {"aquarium", "aquarium"},
                {"mine entrance", "mine_entrance"},
                {"stable", "stable"},
                {"blacksmith", "blacksmith"},
                {"forge", "forge"},
                {"lookout", "lookout"},
                {"watchtower", "watchtower"},
                {"lighthouse", "lighthouse"},
                {"dock", "dock"},
                {"harbor", "harbor"}
        };

        for (String[] fp : featurePats) {
            // The contains() check keeps ids unique across the whole list, so "balcony", listed
            // twice above, is added only once. Overlapping phrases still add several ids: "mob
            // farm" adds both "farm" and "mob_farm", and "water elevator" adds "elevator" and
            // "water_elevator".
            if (lower.contains(fp[0]) && !features.contains(fp[1])) {
                features.add(fp[1]);
            }
        }

        return features;
    }

    private List<String> constraints(String text) {
        // Each constraint is added at most once, because every id has its own single if. The list
        // keeps the order of the checks.
        List<String> constraints = new ArrayList<>();
        String lower = text.toLowerCase();

        // Material and rule constraints
        if (lower.contains("no redstone") || lower.contains("without redstone")) constraints.add("no_redstone");
        if (lower.contains("no water") || lower.contains("no water source")) constraints.add("no_water");
        if (lower.contains("no lava") || lower.contains("without lava")) constraints.add("no_lava");
        if (lower.contains("only wood") || lower.contains("wood only")) constraints.add("wood_only");
        if (lower.contains("only stone") || lower.contains("stone only")) constraints.add("stone_only");
        // Any mention of "survival", not only "survival friendly", adds survival_friendly.
        if (lower.contains("survival friendly") || lower.contains("survival")) constraints.add("survival_friendly");
        if (lower.contains("no mods") || lower.contains("vanilla")) constraints.add("vanilla_only");
        if (lower.contains("low budget") || lower.contains("cheap")) constraints.add("low_budget");

        // Design constraints
        if (lower.contains("symmetrical") || lower.contains("symmetric")) constraints.add("symmetrical");
        // Text containing "asymmetrical" also contains "symmetrical", so both constraints end up
        // in the list.
        if (lower.contains("asymmetrical") || lower.contains("asymmetric")) constraints.add("asymmetrical");
        if (lower.contains("no floating") || lower.contains("no floating blocks")) constraints.add("no_floating");
        if (lower.contains("spawn proof") || lower.contains("mob proof")) constraints.add("spawn_proof");
        // "underground" adds hidden here, and in guessDifficulty it also adds 1 to the score.
        if (lower.contains("hidden") || lower.contains("underground")) constraints.add("hidden");
        if (lower.contains("entrance visible") || lower.contains("visible entrance")) constraints.add("visible_entrance");
        if (lower.contains("functional") || lower.contains("usable")) constraints.add("must_be_functional");
        if (lower.contains("decorative") || lower.contains("aesthetic")) constraints.add("decorative_only");

        return constraints;
    }

    /**
     * parse() reaches the constraint rules through this method, which returns the list from
     * constraints() unchanged.
     */
    private List<String> extractConstraints(String text) {
        return constraints(text);
    }
}
