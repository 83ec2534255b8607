/*
 * Keeps a registry of block palettes keyed by id, seeded at construction with fifteen built-in
 * palettes, and answers color questions against it. Colors are packed ARGB ints. Each query
 * unpacks the red, green and blue bytes and compares them by hue (0–360 degrees), by HSV-style
 * saturation (0–1) or by truncated Rec. 601 luma (0–255). generate either copies a registered
 * palette's colors under a new random id, or picks a builder from keywords in the style text and
 * registers the result. suggestPalette ranks every registered palette against one color, while
 * getCompatibleBlocks and getContrastColor work inside a single palette. Every lookup and ranking
 * reads the one insertion-ordered map that generate, addCustomPalette and removeCustomPalette
 * change.
 */
package com.mivetix.modules.builder.palette;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Generates and manages color palettes made of Minecraft blocks.
 *
 * <p>Provides methods for generating palettes from base styles, suggesting palettes
 * for a dominant color, managing custom palettes, and finding compatible
 * Minecraft block types for a given palette.</p>
 */
public final class PaletteGenerator {

    // ── Built-in palette IDs ───────────────────────────────────────────────

    public static final String WARM_COLORS = "warm_colors";
    /**
     * Each of these constants is both the registry key and the name of a built-in palette.
     * isBuiltIn compares palette names against this same set, so renaming or adding one changes
     * what removeCustomPalette refuses to delete.
     */
    public static final String COOL_COLORS = "cool_colors";
    public static final String EARTH_TONES = "earth_tones";
    public static final String VIBRANT = "vibrant";
    public static final String PASTEL = "pastel";
    public static final String MONOCHROME = "monochrome";
    public static final String NETHER_THEMED = "nether_themed";
    public static final String END_THEMED = "end_themed";
    public static final String OCEAN_THEMED = "ocean_themed";
    public static final String FOREST_THEMED = "forest_themed";
    public static final String DESERT_THEMED = "desert_themed";
    public static final String MODERN_GRAY = "modern_gray";
    public static final String MEDIEVAL = "medieval";
    public static final String FANTASY = "fantasy";
    public static final String SCI_FI = "sci_fi";

    /**
     * Keys are palette ids, and insertion order sets the order of getAllPalettes() and the tie
     * order in suggestPalette(). The map is unsynchronized, so concurrent generate, add and remove
     * calls need outside locking.
     */
    private final Map<String, Palette> palettes = new LinkedHashMap<>();

    // ── Data records ───────────────────────────────────────────────────────

    /**
     * A single color entry in a palette.
     *
     * @param blockType   the Minecraft block id (e.g. "minecraft:red_concrete")
     * @param color       the primary color for this block (ARGB)
     * @param name        human-readable name
     * @param occurrences number of times this color occurs
     */
    public record PaletteColor(String blockType, int color, String name, int occurrences) {
        /**
         * Record components are final, so this returns a new record with only the count replaced.
         * The built-in builders set every count to 0, so a caller tallying usage must keep the
         * returned copy.
         */
        public PaletteColor withOccurrences(int n) {
            return new PaletteColor(blockType, color, name, n);
        }
    }

    /**
     * A color palette, containing an ordered list of palette colors.
     */
    public static final class Palette {
        /**
         * Identity of the palette: equals and hashCode use only this field, and the registry
         * stores each palette under this value as its key.
         */
        private final String id;
        /**
         * Display label that need not be unique. removeCustomPalette checks this field, not the
         * id, to decide whether a palette counts as built-in.
         */
        private final String name;
        /**
         * Order is kept from the source list. When a block type appears twice, this order decides
         * which entry getColorForBlock returns.
         */
        private final List<PaletteColor> colors;

        public Palette(String id, String name, List<PaletteColor> colors) {
            // List.copyOf yields an unmodifiable list, so colors() can be handed out without
            // callers altering the palette. It throws NullPointerException for a null list or a
            // null entry. id and name are not checked.
            this.id = id; this.name = name; this.colors = List.copyOf(colors);
        }

        public Palette(String name, List<PaletteColor> colors) {
            // Each call draws a fresh random UUID string, so two palettes built from identical
            // arguments are still unequal and end up as separate registry entries.
            this(UUID.randomUUID().toString(), name, colors);
        }

        public String id() { return id; }

        public String name() { return name; }

        public List<PaletteColor> colors() { return colors; }

        public int colorCount() { return colors.size(); }

        public PaletteColor getColorForBlock(String blockType) {
            // Linear scan that returns the first entry whose block type equals the argument, or
            // null when none does. A null argument finds nothing as long as the stored block types
            // are non-null, because equals(null) is false.
            return colors.stream()
                    .filter(c -> c.blockType().equals(blockType))
                    .findFirst().orElse(null);
        }

        public List<String> getAllBlockTypes() {
            // Keeps palette order and repeats, so a block listed twice appears twice. toList
            // returns an unmodifiable list.
            return colors.stream().map(PaletteColor::blockType).toList();
        }

        @Override public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Palette p)) return false;
            // Palettes with the same id are equal even when their names and colors differ. The
            // distinct() step in suggestPalette relies on this.
            return id.equals(p.id);
        }

        /**
         * Hashes the id alone to stay consistent with equals.
         */
        @Override public int hashCode() { return id.hashCode(); }
    }

    // ── Public API ────────────────────────────────────────────────────────

    public PaletteGenerator() {
        // Runs before any public method can be used, so the built-ins are inserted first and lead
        // the map's iteration order.
        initDefaultPalettes();
    }

    /**
     * Generates a palette from a style name.
     *
     * <p>If a registered palette ID matches the style exactly, a copy of its colors
     * is returned under the given name. Otherwise, a new palette is synthesized from
     * the style description and registered.</p>
     *
     * @param name  the name for the resulting palette
     * @param style the palette ID or a free-form style description
     * @return the generated palette
     */
    public Palette generate(String name, String style) {
        // Exact, case-sensitive key match: a built-in id such as "warm_colors", or the UUID of a
        // palette generated or added earlier. "Warm Colors" misses here and falls through to
        // keyword matching.
        Palette existing = palettes.get(style);
        if (existing != null) {
            // This branch registers nothing. The result has a fresh random id and the same color
            // entries, so getPalette cannot find it unless it is later passed to addCustomPalette.
            return new Palette(name, existing.colors());
        }

        // A null style gets here, because the map lookup above simply returns null for it, and
        // then fails with NullPointerException from toLowerCase inside synthesizePalette.
        List<PaletteColor> colors = synthesizePalette(style);
        Palette palette = new Palette(name, colors);
        // Every synthesized call adds one more entry, even for a style generated before, because
        // the key is a new UUID. Entries leave the map only through removeCustomPalette.
        palettes.put(palette.id(), palette);
        return palette;
    }

    /**
     * Suggests palettes for a given dominant color.
     *
     * <p>Returns up to 5 distinct palettes, ordered by their color distance from the dominant
     * color, closest first.</p>
     *
     * @param dominantColor the dominant color (ARGB)
     * @return up to 5 suggested palettes
     */
    public List<Palette> suggestPalette(int dominantColor) {
        // Only the low 24 bits are read, so the alpha byte never affects the score. Example:
        // 0xFFFF0000 gives r=255, g=0, b=0, hue 0 and saturation 1.
        int r = (dominantColor >> 16) & 0xFF;
        int g = (dominantColor >> 8) & 0xFF;
        int b = dominantColor & 0xFF;
        float hue = rgbToHue(r, g, b);
        float sat = rgbToSaturation(r, g, b);
        float bri = (Math.max(r, Math.max(g, b)) + Math.min(r, Math.min(g, b))) / 510.0f;

        // Pairs of (average distance, palette). A list is used rather than a sorted map because
        // different palettes can share the same score.
        List<Map.Entry<Double, Palette>> scored = new ArrayList<>();
        for (Map.Entry<String, Palette> entry : palettes.entrySet()) {
            Palette p = entry.getValue();
            // A palette with no colors is left out of the ranking entirely rather than given a
            // score.
            if (p == null || p.colors().isEmpty()) continue;

            double totalDiff = 0;
            int count = 0;
            for (PaletteColor pc : p.colors()) {
                // Same unpacking as for the dominant color: bits 16–23 are red, 8–15 green, 0–7
                // blue.
                int cr = (pc.color() >> 16) & 0xFF;
                int cg = (pc.color() >> 8) & 0xFF;
                int cb = pc.color() & 0xFF;
                // rgbToHue gives grays with equal channels a hue of 0. They therefore sit at the
                // red end of the hue circle, and only their saturation of 0 sets them apart from
                // red.
                float ch = rgbToHue(cr, cg, cb);

                float hueDiff = Math.abs(hue - ch);
                // Hue is circular, so the shorter way round is used: a dominant hue of 350 against
                // 10 gives 340, which folds to 20. The gap therefore stays within 0–180.
                if (hueDiff > 180) hueDiff = 360 - hueDiff;
                // Saturation gaps lie in 0–1. Multiplying by 100 below puts them on roughly the
                // same scale as hue degrees.
                float satDiff = Math.abs(sat - rgbToSaturation(cr, cg, cb));
                // Per-color cost is the hue gap plus the scaled saturation gap. For dominant
                // 0xFFFF0000 against red concrete (179,47,38): hue 3.8, saturation 0.788, so the
                // cost is 3.8 + 21.2 = 25.0.
                totalDiff += hueDiff + satDiff * 100;
                count++;
            }

            // The score is the mean over the palette's colors, so palettes of different sizes are
            // compared on the same scale. A lower score means closer.
            double avgDiff = count > 0 ? totalDiff / count : 1000;
            scored.add(Map.entry(avgDiff, p));
        }

        // Closest color distance first. List.sort is stable, so palettes at the same distance
        // keep the map's insertion order: built-ins first, then custom and generated palettes in
        // the order they were added.
        scored.sort(Map.Entry.comparingByKey());

        // distinct compares palettes by id and keeps the first, best-scored occurrence. limit caps
        // the result at five, or fewer when fewer palettes have colors. The returned list is
        // unmodifiable.
        return scored.stream()
                .map(Map.Entry::getValue)
                .distinct()
                .limit(5)
                .toList();
    }

    /**
     * Returns all registered palettes.
     *
     * @return list of palettes (never null)
     */
    public List<Palette> getAllPalettes() {
        // Snapshot: later generate, add or remove calls do not change a list already returned,
        // though its Palette objects are the registry's own instances.
        return List.copyOf(palettes.values());
    }

    /**
     * Returns a palette by its ID, or null if not found.
     *
     * @param id the palette ID
     * @return the palette, or null
     */
    public Palette getPalette(String id) { return palettes.get(id); }

    /**
     * Adds a custom palette to the generator.
     *
     * @param palette the palette to add
     */
    public void addCustomPalette(Palette palette) {
        // Stores the palette under its own id and replaces any entry with that id, built-ins
        // included. A replaced key keeps its old position in the LinkedHashMap, while a new key
        // goes to the end. A null palette throws NullPointerException at id().
        palettes.put(palette.id(), palette);
    }

    /**
     * Removes a custom (non-built-in) palette.
     *
     * @param id the palette to remove
     * @return true if removed, false if not found or its name is a built-in one
     */
    public boolean removeCustomPalette(String id) {
        // Null is rejected up front, so it never reaches the map.
        if (id == null) return false;
        Palette p = palettes.get(id);
        if (p == null) return false;
        // Protection goes by name. A palette whose name equals a built-in id is refused whatever
        // its id, while an entry stored under a built-in id with another name is removed.
        // isBuiltIn throws NullPointerException for a null name.
        if (isBuiltIn(p.name())) return false;
        palettes.remove(id);
        return true;
    }

    /**
     * Returns all block types in the palette compatible with the given block.
     *
     * <p>Compatibility is determined by hue and luminance proximity to the given block.
     * If the block is not in the palette, all palette blocks are returned.</p>
     *
     * @param blockType the source block type
     * @param palette   the palette to search within
     * @return list of compatible block types (may be empty)
     */
    public List<String> getCompatibleBlocks(String blockType, Palette palette) {
        // Both empty-palette guards return the unmodifiable List.of(), and so does the not-found
        // path below. The matching path returns a modifiable ArrayList.
        if (palette == null || palette.colors().isEmpty()) return List.of();

        // If the block type is listed more than once, the first entry sets the reference hue and
        // luma.
        PaletteColor sourceColor = palette.getColorForBlock(blockType);
        // The fallback list comes from getAllBlockTypes, so it keeps palette order and duplicates
        // and cannot be modified.
        if (sourceColor == null) {
            // If the source block is not in the palette, suggest all palette blocks
            return palette.getAllBlockTypes();
        }

        int sr = (sourceColor.color() >> 16) & 0xFF;
        int sg = (sourceColor.color() >> 8) & 0xFF;
        int sb = sourceColor.color() & 0xFF;
        // The source hue is computed once, outside the loop. Example: red concrete (179,47,38)
        // gives hue about 3.8 and luma 85.
        float sh = rgbToHue(sr, sg, sb);

        List<String> compatible = new ArrayList<>();
        for (PaletteColor pc : palette.colors()) {
            // Every entry with the source's block type is skipped, including a repeat of it.
            // Entries under another block type with an identical color still pass, with hue and
            // luma gaps of 0.
            if (pc.blockType().equals(blockType)) continue;

            int cr = (pc.color() >> 16) & 0xFF;
            int cg = (pc.color() >> 8) & 0xFF;
            int cb = pc.color() & 0xFF;
            float ch = rgbToHue(cr, cg, cb);

            float hueDiff = Math.abs(sh - ch);
            // Folds to the shorter arc, as suggestPalette does, keeping the gap within 0–180.
            if (hueDiff > 180) hueDiff = 360 - hueDiff;

            // Rec. 601 luma on each side, truncated to int before subtracting, so the gap is a
            // whole number in 0–255.
            int lumDiff = Math.abs(
                    (int) (0.299 * sr + 0.587 * sg + 0.114 * sb) -
                    (int) (0.299 * cr + 0.587 * cg + 0.114 * cb));

            // Both limits are strict. With red concrete from the warm built-in as source (hue 3.8,
            // luma 85), orange concrete (hue 25.7, luma 123) passes with gaps of 21.9 and 38.
            // Yellow concrete (hue 42.5, luma 177) fails on luma with a gap of 92, although its
            // hue gap of 38.7 is under 50.
            if (hueDiff < 50 && lumDiff < 80) {
                compatible.add(pc.blockType());
            }
        }

        // Follows palette order, and is empty when no other entry falls within both limits.
        return compatible;
    }

    /**
     * Returns the palette block with the strongest luminance contrast to the given block.
     *
     * @param blockType the source block type
     * @param palette   the palette to search within
     * @return the contrasting block type, or falls back to "minecraft:white_concrete"
     */
    public String getContrastColor(String blockType, Palette palette) {
        // A null or empty palette falls back to a fixed block id that need not belong to any
        // palette.
        if (palette == null || palette.colors().isEmpty()) {
            return "minecraft:white_concrete";
        }

        PaletteColor source = palette.getColorForBlock(blockType);
        // When the source is absent from the palette, the source plays no further part: the choice
        // depends only on the palette's brightest entry.
        if (source == null) {
            // Pick the lightest/darkest block in the palette
            PaletteColor highest = palette.colors().stream()
                    .max(Comparator.comparingInt(c -> {
                        // The same truncated Rec. 601 luma used elsewhere, here as the comparison
                        // key.
                        int rr = (c.color() >> 16) & 0xFF;
                        int gg = (c.color() >> 8) & 0xFF;
                        int bb = c.color() & 0xFF;
                        return (int) (0.299 * rr + 0.587 * gg + 0.114 * bb);
                    })).orElse(null);
            if (highest == null) return "minecraft:white_concrete";

            // Recomputes the brightest entry's luma, the same value the comparator used.
            int l = (int) (0.299 * ((highest.color() >> 16) & 0xFF)
                    + 0.587 * ((highest.color() >> 8) & 0xFF)
                    + 0.114 * (highest.color() & 0xFF));
            // If the brightest luma is above 128, the palette's darkest entry is returned.
            // Example: in the nether built-in, shroomlight (249,150,32) has luma 166, so obsidian,
            // the darkest entry at luma 13, is returned.
            if (l > 128) {
                return palette.colors().stream()
                        .min(Comparator.comparingInt(c -> {
                            int rr = (c.color() >> 16) & 0xFF;
                            int gg = (c.color() >> 8) & 0xFF;
                            int bb = c.color() & 0xFF;
                            return (int) (0.299 * rr + 0.587 * gg + 0.114 * bb);
                        }))
                        .map(PaletteColor::blockType)
                        .orElse("minecraft:black_concrete");
            }
            // Reached when every entry has luma 128 or less. The lightest entry is then the answer
            // for an all-dark palette.
            return highest.blockType();
        }

        int sr = (source.color() >> 16) & 0xFF;
        int sg = (source.color() >> 8) & 0xFF;
        int sb = source.color() & 0xFF;
        // Example: gray concrete (54,57,61) gives 16.1 + 33.5 + 7.0 = 56.6, truncated to 56.
        int srcLum = (int) (0.299 * sr + 0.587 * sg + 0.114 * sb);
        // A luma of exactly 128 counts as dark and aims at 255. Only 129 and above aim at 0.
        int targetLum = srcLum > 128 ? 0 : 255;

        PaletteColor best = null;
        // Starting at MAX_VALUE guarantees the first eligible entry becomes the best.
        int bestDist = Integer.MAX_VALUE;

        for (PaletteColor pc : palette.colors()) {
            // The source block type is excluded, so a palette holding only that block leaves best
            // null.
            if (pc.blockType().equals(blockType)) continue;

            int cr = (pc.color() >> 16) & 0xFF;
            int cg = (pc.color() >> 8) & 0xFF;
            int cb = pc.color() & 0xFF;
            int pcLum = (int) (0.299 * cr + 0.587 * cg + 0.114 * cb);

            int lumDist = Math.abs(pcLum - targetLum);
            // Strict less-than keeps the earliest entry among equal distances. Example: in the
            // monochrome built-in with gray concrete as source (luma 56), the target is 255. White
            // wool, with luma about 234, beats calcite at 222 and white concrete at 211.
            if (lumDist < bestDist) {
                bestDist = lumDist;
                best = pc;
            }
        }

        // best is null only when every entry shares the source's block type. The fixed white
        // concrete id is then returned.
        return best != null ? best.blockType() : "minecraft:white_concrete";
    }

    // ── Private helpers ────────────────────────────────────────────────────

    private boolean isBuiltIn(String name) {
        // Calls String.equals on the given name against all fifteen constants, so the name must be
        // non-null.
        return name.equals(WARM_COLORS) || name.equals(COOL_COLORS)
                || name.equals(EARTH_TONES) || name.equals(VIBRANT)
                || name.equals(PASTEL) || name.equals(MONOCHROME)
                || name.equals(NETHER_THEMED) || name.equals(END_THEMED)
                || name.equals(OCEAN_THEMED) || name.equals(FOREST_THEMED)
                || name.equals(DESERT_THEMED) || name.equals(MODERN_GRAY)
                || name.equals(MEDIEVAL) || name.equals(FANTASY)
                || name.equals(SCI_FI);
    }

    private static float rgbToHue(int r, int g, int b) {
        // Standard RGB-to-hue conversion on channels scaled to 0–1. The result is in degrees
        // within [0, 360).
        float rf = r / 255f, gf = g / 255f, bf = b / 255f;
        float max = Math.max(rf, Math.max(gf, bf));
        float min = Math.min(rf, Math.min(gf, bf));
        float delta = max - min;
        // Exact grays, with all channels equal, have no hue. They get 0, the same value as pure
        // red.
        if (delta == 0) return 0;
        float hue;
        // The red test runs first, so red decides the branch whenever it ties for the maximum.
        // Example: (125,125,115) gives (125−115)/10 = 1, which becomes 60 degrees. Java's % keeps
        // the sign of the dividend, so a negative result is corrected below.
        if (max == rf) hue = ((gf - bf) / delta) % 6;
        else if (max == gf) hue = (bf - rf) / delta + 2;
        else hue = (rf - gf) / delta + 4;
        // Example: blue concrete (44,47,143) takes the blue branch, (44−47)/99 + 4 ≈ 3.97, times
        // 60 ≈ 238 degrees.
        hue *= 60;
        // Only the red branch can go negative. Red nether bricks (68,16,28) give about −13.8,
        // which becomes 346.2.
        if (hue < 0) hue += 360;
        return hue;
    }

    private static float rgbToSaturation(int r, int g, int b) {
        // HSV saturation, (max − min) / max on the raw 0–255 channels, giving a value in 0–1.
        // Example: red concrete (179,47,38) gives 141/179 ≈ 0.788.
        int max = Math.max(r, Math.max(g, b));
        int min = Math.min(r, Math.min(g, b));
        // Black would divide by zero here, so it gets saturation 0 like any gray.
        if (max == 0) return 0;
        return (float) (max - min) / max;
    }

    private List<PaletteColor> synthesizePalette(String baseStyle) {
        // Keywords are tested as substrings in the order below, and the first hit wins. Parts of
        // words count: "legendary castle" contains "end" and gets the End builder before "castle"
        // is ever tested, and "cool desert" gets the cool builder.
        String lower = baseStyle.toLowerCase();

        if (lower.contains("warm")) return buildWarmPalette();
        if (lower.contains("cool")) return buildCoolPalette();
        if (lower.contains("earth")) return buildEarthPalette();
        if (lower.contains("vibrant")) return buildVibrantPalette();
        if (lower.contains("pastel")) return buildPastelPalette();
        // The gray keywords are tested ahead of the modern check, so "modern gray" gets the
        // monochrome builder, not the modern one.
        if (lower.contains("mono") || lower.contains("gray") || lower.contains("grey")) return buildMonochromePalette();

        // Theme-based
        if (lower.contains("nether")) return buildNetherPalette();
        // Also matches any word containing "end", such as "weekend" or "blender".
        if (lower.contains("end")) return buildEndPalette();
        // "sea" also matches words such as "season".
        if (lower.contains("ocean") || lower.contains("sea") || lower.contains("water")) return buildOceanPalette();
        if (lower.contains("forest") || lower.contains("wood") || lower.contains("tree")) return buildForestPalette();
        // "sand" also matches words such as "thousand".
        if (lower.contains("desert") || lower.contains("sand")) return buildDesertPalette();
        if (lower.contains("modern")) return buildModernGrayPalette();
        if (lower.contains("medieval") || lower.contains("castle")) return buildMedievalPalette();
        if (lower.contains("fantasy") || lower.contains("magic")) return buildFantasyPalette();
        // "sci" also matches words such as "science", and "tech" matches words such as
        // "technique".
        if (lower.contains("sci") || lower.contains("futur") || lower.contains("tech")) return buildSciFiPalette();

        // A style that matches no keyword gets the same list as the MODERN_GRAY built-in.
        return buildModernGrayPalette();
    }

    private void initDefaultPalettes() {
        // Each built-in uses its constant as key, id and name. That is how generate finds it by
        // style and how isBuiltIn protects it by name. The order of these puts fixes the order of
        // the first entries in the map.
        palettes.put(WARM_COLORS, new Palette(WARM_COLORS, WARM_COLORS, buildWarmPalette()));
        palettes.put(COOL_COLORS, new Palette(COOL_COLORS, COOL_COLORS, buildCoolPalette()));
        palettes.put(EARTH_TONES, new Palette(EARTH_TONES, EARTH_TONES, buildEarthPalette()));
        palettes.put(VIBRANT, new Palette(VIBRANT, VIBRANT, buildVibrantPalette()));
        palettes.put(PASTEL, new Palette(PASTEL, PASTEL, buildPastelPalette()));
        palettes.put(MONOCHROME, new Palette(MONOCHROME, MONOCHROME, buildMonochromePalette()));
        palettes.put(NETHER_THEMED, new Palette(NETHER_THEMED, NETHER_THEMED, buildNetherPalette()));
        palettes.put(END_THEMED, new Palette(END_THEMED, END_THEMED, buildEndPalette()));
        palettes.put(OCEAN_THEMED, new Palette(OCEAN_THEMED, OCEAN_THEMED, buildOceanPalette()));
        palettes.put(FOREST_THEMED, new Palette(FOREST_THEMED, FOREST_THEMED, buildForestPalette()));
        palettes.put(DESERT_THEMED, new Palette(DESERT_THEMED, DESERT_THEMED, buildDesertPalette()));
        palettes.put(MODERN_GRAY, new Palette(MODERN_GRAY, MODERN_GRAY, buildModernGrayPalette()));
        palettes.put(MEDIEVAL, new Palette(MEDIEVAL, MEDIEVAL, buildMedievalPalette()));
        palettes.put(FANTASY, new Palette(FANTASY, FANTASY, buildFantasyPalette()));
        palettes.put(SCI_FI, new Palette(SCI_FI, SCI_FI, buildSciFiPalette()));
    }

    // ── Predefined palette builders ────────────────────────────────────────

    private static int argb(int r, int g, int b) {
        // Alpha is forced to 0xFF and each channel is masked to 8 bits, so an out-of-range
        // argument wraps instead of spilling into another channel. Example: argb(0xB3,0x2F,0x26) =
        // 0xFFB32F26. The resulting int is negative, which the unpacking code handles because it
        // masks each byte with 0xFF after shifting.
        return 0xFF000000 | ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF);
    }

    private static List<PaletteColor> buildWarmPalette() {
        // Nearly every entry lies between red and yellow, from about 3 to 46 degrees of hue. Red
        // nether bricks, at about 346 degrees, are close to red through the circular fold. Each
        // concrete here has a stained glass entry with an identical color.
        return List.of(
                new PaletteColor("minecraft:red_concrete", argb(0xB3, 0x2F, 0x26), "Red Concrete", 0),
                new PaletteColor("minecraft:orange_concrete", argb(0xE0, 0x60, 0x00), "Orange Concrete", 0),
                new PaletteColor("minecraft:yellow_concrete", argb(0xF0, 0xB0, 0x15), "Yellow Concrete", 0),
                new PaletteColor("minecraft:red_terracotta", argb(0x8E, 0x3C, 0x2E), "Red Terracotta", 0),
                new PaletteColor("minecraft:orange_terracotta", argb(0xA0, 0x53, 0x25), "Orange Terracotta", 0),
                new PaletteColor("minecraft:yellow_terracotta", argb(0xB9, 0x85, 0x25), "Yellow Terracotta", 0),
                new PaletteColor("minecraft:red_wool", argb(0xA1, 0x25, 0x1F), "Red Wool", 0),
                new PaletteColor("minecraft:orange_wool", argb(0xF0, 0x76, 0x13), "Orange Wool", 0),
                new PaletteColor("minecraft:yellow_wool", argb(0xF8, 0xC6, 0x26), "Yellow Wool", 0),
                new PaletteColor("minecraft:bricks", argb(0x8E, 0x3C, 0x2E), "Bricks", 0),
                new PaletteColor("minecraft:magma_block", argb(0x88, 0x3E, 0x00), "Magma Block", 0),
                new PaletteColor("minecraft:red_nether_bricks", argb(0x44, 0x10, 0x1C), "Red Nether Bricks", 0),
                new PaletteColor("minecraft:shroomlight", argb(0xF9, 0x96, 0x20), "Shroomlight", 0),
                new PaletteColor("minecraft:glowstone", argb(0x9B, 0x73, 0x3F), "Glowstone", 0),
                new PaletteColor("minecraft:acacia_planks", argb(0xA7, 0x5D, 0x37), "Acacia Planks", 0),
                new PaletteColor("minecraft:acacia_log", argb(0x68, 0x60, 0x56), "Acacia Log", 0),
                new PaletteColor("minecraft:jungle_planks", argb(0x9D, 0x70, 0x5A), "Jungle Planks", 0),
                new PaletteColor("minecraft:stripped_jungle_log", argb(0xAA, 0x7D, 0x5A), "Stripped Jungle Log", 0),
                new PaletteColor("minecraft:granite", argb(0x97, 0x6D, 0x58), "Granite", 0),
                new PaletteColor("minecraft:polished_granite", argb(0x9C, 0x6D, 0x56), "Polished Granite", 0),
                new PaletteColor("minecraft:mangrove_planks", argb(0x77, 0x34, 0x2B), "Mangrove Planks", 0),
                new PaletteColor("minecraft:red_stained_glass", argb(0xB3, 0x2F, 0x26), "Red Stained Glass", 0),
                new PaletteColor("minecraft:orange_stained_glass", argb(0xE0, 0x60, 0x00), "Orange Stained Glass", 0),
                new PaletteColor("minecraft:yellow_stained_glass", argb(0xF0, 0xB0, 0x15), "Yellow Stained Glass", 0)
        );
    }

    private static List<PaletteColor> buildCoolPalette() {
        // Hues run from about 152 degrees (dark prismarine) to about 306 (magenta concrete). Cyan
        // terracotta (87,91,91) looks nearly gray but still gets hue 180, because green and blue
        // tie for the maximum.
        return List.of(
                new PaletteColor("minecraft:light_blue_concrete", argb(0x22, 0xAC, 0xDE), "Light Blue Concrete", 0),
                new PaletteColor("minecraft:cyan_concrete", argb(0x15, 0x77, 0x88), "Cyan Concrete", 0),
                new PaletteColor("minecraft:blue_concrete", argb(0x2C, 0x2F, 0x8F), "Blue Concrete", 0),
                new PaletteColor("minecraft:purple_concrete", argb(0x64, 0x1E, 0x9C), "Purple Concrete", 0),
                new PaletteColor("minecraft:magenta_concrete", argb(0xA9, 0x30, 0x9E), "Magenta Concrete", 0),
                new PaletteColor("minecraft:light_blue_terracotta", argb(0x70, 0x6C, 0x89), "Light Blue Terracotta", 0),
                new PaletteColor("minecraft:cyan_terracotta", argb(0x57, 0x5B, 0x5B), "Cyan Terracotta", 0),
                new PaletteColor("minecraft:light_blue_wool", argb(0x3A, 0xAF, 0xD9), "Light Blue Wool", 0),
                new PaletteColor("minecraft:cyan_wool", argb(0x15, 0x89, 0x91), "Cyan Wool", 0),
                new PaletteColor("minecraft:blue_wool", argb(0x35, 0x39, 0x9D), "Blue Wool", 0),
                new PaletteColor("minecraft:purple_wool", argb(0x79, 0x2B, 0xAD), "Purple Wool", 0),
                new PaletteColor("minecraft:prismarine", argb(0x5F, 0x9D, 0x85), "Prismarine", 0),
                new PaletteColor("minecraft:dark_prismarine", argb(0x34, 0x5D, 0x4A), "Dark Prismarine", 0),
                new PaletteColor("minecraft:prismarine_bricks", argb(0x5B, 0x91, 0x8A), "Prismarine Bricks", 0),
                new PaletteColor("minecraft:warped_planks", argb(0x26, 0x73, 0x7F), "Warped Planks", 0),
                new PaletteColor("minecraft:warped_stem", argb(0x3A, 0x86, 0x80), "Warped Stem", 0),
                new PaletteColor("minecraft:stripped_warped_stem", argb(0x3F, 0x93, 0x89), "Stripped Warped Stem", 0),
                new PaletteColor("minecraft:sea_lantern", argb(0xA3, 0xD2, 0xCF), "Sea Lantern", 0),
                new PaletteColor("minecraft:soul_lantern", argb(0x48, 0xB7, 0xB7), "Soul Lantern", 0),
                new PaletteColor("minecraft:blue_stained_glass", argb(0x2C, 0x2F, 0x8F), "Blue Stained Glass", 0),
                new PaletteColor("minecraft:light_blue_stained_glass", argb(0x22, 0xAC, 0xDE), "Light Blue Stained Glass", 0),
                new PaletteColor("minecraft:cyan_stained_glass", argb(0x15, 0x77, 0x88), "Cyan Stained Glass", 0),
                new PaletteColor("minecraft:purple_stained_glass", argb(0x64, 0x1E, 0x9C), "Purple Stained Glass", 0)
        );
    }

    private static List<PaletteColor> buildEarthPalette() {
        // Mostly low-luma browns. Stone (125,125,125) and cobblestone (121,119,119) both get hue
        // 0, so hue comparisons treat them as red, while grass block (115,117,56) lands near 62
        // degrees.
        return List.of(
                new PaletteColor("minecraft:dirt", argb(0x86, 0x60, 0x43), "Dirt", 0),
                new PaletteColor("minecraft:coarse_dirt", argb(0x75, 0x54, 0x3B), "Coarse Dirt", 0),
                new PaletteColor("minecraft:grass_block", argb(0x73, 0x75, 0x38), "Grass Block", 0),
                new PaletteColor("minecraft:podzol", argb(0x69, 0x43, 0x23), "Podzol", 0),
                new PaletteColor("minecraft:mud", argb(0x38, 0x34, 0x34), "Mud", 0),
                new PaletteColor("minecraft:mud_bricks", argb(0x8D, 0x74, 0x55), "Mud Bricks", 0),
                new PaletteColor("minecraft:packed_mud", argb(0x94, 0x79, 0x59), "Packed Mud", 0),
                new PaletteColor("minecraft:brown_concrete", argb(0x60, 0x3B, 0x1F), "Brown Concrete", 0),
                new PaletteColor("minecraft:brown_terracotta", argb(0x4C, 0x32, 0x22), "Brown Terracotta", 0),
                new PaletteColor("minecraft:dark_oak_planks", argb(0x43, 0x2B, 0x14), "Dark Oak Planks", 0),
                new PaletteColor("minecraft:dark_oak_log", argb(0x36, 0x26, 0x11), "Dark Oak Log", 0),
                new PaletteColor("minecraft:spruce_planks", argb(0x6F, 0x56, 0x34), "Spruce Planks", 0),
                new PaletteColor("minecraft:spruce_log", argb(0x3A, 0x2B, 0x17), "Spruce Log", 0),
                new PaletteColor("minecraft:stripped_spruce_log", argb(0x72, 0x56, 0x32), "Stripped Spruce Log", 0),
                new PaletteColor("minecraft:oak_planks", argb(0xA2, 0x83, 0x4E), "Oak Planks", 0),
                new PaletteColor("minecraft:oak_log", argb(0x6D, 0x56, 0x3C), "Oak Log", 0),
                new PaletteColor("minecraft:terracotta", argb(0x99, 0x5D, 0x43), "Terracotta", 0),
                new PaletteColor("minecraft:stone", argb(0x7D, 0x7D, 0x7D), "Stone", 0),
                new PaletteColor("minecraft:cobblestone", argb(0x79, 0x77, 0x77), "Cobblestone", 0),
                new PaletteColor("minecraft:mossy_cobblestone", argb(0x64, 0x76, 0x54), "Mossy Cobblestone", 0),
                new PaletteColor("minecraft:moss_block", argb(0x57, 0x6F, 0x2B), "Moss Block", 0),
                new PaletteColor("minecraft:brown_wool", argb(0x71, 0x45, 0x23), "Brown Wool", 0),
                new PaletteColor("minecraft:brown_stained_glass", argb(0x60, 0x3B, 0x1F), "Brown Stained Glass", 0),
                new PaletteColor("minecraft:green_wool", argb(0x53, 0x6E, 0x1C), "Green Wool", 0)
        );
    }

    private static List<PaletteColor> buildVibrantPalette() {
        // Covers the whole hue circle plus neutrals. Near-neutrals still get a hue, because
        // rgbToHue special-cases only exact grays: white concrete (207,213,214) takes the blue
        // branch, (207−213)/7 + 4 ≈ 3.14, or about 189 degrees, with saturation about 0.033.
        return List.of(
                new PaletteColor("minecraft:red_concrete", argb(0xB3, 0x2F, 0x26), "Red", 0),
                new PaletteColor("minecraft:orange_concrete", argb(0xE0, 0x60, 0x00), "Orange", 0),
                new PaletteColor("minecraft:yellow_concrete", argb(0xF0, 0xB0, 0x15), "Yellow", 0),
                new PaletteColor("minecraft:lime_concrete", argb(0x5D, 0xA9, 0x18), "Lime", 0),
                new PaletteColor("minecraft:green_concrete", argb(0x49, 0x5B, 0x24), "Green", 0),
                new PaletteColor("minecraft:cyan_concrete", argb(0x15, 0x77, 0x88), "Cyan", 0),
                new PaletteColor("minecraft:light_blue_concrete", argb(0x22, 0xAC, 0xDE), "Light Blue", 0),
                new PaletteColor("minecraft:blue_concrete", argb(0x2C, 0x2F, 0x8F), "Blue", 0),
                new PaletteColor("minecraft:purple_concrete", argb(0x64, 0x1E, 0x9C), "Purple", 0),
                new PaletteColor("minecraft:magenta_concrete", argb(0xA9, 0x30, 0x9E), "Magenta", 0),
                new PaletteColor("minecraft:pink_concrete", argb(0xD6, 0x64, 0x8F), "Pink", 0),
                new PaletteColor("minecraft:white_concrete", argb(0xCF, 0xD5, 0xD6), "White", 0),
                new PaletteColor("minecraft:light_gray_concrete", argb(0x7D, 0x7D, 0x73), "Light Gray", 0),
                new PaletteColor("minecraft:gray_concrete", argb(0x36, 0x39, 0x3D), "Gray", 0),
                new PaletteColor("minecraft:black_concrete", argb(0x08, 0x0A, 0x0F), "Black", 0),
                new PaletteColor("minecraft:red_wool", argb(0xA1, 0x25, 0x1F), "Red Wool", 0),
                new PaletteColor("minecraft:lime_wool", argb(0x65, 0xAF, 0x1A), "Lime Wool", 0),
                new PaletteColor("minecraft:yellow_wool", argb(0xF8, 0xC6, 0x26), "Yellow Wool", 0),
                new PaletteColor("minecraft:blue_wool", argb(0x35, 0x39, 0x9D), "Blue Wool", 0),
                new PaletteColor("minecraft:purple_wool", argb(0x79, 0x2B, 0xAD), "Purple Wool", 0)
        );
    }

    private static List<PaletteColor> buildPastelPalette() {
        // Six concrete entries (pink, magenta, light blue, lime, white and light gray) have the
        // same block ids and colors as entries in the vibrant builder, though with different
        // display names.
        return List.of(
                new PaletteColor("minecraft:pink_concrete", argb(0xD6, 0x64, 0x8F), "Pink", 0),
                new PaletteColor("minecraft:magenta_concrete", argb(0xA9, 0x30, 0x9E), "Magenta", 0),
                new PaletteColor("minecraft:light_blue_concrete", argb(0x22, 0xAC, 0xDE), "Light Blue", 0),
                new PaletteColor("minecraft:lime_concrete", argb(0x5D, 0xA9, 0x18), "Lime", 0),
                new PaletteColor("minecraft:white_concrete", argb(0xCF, 0xD5, 0xD6), "White", 0),
                new PaletteColor("minecraft:light_gray_concrete", argb(0x7D, 0x7D, 0x73), "Light Gray", 0),
                new PaletteColor("minecraft:pink_terracotta", argb(0xA0, 0x4B, 0x4E), "Pink Terracotta", 0),
                new PaletteColor("minecraft:light_blue_terracotta", argb(0x70, 0x6C, 0x89), "Light Blue Terracotta", 0),
                new PaletteColor("minecraft:white_terracotta", argb(0xCC, 0xB2, 0xA1), "White Terracotta", 0),
                new PaletteColor("minecraft:light_gray_terracotta", argb(0x86, 0x69, 0x60), "Light Gray Terracotta", 0),
                new PaletteColor("minecraft:pink_wool", argb(0xEE, 0x8D, 0xAB), "Pink Wool", 0),
                new PaletteColor("minecraft:magenta_wool", argb(0xBE, 0x44, 0xB3), "Magenta Wool", 0),
                new PaletteColor("minecraft:light_blue_wool", argb(0x3A, 0xAF, 0xD9), "Light Blue Wool", 0),
                new PaletteColor("minecraft:lime_wool", argb(0x65, 0xAF, 0x1A), "Lime Wool", 0),
                new PaletteColor("minecraft:white_wool", argb(0xEA, 0xEA, 0xEA), "White Wool", 0),
                new PaletteColor("minecraft:cherry_planks", argb(0xDB, 0xAA, 0xAA), "Cherry Planks", 0),
                new PaletteColor("minecraft:birch_planks", argb(0xDD, 0xCC, 0x86), "Birch Planks", 0),
                new PaletteColor("minecraft:stripped_birch_log", argb(0xD7, 0xC5, 0x86), "Stripped Birch Log", 0),
                new PaletteColor("minecraft:pink_stained_glass", argb(0xD6, 0x64, 0x8F), "Pink Stained Glass", 0),
                new PaletteColor("minecraft:sea_lantern", argb(0xA3, 0xD2, 0xCF), "Sea Lantern", 0)
        );
    }

    private static List<PaletteColor> buildMonochromePalette() {
        // Exact grays such as stone, andesite, diorite and white wool get hue 0 and saturation 0.
        // Near-grays such as light gray concrete (125,125,115) get hue 60, so hue gaps between
        // entries that look alike can be large. Luma runs from about 9 for black concrete to about
        // 234 for white wool.
        return List.of(
                new PaletteColor("minecraft:black_concrete", argb(0x08, 0x0A, 0x0F), "Black", 0),
                new PaletteColor("minecraft:gray_concrete", argb(0x36, 0x39, 0x3D), "Gray", 0),
                new PaletteColor("minecraft:light_gray_concrete", argb(0x7D, 0x7D, 0x73), "Light Gray", 0),
                new PaletteColor("minecraft:white_concrete", argb(0xCF, 0xD5, 0xD6), "White", 0),
                new PaletteColor("minecraft:black_terracotta", argb(0x25, 0x16, 0x10), "Black Terracotta", 0),
                new PaletteColor("minecraft:gray_terracotta", argb(0x39, 0x2A, 0x23), "Gray Terracotta", 0),
                new PaletteColor("minecraft:light_gray_terracotta", argb(0x86, 0x69, 0x60), "Light Gray Terracotta", 0),
                new PaletteColor("minecraft:white_terracotta", argb(0xCC, 0xB2, 0xA1), "White Terracotta", 0),
                new PaletteColor("minecraft:black_wool", argb(0x14, 0x13, 0x1E), "Black Wool", 0),
                new PaletteColor("minecraft:gray_wool", argb(0x3E, 0x43, 0x46), "Gray Wool", 0),
                new PaletteColor("minecraft:light_gray_wool", argb(0x8E, 0x8E, 0x84), "Light Gray Wool", 0),
                new PaletteColor("minecraft:white_wool", argb(0xEA, 0xEA, 0xEA), "White Wool", 0),
                new PaletteColor("minecraft:polished_andesite", argb(0x7F, 0x7F, 0x7F), "Polished Andesite", 0),
                new PaletteColor("minecraft:stone", argb(0x7D, 0x7D, 0x7D), "Stone", 0),
                new PaletteColor("minecraft:andesite", argb(0x7F, 0x7F, 0x7F), "Andesite", 0),
                new PaletteColor("minecraft:polished_diorite", argb(0xC5, 0xC4, 0xC2), "Polished Diorite", 0),
                new PaletteColor("minecraft:diorite", argb(0xBE, 0xBE, 0xBE), "Diorite", 0),
                new PaletteColor("minecraft:calcite", argb(0xDF, 0xDF, 0xDC), "Calcite", 0),
                new PaletteColor("minecraft:smooth_stone", argb(0xA3, 0xA3, 0xA3), "Smooth Stone", 0),
                new PaletteColor("minecraft:black_stained_glass", argb(0x08, 0x0A, 0x0F), "Black Stained Glass", 0),
                new PaletteColor("minecraft:gray_stained_glass", argb(0x36, 0x39, 0x3D), "Gray Stained Glass", 0),
                new PaletteColor("minecraft:light_gray_stained_glass", argb(0x7D, 0x7D, 0x73), "Light Gray Stained Glass", 0)
        );
    }

    private static List<PaletteColor> buildNetherPalette() {
        // getCompatibleBlocks with warped planks (hue about 188, luma 93) as source returns only
        // warped stem (hue about 175, luma 110). Basalt, at hue 240, misses by a 52-degree gap,
        // and the red and purple entries are farther still.
        return List.of(
                new PaletteColor("minecraft:netherrack", argb(0x7C, 0x38, 0x38), "Netherrack", 0),
                new PaletteColor("minecraft:nether_bricks", argb(0x2C, 0x15, 0x1A), "Nether Bricks", 0),
                new PaletteColor("minecraft:red_nether_bricks", argb(0x44, 0x10, 0x1C), "Red Nether Bricks", 0),
                new PaletteColor("minecraft:blackstone", argb(0x29, 0x22, 0x29), "Blackstone", 0),
                new PaletteColor("minecraft:polished_blackstone", argb(0x2D, 0x26, 0x2C), "Polished Blackstone", 0),
                new PaletteColor("minecraft:polished_blackstone_bricks", argb(0x30, 0x28, 0x2E), "Blackstone Bricks", 0),
                new PaletteColor("minecraft:gilded_blackstone", argb(0x36, 0x28, 0x2C), "Gilded Blackstone", 0),
                new PaletteColor("minecraft:basalt", argb(0x4F, 0x4F, 0x52), "Basalt", 0),
                new PaletteColor("minecraft:polished_basalt", argb(0x4F, 0x4E, 0x51), "Polished Basalt", 0),
                new PaletteColor("minecraft:crimson_planks", argb(0x68, 0x2F, 0x47), "Crimson Planks", 0),
                new PaletteColor("minecraft:crimson_stem", argb(0x44, 0x30, 0x4D), "Crimson Stem", 0),
                new PaletteColor("minecraft:warped_planks", argb(0x26, 0x73, 0x7F), "Warped Planks", 0),
                new PaletteColor("minecraft:warped_stem", argb(0x3A, 0x86, 0x80), "Warped Stem", 0),
                new PaletteColor("minecraft:magma_block", argb(0x88, 0x3E, 0x00), "Magma Block", 0),
                new PaletteColor("minecraft:shroomlight", argb(0xF9, 0x96, 0x20), "Shroomlight", 0),
                new PaletteColor("minecraft:glowstone", argb(0x9B, 0x73, 0x3F), "Glowstone", 0),
                new PaletteColor("minecraft:soul_sand", argb(0x4A, 0x39, 0x30), "Soul Sand", 0),
                new PaletteColor("minecraft:soul_soil", argb(0x4B, 0x39, 0x2E), "Soul Soil", 0),
                new PaletteColor("minecraft:obsidian", argb(0x0F, 0x0A, 0x18), "Obsidian", 0),
                new PaletteColor("minecraft:crying_obsidian", argb(0x15, 0x0C, 0x37), "Crying Obsidian", 0)
        );
    }

    private static List<PaletteColor> buildEndPalette() {
        // End stone and end stone bricks share one color, so getCompatibleBlocks lists each of
        // them for the other with gaps of 0.
        return List.of(
                new PaletteColor("minecraft:end_stone", argb(0xDD, 0xDF, 0xA5), "End Stone", 0),
                new PaletteColor("minecraft:end_stone_bricks", argb(0xDD, 0xDF, 0xA5), "End Stone Bricks", 0),
                new PaletteColor("minecraft:purpur_block", argb(0xAB, 0x7F, 0xAA), "Purpur Block", 0),
                new PaletteColor("minecraft:purpur_pillar", argb(0xAC, 0x81, 0xAA), "Purpur Pillar", 0),
                new PaletteColor("minecraft:obsidian", argb(0x0F, 0x0A, 0x18), "Obsidian", 0),
                new PaletteColor("minecraft:crying_obsidian", argb(0x15, 0x0C, 0x37), "Crying Obsidian", 0),
                new PaletteColor("minecraft:purple_concrete", argb(0x64, 0x1E, 0x9C), "Purple Concrete", 0),
                new PaletteColor("minecraft:magenta_concrete", argb(0xA9, 0x30, 0x9E), "Magenta Concrete", 0),
                new PaletteColor("minecraft:light_gray_concrete", argb(0x7D, 0x7D, 0x73), "Light Gray Concrete", 0),
                new PaletteColor("minecraft:black_concrete", argb(0x08, 0x0A, 0x0F), "Black Concrete", 0),
                new PaletteColor("minecraft:yellow_concrete", argb(0xF0, 0xB0, 0x15), "Yellow Concrete", 0),
                new PaletteColor("minecraft:purple_terracotta", argb(0x76, 0x46, 0x56), "Purple Terracotta", 0),
                new PaletteColor("minecraft:magenta_terracotta", argb(0x95, 0x58, 0x6C), "Magenta Terracotta", 0),
                new PaletteColor("minecraft:purple_wool", argb(0x79, 0x2B, 0xAD), "Purple Wool", 0),
                new PaletteColor("minecraft:magenta_wool", argb(0xBE, 0x44, 0xB3), "Magenta Wool", 0),
                new PaletteColor("minecraft:end_rod", argb(0xDE, 0xEA, 0xDC), "End Rod", 0),
                new PaletteColor("minecraft:amethyst_block", argb(0x88, 0x6B, 0xC7), "Amethyst Block", 0),
                new PaletteColor("minecraft:shroomlight", argb(0xF9, 0x96, 0x20), "Shroomlight", 0),
                new PaletteColor("minecraft:purple_stained_glass", argb(0x64, 0x1E, 0x9C), "Purple Stained Glass", 0),
                new PaletteColor("minecraft:magenta_stained_glass", argb(0xA9, 0x30, 0x9E), "Magenta Stained Glass", 0)
        );
    }

    private static List<PaletteColor> buildOceanPalette() {
        // Quartz block (234,228,218) and smooth quartz are warm whites with hue about 37 degrees.
        // That puts them more than 100 degrees from the cyan and blue entries, so they never pass
        // the 50-degree hue limit against those.
        return List.of(
                new PaletteColor("minecraft:prismarine", argb(0x5F, 0x9D, 0x85), "Prismarine", 0),
                new PaletteColor("minecraft:prismarine_bricks", argb(0x5B, 0x91, 0x8A), "Prismarine Bricks", 0),
                new PaletteColor("minecraft:dark_prismarine", argb(0x34, 0x5D, 0x4A), "Dark Prismarine", 0),
                new PaletteColor("minecraft:sea_lantern", argb(0xA3, 0xD2, 0xCF), "Sea Lantern", 0),
                new PaletteColor("minecraft:warped_planks", argb(0x26, 0x73, 0x7F), "Warped Planks", 0),
                new PaletteColor("minecraft:warped_stem", argb(0x3A, 0x86, 0x80), "Warped Stem", 0),
                new PaletteColor("minecraft:cyan_concrete", argb(0x15, 0x77, 0x88), "Cyan Concrete", 0),
                new PaletteColor("minecraft:light_blue_concrete", argb(0x22, 0xAC, 0xDE), "Light Blue Concrete", 0),
                new PaletteColor("minecraft:blue_concrete", argb(0x2C, 0x2F, 0x8F), "Blue Concrete", 0),
                new PaletteColor("minecraft:lime_concrete", argb(0x5D, 0xA9, 0x18), "Lime Concrete", 0),
                new PaletteColor("minecraft:cyan_terracotta", argb(0x57, 0x5B, 0x5B), "Cyan Terracotta", 0),
                new PaletteColor("minecraft:light_blue_wool", argb(0x3A, 0xAF, 0xD9), "Light Blue Wool", 0),
                new PaletteColor("minecraft:cyan_wool", argb(0x15, 0x89, 0x91), "Cyan Wool", 0),
                new PaletteColor("minecraft:blue_wool", argb(0x35, 0x39, 0x9D), "Blue Wool", 0),
                new PaletteColor("minecraft:soul_lantern", argb(0x48, 0xB7, 0xB7), "Soul Lantern", 0),
                new PaletteColor("minecraft:blue_stained_glass", argb(0x2C, 0x2F, 0x8F), "Blue Stained Glass", 0),
                new PaletteColor("minecraft:cyan_stained_glass", argb(0x15, 0x77, 0x88), "Cyan Stained Glass", 0),
                new PaletteColor("minecraft:light_blue_stained_glass", argb(0x22, 0xAC, 0xDE), "Light Blue Stained Glass", 0),
                new PaletteColor("minecraft:green_stained_glass", argb(0x49, 0x5B, 0x24), "Green Stained Glass", 0),
                new PaletteColor("minecraft:lime_stained_glass", argb(0x5D, 0xA9, 0x18), "Lime Stained Glass", 0),
                new PaletteColor("minecraft:quartz_block", argb(0xEA, 0xE4, 0xDA), "Quartz Block", 0),
                new PaletteColor("minecraft:smooth_quartz", argb(0xE8, 0xE2, 0xD8), "Smooth Quartz", 0)
        );
    }

    private static List<PaletteColor> buildForestPalette() {
        // Wood entries fall between about 20 and 48 degrees of hue and green entries between about
        // 70 and 92, so some pairs cross. Oak planks (hue 37.9, luma 134) and mossy stone bricks
        // (hue 83.4, luma 119) pass both getCompatibleBlocks limits.
        return List.of(
                new PaletteColor("minecraft:oak_planks", argb(0xA2, 0x83, 0x4E), "Oak Planks", 0),
                new PaletteColor("minecraft:oak_log", argb(0x6D, 0x56, 0x3C), "Oak Log", 0),
                new PaletteColor("minecraft:stripped_oak_log", argb(0xB1, 0x90, 0x57), "Stripped Oak Log", 0),
                new PaletteColor("minecraft:spruce_planks", argb(0x6F, 0x56, 0x34), "Spruce Planks", 0),
                new PaletteColor("minecraft:spruce_log", argb(0x3A, 0x2B, 0x17), "Spruce Log", 0),
                new PaletteColor("minecraft:birch_planks", argb(0xDD, 0xCC, 0x86), "Birch Planks", 0),
                new PaletteColor("minecraft:birch_log", argb(0xDB, 0xCF, 0xA2), "Birch Log", 0),
                new PaletteColor("minecraft:dark_oak_planks", argb(0x43, 0x2B, 0x14), "Dark Oak Planks", 0),
                new PaletteColor("minecraft:dark_oak_log", argb(0x36, 0x26, 0x11), "Dark Oak Log", 0),
                new PaletteColor("minecraft:jungle_planks", argb(0x9D, 0x70, 0x5A), "Jungle Planks", 0),
                new PaletteColor("minecraft:acacia_planks", argb(0xA7, 0x5D, 0x37), "Acacia Planks", 0),
                new PaletteColor("minecraft:green_concrete", argb(0x49, 0x5B, 0x24), "Green Concrete", 0),
                new PaletteColor("minecraft:lime_concrete", argb(0x5D, 0xA9, 0x18), "Lime Concrete", 0),
                new PaletteColor("minecraft:green_terracotta", argb(0x4B, 0x52, 0x2B), "Green Terracotta", 0),
                new PaletteColor("minecraft:lime_terracotta", argb(0x67, 0x75, 0x35), "Lime Terracotta", 0),
                new PaletteColor("minecraft:mossy_cobblestone", argb(0x64, 0x76, 0x54), "Mossy Cobblestone", 0),
                new PaletteColor("minecraft:moss_block", argb(0x57, 0x6F, 0x2B), "Moss Block", 0),
                new PaletteColor("minecraft:mossy_stone_bricks", argb(0x71, 0x81, 0x58), "Mossy Stone Bricks", 0),
                new PaletteColor("minecraft:green_wool", argb(0x53, 0x6E, 0x1C), "Green Wool", 0),
                new PaletteColor("minecraft:lime_wool", argb(0x65, 0xAF, 0x1A), "Lime Wool", 0),
                new PaletteColor("minecraft:green_stained_glass", argb(0x49, 0x5B, 0x24), "Green Stained Glass", 0),
                new PaletteColor("minecraft:lime_stained_glass", argb(0x5D, 0xA9, 0x18), "Lime Stained Glass", 0)
        );
    }

    private static List<PaletteColor> buildDesertPalette() {
        // Sand (218,210,159) has hue about 52 and luma about 206. Red sand (191,103,33) has hue
        // about 27, and cactus (89,106,37) has hue about 75, so the desert blocks split into
        // yellow, orange and green hue groups.
        return List.of(
                new PaletteColor("minecraft:sand", argb(0xDA, 0xD2, 0x9F), "Sand", 0),
                new PaletteColor("minecraft:sandstone", argb(0xD8, 0xCB, 0x9B), "Sandstone", 0),
                new PaletteColor("minecraft:cut_sandstone", argb(0xD7, 0xCA, 0x9B), "Cut Sandstone", 0),
                new PaletteColor("minecraft:smooth_sandstone", argb(0xDE, 0xD2, 0x9F), "Smooth Sandstone", 0),
                new PaletteColor("minecraft:chiseled_sandstone", argb(0xD4, 0xC7, 0x98), "Chiseled Sandstone", 0),
                new PaletteColor("minecraft:red_sand", argb(0xBF, 0x67, 0x21), "Red Sand", 0),
                new PaletteColor("minecraft:red_sandstone", argb(0xB6, 0x65, 0x20), "Red Sandstone", 0),
                new PaletteColor("minecraft:cut_red_sandstone", argb(0xB5, 0x64, 0x1F), "Cut Red Sandstone", 0),
                new PaletteColor("minecraft:orange_concrete", argb(0xE0, 0x60, 0x00), "Orange Concrete", 0),
                new PaletteColor("minecraft:yellow_concrete", argb(0xF0, 0xB0, 0x15), "Yellow Concrete", 0),
                new PaletteColor("minecraft:brown_concrete", argb(0x60, 0x3B, 0x1F), "Brown Concrete", 0),
                new PaletteColor("minecraft:orange_terracotta", argb(0xA0, 0x53, 0x25), "Orange Terracotta", 0),
                new PaletteColor("minecraft:yellow_terracotta", argb(0xB9, 0x85, 0x25), "Yellow Terracotta", 0),
                new PaletteColor("minecraft:terracotta", argb(0x99, 0x5D, 0x43), "Terracotta", 0),
                new PaletteColor("minecraft:acacia_planks", argb(0xA7, 0x5D, 0x37), "Acacia Planks", 0),
                new PaletteColor("minecraft:acacia_log", argb(0x68, 0x60, 0x56), "Acacia Log", 0),
                new PaletteColor("minecraft:stripped_acacia_log", argb(0xB5, 0x65, 0x36), "Stripped Acacia Log", 0),
                new PaletteColor("minecraft:birch_planks", argb(0xDD, 0xCC, 0x86), "Birch Planks", 0),
                new PaletteColor("minecraft:cactus", argb(0x59, 0x6A, 0x25), "Cactus", 0),
                new PaletteColor("minecraft:dead_bush", argb(0x85, 0x60, 0x42), "Dead Bush", 0),
                new PaletteColor("minecraft:orange_stained_glass", argb(0xE0, 0x60, 0x00), "Orange Stained Glass", 0),
                new PaletteColor("minecraft:yellow_stained_glass", argb(0xF0, 0xB0, 0x15), "Yellow Stained Glass", 0)
        );
    }

    private static List<PaletteColor> buildModernGrayPalette() {
        // Glass (208,234,251) reads as light blue to rgbToHue, at about 204 degrees, while smooth
        // stone, stone bricks and polished andesite are exact grays with hue 0. This list also
        // serves as synthesizePalette's fallback.
        return List.of(
                new PaletteColor("minecraft:white_concrete", argb(0xCF, 0xD5, 0xD6), "White Concrete", 0),
                new PaletteColor("minecraft:light_gray_concrete", argb(0x7D, 0x7D, 0x73), "Light Gray Concrete", 0),
                new PaletteColor("minecraft:gray_concrete", argb(0x36, 0x39, 0x3D), "Gray Concrete", 0),
                new PaletteColor("minecraft:black_concrete", argb(0x08, 0x0A, 0x0F), "Black Concrete", 0),
                new PaletteColor("minecraft:smooth_stone", argb(0xA3, 0xA3, 0xA3), "Smooth Stone", 0),
                new PaletteColor("minecraft:stone_bricks", argb(0x79, 0x79, 0x79), "Stone Bricks", 0),
                new PaletteColor("minecraft:polished_andesite", argb(0x7F, 0x7F, 0x7F), "Polished Andesite", 0),
                new PaletteColor("minecraft:polished_diorite", argb(0xC5, 0xC4, 0xC2), "Polished Diorite", 0),
                new PaletteColor("minecraft:quartz_block", argb(0xEA, 0xE4, 0xDA), "Quartz Block", 0),
                new PaletteColor("minecraft:smooth_quartz", argb(0xE8, 0xE2, 0xD8), "Smooth Quartz", 0),
                new PaletteColor("minecraft:deepslate_tiles", argb(0x48, 0x48, 0x4C), "Deepslate Tiles", 0),
                new PaletteColor("minecraft:polished_deepslate", argb(0x48, 0x48, 0x4D), "Polished Deepslate", 0),
                new PaletteColor("minecraft:tuff", argb(0x6A, 0x63, 0x5E), "Tuff", 0),
                new PaletteColor("minecraft:glass", argb(0xD0, 0xEA, 0xFB), "Glass", 0),
                new PaletteColor("minecraft:black_stained_glass", argb(0x08, 0x0A, 0x0F), "Black Stained Glass", 0),
                new PaletteColor("minecraft:gray_stained_glass", argb(0x36, 0x39, 0x3D), "Gray Stained Glass", 0),
                new PaletteColor("minecraft:light_gray_stained_glass", argb(0x7D, 0x7D, 0x73), "Light Gray Stained Glass", 0),
                new PaletteColor("minecraft:birch_planks", argb(0xDD, 0xCC, 0x86), "Birch Planks", 0),
                new PaletteColor("minecraft:spruce_planks", argb(0x6F, 0x56, 0x34), "Spruce Planks", 0),
                new PaletteColor("minecraft:sea_lantern", argb(0xA3, 0xD2, 0xCF), "Sea Lantern", 0)
        );
    }

    private static List<PaletteColor> buildMedievalPalette() {
        // Several entries share one color. Spruce planks, fence and stairs all use (111,86,52),
        // and stone bricks and stone stairs both use (121,121,121), so getCompatibleBlocks on one
        // of them lists the others with zero gaps.
        return List.of(
                new PaletteColor("minecraft:stone_bricks", argb(0x79, 0x79, 0x79), "Stone Bricks", 0),
                new PaletteColor("minecraft:mossy_stone_bricks", argb(0x71, 0x81, 0x58), "Mossy Stone Bricks", 0),
                new PaletteColor("minecraft:cracked_stone_bricks", argb(0x74, 0x74, 0x74), "Cracked Stone Bricks", 0),
                new PaletteColor("minecraft:cobblestone", argb(0x79, 0x77, 0x77), "Cobblestone", 0),
                new PaletteColor("minecraft:mossy_cobblestone", argb(0x64, 0x76, 0x54), "Mossy Cobblestone", 0),
                new PaletteColor("minecraft:dark_oak_planks", argb(0x43, 0x2B, 0x14), "Dark Oak Planks", 0),
                new PaletteColor("minecraft:dark_oak_log", argb(0x36, 0x26, 0x11), "Dark Oak Log", 0),
                new PaletteColor("minecraft:spruce_planks", argb(0x6F, 0x56, 0x34), "Spruce Planks", 0),
                new PaletteColor("minecraft:spruce_log", argb(0x3A, 0x2B, 0x17), "Spruce Log", 0),
                new PaletteColor("minecraft:stripped_dark_oak_log", argb(0x48, 0x33, 0x18), "Stripped Dark Oak Log", 0),
                new PaletteColor("minecraft:oak_log", argb(0x6D, 0x56, 0x3C), "Oak Log", 0),
                new PaletteColor("minecraft:oak_planks", argb(0xA2, 0x83, 0x4E), "Oak Planks", 0),
                new PaletteColor("minecraft:bricks", argb(0x8E, 0x3C, 0x2E), "Bricks", 0),
                new PaletteColor("minecraft:terracotta", argb(0x99, 0x5D, 0x43), "Terracotta", 0),
                new PaletteColor("minecraft:granite", argb(0x97, 0x6D, 0x58), "Granite", 0),
                new PaletteColor("minecraft:polished_granite", argb(0x9C, 0x6D, 0x56), "Polished Granite", 0),
                new PaletteColor("minecraft:andesite", argb(0x7F, 0x7F, 0x7F), "Andesite", 0),
                new PaletteColor("minecraft:polished_andesite", argb(0x7F, 0x7F, 0x7F), "Polished Andesite", 0),
                new PaletteColor("minecraft:iron_bars", argb(0xB5, 0xB4, 0xB3), "Iron Bars", 0),
                new PaletteColor("minecraft:lantern", argb(0xDD, 0xB6, 0x80), "Lantern", 0),
                new PaletteColor("minecraft:torch", argb(0xEA, 0xD4, 0x88), "Torch", 0),
                new PaletteColor("minecraft:spruce_fence", argb(0x6F, 0x56, 0x34), "Spruce Fence", 0),
                new PaletteColor("minecraft:spruce_stairs", argb(0x6F, 0x56, 0x34), "Spruce Stairs", 0),
                new PaletteColor("minecraft:stone_stairs", argb(0x79, 0x79, 0x79), "Stone Stairs", 0)
        );
    }

    private static List<PaletteColor> buildFantasyPalette() {
        // Obsidian (15,10,24) has the lowest luma here at about 13, followed by crying obsidian at
        // about 19. getContrastColor with a source of luma above 128 therefore returns obsidian.
        return List.of(
                new PaletteColor("minecraft:purple_concrete", argb(0x64, 0x1E, 0x9C), "Purple Concrete", 0),
                new PaletteColor("minecraft:magenta_concrete", argb(0xA9, 0x30, 0x9E), "Magenta Concrete", 0),
                new PaletteColor("minecraft:pink_concrete", argb(0xD6, 0x64, 0x8F), "Pink Concrete", 0),
                new PaletteColor("minecraft:cyan_concrete", argb(0x15, 0x77, 0x88), "Cyan Concrete", 0),
                new PaletteColor("minecraft:light_blue_concrete", argb(0x22, 0xAC, 0xDE), "Light Blue Concrete", 0),
                new PaletteColor("minecraft:white_concrete", argb(0xCF, 0xD5, 0xD6), "White Concrete", 0),
                new PaletteColor("minecraft:purpur_block", argb(0xAB, 0x7F, 0xAA), "Purpur Block", 0),
                new PaletteColor("minecraft:purpur_pillar", argb(0xAC, 0x81, 0xAA), "Purpur Pillar", 0),
                new PaletteColor("minecraft:amethyst_block", argb(0x88, 0x6B, 0xC7), "Amethyst Block", 0),
                new PaletteColor("minecraft:glowstone", argb(0x9B, 0x73, 0x3F), "Glowstone", 0),
                new PaletteColor("minecraft:shroomlight", argb(0xF9, 0x96, 0x20), "Shroomlight", 0),
                new PaletteColor("minecraft:sea_lantern", argb(0xA3, 0xD2, 0xCF), "Sea Lantern", 0),
                new PaletteColor("minecraft:quartz_block", argb(0xEA, 0xE4, 0xDA), "Quartz Block", 0),
                new PaletteColor("minecraft:end_stone_bricks", argb(0xDD, 0xDF, 0xA5), "End Stone Bricks", 0),
                new PaletteColor("minecraft:warped_planks", argb(0x26, 0x73, 0x7F), "Warped Planks", 0),
                new PaletteColor("minecraft:crimson_planks", argb(0x68, 0x2F, 0x47), "Crimson Planks", 0),
                new PaletteColor("minecraft:birch_planks", argb(0xDD, 0xCC, 0x86), "Birch Planks", 0),
                new PaletteColor("minecraft:dark_prismarine", argb(0x34, 0x5D, 0x4A), "Dark Prismarine", 0),
                new PaletteColor("minecraft:obsidian", argb(0x0F, 0x0A, 0x18), "Obsidian", 0),
                new PaletteColor("minecraft:crying_obsidian", argb(0x15, 0x0C, 0x37), "Crying Obsidian", 0),
                new PaletteColor("minecraft:purple_stained_glass", argb(0x64, 0x1E, 0x9C), "Purple Stained Glass", 0),
                new PaletteColor("minecraft:magenta_stained_glass", argb(0xA9, 0x30, 0x9E), "Magenta Stained Glass", 0)
        );
    }

    private static List<PaletteColor> buildSciFiPalette() {
        // Redstone block (175,25,26) has green just below blue, so rgbToHue gives about −0.4,
        // stored as 359.6. The circular fold in the comparisons still places it right next to pure
        // red. Copper block sits at about 21 degrees.
        return List.of(
                new PaletteColor("minecraft:white_concrete", argb(0xCF, 0xD5, 0xD6), "White Concrete", 0),
                new PaletteColor("minecraft:light_gray_concrete", argb(0x7D, 0x7D, 0x73), "Light Gray Concrete", 0),
                new PaletteColor("minecraft:gray_concrete", argb(0x36, 0x39, 0x3D), "Gray Concrete", 0),
                new PaletteColor("minecraft:black_concrete", argb(0x08, 0x0A, 0x0F), "Black Concrete", 0),
                new PaletteColor("minecraft:cyan_concrete", argb(0x15, 0x77, 0x88), "Cyan Concrete", 0),
                new PaletteColor("minecraft:light_blue_concrete", argb(0x22, 0xAC, 0xDE), "Light Blue Concrete", 0),
                new PaletteColor("minecraft:blue_concrete", argb(0x2C, 0x2F, 0x8F), "Blue Concrete", 0),
                new PaletteColor("minecraft:iron_block", argb(0xD8, 0xD8, 0xD8), "Iron Block", 0),
                new PaletteColor("minecraft:quartz_block", argb(0xEA, 0xE4, 0xDA), "Quartz Block", 0),
                new PaletteColor("minecraft:smooth_quartz", argb(0xE8, 0xE2, 0xD8), "Smooth Quartz", 0),
                new PaletteColor("minecraft:polished_diorite", argb(0xC5, 0xC4, 0xC2), "Polished Diorite", 0),
                new PaletteColor("minecraft:polished_andesite", argb(0x7F, 0x7F, 0x7F), "Polished Andesite", 0),
                new PaletteColor("minecraft:polished_deepslate", argb(0x48, 0x48, 0x4D), "Polished Deepslate", 0),
                new PaletteColor("minecraft:sea_lantern", argb(0xA3, 0xD2, 0xCF), "Sea Lantern", 0),
                new PaletteColor("minecraft:glowstone", argb(0x9B, 0x73, 0x3F), "Glowstone", 0),
                new PaletteColor("minecraft:redstone_block", argb(0xAF, 0x19, 0x1A), "Redstone Block", 0),
                new PaletteColor("minecraft:copper_block", argb(0xC4, 0x6F, 0x41), "Copper Block", 0),
                new PaletteColor("minecraft:glass", argb(0xD0, 0xEA, 0xFB), "Glass", 0),
                new PaletteColor("minecraft:light_blue_stained_glass", argb(0x22, 0xAC, 0xDE), "Light Blue Stained Glass", 0),
                new PaletteColor("minecraft:cyan_stained_glass", argb(0x15, 0x77, 0x88), "Cyan Stained Glass", 0),
                new PaletteColor("minecraft:black_stained_glass", argb(0x08, 0x0A, 0x0F), "Black Stained Glass", 0),
                new PaletteColor("minecraft:gray_stained_glass", argb(0x36, 0x39, 0x3D), "Gray Stained Glass", 0)
        );
    }
}
