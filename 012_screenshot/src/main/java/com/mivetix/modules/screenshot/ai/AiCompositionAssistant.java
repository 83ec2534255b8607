package com.mivetix.modules.screenshot.ai;

import com.mivetix.modules.screenshot.gallery.GalleryManager;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Assistant that analyzes screenshot metadata and provides composition advice,
 * auto-tagging, scene descriptions, duplicate detection, and camera angle recommendations.
 */
public class AiCompositionAssistant {

    private static final Logger LOG = Logger.getLogger(AiCompositionAssistant.class.getName());

    /** Predefined angle directions */
    private static final List<String> DIRECTIONS = List.of(
            "north", "north-east", "east", "south-east", "south", "south-west", "west", "north-west"
    );

    /** Predefined time-of-day names */
    private static final List<String> TIMES_OF_DAY = List.of("dawn", "morning", "noon", "afternoon", "sunset", "dusk", "night", "midnight");

    /** Biome keywords for tag detection */
    private static final List<String> BIOMES = List.of("plains", "forest", "desert", "mountains", "swamp",
            "taiga", "jungle", "savanna", "ocean", "beach", "river", "nether_wastes", "crimson_forest",
            "warped_forest", "soul_sand_valley", "basalt_deltas", "end_barrens", "end_midlands", "end_highlands");

    /** Structure keywords for tag detection */
    private static final List<String> STRUCTURES = List.of("village", "temple", "dungeon", "stronghold",
            "mineshaft", "fortress", "bastion", "end_city", "ocean_monument", "woodland_mansion",
            "pillager_outpost", "ruined_portal", "shipwreck", "buried_treasure", "desert_pyramid", "jungle_pyramid");

    /** Dimension keywords */
    private static final List<String> DIMENSIONS = List.of("overworld", "nether", "end");

    /** Entity keywords */
    private static final List<String> ENTITIES = List.of("creeper", "zombie", "skeleton", "enderman",
            "villager", "witch", "piglin", "ghast", "blaze", "wither_skeleton", "shulker",
            "endermite", "bee", "fox", "dolphin", "horse", "cat", "wolf", "axolotl", "goat");

    /**
     * Represents an angle suggestion with direction, FOV, time-of-day, reason, and score.
     */
    public record AngleSuggestion(
            String direction,
            int fov,
            String timeOfDay,
            String reason,
            double score
    ) {
        /** Convenience factory for fluent construction. */
        public static AngleSuggestion of(String direction, int fov, String timeOfDay, String reason, double score) {
            return new AngleSuggestion(direction, fov, timeOfDay, reason, score);
        }
    }

    /**
     * Composition advice with crop suggestions, rule-of-thirds analysis, and aesthetic scores.
     */
    public record CompositionAdvice(
            CropSuggestion crop,
            boolean useRuleOfThirds,
            String symmetry,
            String framing,
            String leadingLines,
            String levelRecommendation,
            double overallScore
    ) {
        public record CropSuggestion(int x, int y, int width, int height, String rationale) {
            @Override
            public String toString() {
                return "Crop[" + x + "," + y + " " + width + "x" + height + "] " + rationale;
            }
        }
    }

    /**
     * Group of duplicate or near-duplicate images with a similarity score.
     */
    public record DuplicateGroup(
            List<GalleryManager.ScreenshotEntry> images,
            float similarity
    ) {
        public DuplicateGroup {
            // List.copyOf gives an unmodifiable copy and rejects null elements, so a group's
            // images cannot change after construction.
            images = List.copyOf(images);
        }

        /** Returns the screenshot with the highest file size in the group. */
        public GalleryManager.ScreenshotEntry best() {
            // Picks the largest file. detectDuplicates builds groups of two or more images.
            return images.stream()
                    .max(Comparator.comparingLong(GalleryManager.ScreenshotEntry::fileSize))
                    .orElse(images.get(0));
        }

        /** True if this group represents exact duplicates (similarity of at least 0.99). */
        public boolean isExactDuplicate() {
            return similarity >= 0.99f;
        }

        /** True if this group represents near-duplicates. */
        public boolean isNearDuplicate() {
            return similarity >= 0.85f;
        }
    }

    // ═══════════════════════════════ FIELDS ══════════════════════════════

    private final GalleryManager galleryManager;
    private final Random random;

    // ═══════════════════════════ CONSTRUCTOR ═════════════════════════════

    public AiCompositionAssistant(GalleryManager galleryManager) {
        this.galleryManager = galleryManager;
        this.random = new Random();
    }

    // ═══════════════════════ ANGLE SUGGESTIONS ═══════════════════════════

    /**
     * Analyze the current world context (biome, water, elevation, structures, time of day) and suggest
     * the best camera angles for photogenic screenshots.
     *
     * @param worldContext current world state: keys like "biome", "time", "hasWater", "hasElevation", "hasStructure"
     * @return ordered list of AngleSuggestion sorted by score (higher = better)
     */
    public List<AngleSuggestion> suggestBestAngle(Map<String, Object> worldContext) {
        // Strategies 1, 5 and 6 always run, so the list holds between 3 and 6 suggestions.
        List<AngleSuggestion> suggestions = new ArrayList<>();

        String biome = worldContext.getOrDefault("biome", "plains").toString();
        String time = worldContext.getOrDefault("time", "noon").toString();
        // The value goes through toString, so a Boolean or a string such as "TRUE" both work.
        // Anything else, including a missing key, reads as false.
        boolean hasWater = Boolean.parseBoolean(worldContext.getOrDefault("hasWater", "false").toString());
        boolean hasElevation = Boolean.parseBoolean(worldContext.getOrDefault("hasElevation", "false").toString());
        boolean hasStructure = Boolean.parseBoolean(worldContext.getOrDefault("hasStructure", "false").toString());

        // Strategy 1: Backlight direction for the biome at the best alternative time
        suggestions.add(AngleSuggestion.of(
                evaluateBacklightDirection(biome), hasStructure ? 70 : 90, evaluateBestTime(time),
                "Backlight for dramatic silhouette effect", 0.85
        ));

        // Strategy 2: If water nearby, wide angle at sunset for reflections
        if (hasWater) {
            suggestions.add(AngleSuggestion.of(
                    "south", 110, "sunset",
                    "Captures water reflections with golden hour light", 0.92
            ));
        }

        // Strategy 3: Elevation advantage — look down at landscape
        if (hasElevation) {
            suggestions.add(AngleSuggestion.of(
                    evaluateElevationDirection(biome, hasStructure), 60, evaluateBestTime(time),
                    "High angle emphasizes terrain elevation", 0.78
            ));
        }

        // Strategy 4: Structure framing — frontal-top lighting
        if (hasStructure) {
            suggestions.add(AngleSuggestion.of(
                    "south-east", 75, "noon",
                    "Structures look best with frontal-top lighting", 0.9
            ));
        }

        // Strategy 5: Default standard view
        suggestions.add(AngleSuggestion.of(
                DIRECTIONS.get(Math.abs(biome.hashCode()) % DIRECTIONS.size()),
                85, "morning",
                "General composition with gentle morning light", 0.65
        ));

        // Strategy 6: North-facing view for sky colors
        suggestions.add(AngleSuggestion.of(
                "north", 100, "afternoon",
                "North-facing captures rich sky colors", 0.72
        ));

        // Sort by score (higher = best)
        suggestions.sort(Comparator.comparingDouble(AngleSuggestion::score).reversed());

        LOG.info("Generated " + suggestions.size() + " angle suggestions for biome " + biome);
        return suggestions;
    }

    // ═══════════════════════════ COMPOSITION ═════════════════════════════

    /**
     * Analyze a captured screenshot and provide composition advice based on
     * standard photographic principles (rule of thirds, symmetry, framing, leading lines).
     *
     * @param imageId the screenshot to analyze
     * @return CompositionAdvice with detailed suggestions
     */
    public CompositionAdvice suggestComposition(UUID imageId) {
        GalleryManager.ScreenshotEntry entry = galleryManager.getEntry(imageId)
                .orElseThrow(() -> new IllegalArgumentException("Screenshot not found: " + imageId));

        int w = entry.width();
        int h = entry.height();

        // Analyze composition
        CompositionAdvice.CropSuggestion crop = new CompositionAdvice.CropSuggestion(
                (int) (w * 0.05), (int) (h * 0.10),
                (int) (w * 0.90), (int) (h * 0.80),
                "Remove distracting edges and tighten composition"
        );

        // Both bounds are strict, so exactly 800x600 does not qualify.
        boolean ruleOfThirds = w > 800 && h > 600;
        String symmetry = w == h ? "Perfectly square - consider symmetrical composition"
                : (Math.abs((double) w / h - 16.0 / 9.0) < 0.05
                ? "16:9 widescreen - use panoramic framing"
                : "Standard aspect - follow rule of thirds");

        String framing = entry.tags().contains("landscape")
                ? "Natural frame using terrain features"
                : entry.tags().contains("build")
                ? "Use architectural elements as frame"
                : "Consider foreground elements for depth framing";

        // Only the exact value "nether" under the "dimension" key switches the advice, and it is
        // compared with case.
        String leadingLines = entry.metadata().getOrDefault("dimension", "overworld").equals("nether")
                ? "Use lava flows and fortress corridors as leading lines"
                : "Use water, paths, or terrain contours as leading lines";

        // 1080-pixel-tall captures pass, 720 does not.
        String levelRecommendation = h < 900
                ? "Consider higher resolution capture"
                : "Resolution is adequate for display";

        // Overall score combines all factors
        double score = 0.5
                + (ruleOfThirds ? 0.2 : 0.0)
                + (entry.tags().contains("landscape") ? 0.15 : 0.0)
                + (entry.rating() > 0 ? entry.rating() * 0.04 : 0.0);

        score = Math.min(score, 1.0);

        LOG.info("Composition analysis complete for image " + imageId + " score=" + String.format("%.2f", score));
        return new CompositionAdvice(crop, ruleOfThirds, symmetry, framing,
                leadingLines, levelRecommendation, score);
    }

    // ═══════════════════════ DUPLICATE DETECTION ═════════════════════════

    /**
     * Find groups of duplicate or near-duplicate screenshots in the gallery
     * by comparing dimensions, file sizes, tag overlap, and capture timestamps.
     *
     * @return list of DuplicateGroup with similarity scores
     */
    public List<DuplicateGroup> detectDuplicates() {
        List<GalleryManager.ScreenshotEntry> allEntries = galleryManager.search("");
        List<DuplicateGroup> groups = new ArrayList<>();

        // An empty gallery returns an empty, mutable list.
        if (allEntries.isEmpty()) return groups;

        // Group by identical dimensions first
        Map<String, List<GalleryManager.ScreenshotEntry>> clustered = allEntries.stream()
                .collect(Collectors.groupingBy(e -> e.width() + "x" + e.height()));

        for (List<GalleryManager.ScreenshotEntry> cluster : clustered.values()) {
            if (cluster.size() < 2) continue;

            // Compare each pair within the cluster
            for (int i = 0; i < cluster.size(); i++) {
                for (int j = i + 1; j < cluster.size(); j++) {
                    GalleryManager.ScreenshotEntry a = cluster.get(i);
                    GalleryManager.ScreenshotEntry b = cluster.get(j);

                    // Pairs scoring from 0.75 up are grouped, yet isNearDuplicate starts at 0.85,
                    // so a group scoring between the two counts as neither near nor exact.
                    // Example: same size and format, files of 2 MB and 2.5 MB, captured 5 s apart,
                    // 2 shared tags out of 2 and 3, both "Unsorted": 0.3 + 0.1 + 0.24 + 0.2 +
                    // 0.133 = 0.973, a near-duplicate but not exact.
                    float sim = computeSimilarity(a, b);
                    if (sim >= 0.75f) {
                        // Check if either image is already in a group
                        boolean found = false;
                        // When either image already belongs to a group, the other image is merged
                        // into that group unless it already sits in a group, so each image sits in
                        // at most one group and a third similar shot joins the existing group.
                        for (int k = 0; k < groups.size(); k++) {
                            DuplicateGroup g = groups.get(k);
                            if (g.images().contains(a) || g.images().contains(b)) {
                                found = true;
                                GalleryManager.ScreenshotEntry other = g.images().contains(a) ? b : a;
                                if (groups.stream().noneMatch(x -> x.images().contains(other))) {
                                    List<GalleryManager.ScreenshotEntry> merged = new ArrayList<>(g.images());
                                    merged.add(other);
                                    groups.set(k, new DuplicateGroup(merged, Math.min(g.similarity(), sim)));
                                }
                                break;
                            }
                        }
                        if (!found) {
                            groups.add(new DuplicateGroup(List.of(a, b), sim));
                        }
                    }
                }
            }
        }

        // Sort by similarity descending
        groups.sort(Comparator.comparingDouble(DuplicateGroup::similarity).reversed());

        LOG.info("Detected " + groups.size() + " duplicate groups");
        return groups;
    }

    // ═════════════════════════ THUMBNAILS ══════════════════════════════

    /**
     * Generate a 256-pixel thumbnail for an existing screenshot.
     *
     * @param imageId the screenshot to generate a thumbnail for
     * @return path to the generated thumbnail
     */
    public Path generateThumbnail(UUID imageId) {
        // The lookup rejects unknown IDs with IllegalArgumentException before any thumbnail work.
        // The two-argument overload below has no such check.
        GalleryManager.ScreenshotEntry entry = galleryManager.getEntry(imageId)
                .orElseThrow(() -> new IllegalArgumentException("Screenshot not found: " + imageId));

        return galleryManager.createThumbnail(imageId, 256);
    }

    // ═══════════════════════════ SCENE DESCRIPTION ═════════════════════

    /**
     * Auto-describe a screenshot based on its metadata: location coordinates,
     * biome, time of day, structures, and dimensions.
     *
     * @param imageId the screenshot to describe
     * @return human-readable scene description string
     */
    public String describeScene(UUID imageId) {
        GalleryManager.ScreenshotEntry entry = galleryManager.getEntry(imageId)
                .orElseThrow(() -> new IllegalArgumentException("Screenshot not found: " + imageId));

        Map<String, String> meta = entry.metadata();
        String dimension = meta.getOrDefault("dimension", "overworld");
        // getOrDefault evaluates its default argument first, so the tag scan in
        // detectBiomeFromTags runs even when "biome" is present in the metadata.
        String biome = meta.getOrDefault("biome", detectBiomeFromTags(entry));
        String time = meta.getOrDefault("time", detectTimeFromMetadata(entry));
        String structures = detectStructuresFromTags(entry);

        StringBuilder desc = new StringBuilder();
        desc.append("A ");

        // Size and format
        desc.append(entry.width()).append("x").append(entry.height());
        desc.append(" ").append(entry.format().toUpperCase());
        desc.append(" screenshot ");

        // Location
        if (!"Unsorted".equals(entry.album())) {
            desc.append("in the '").append(entry.album()).append("' collection ");
        }
        desc.append("captured in the ").append(biome).append(" biome ");
        desc.append("within the ").append(dimension).append(" dimension");

        // Coordinates if available
        if (meta.containsKey("x") || meta.containsKey("y") || meta.containsKey("z")) {
            // Once any one axis is present, missing axes print as 0, 64 and 0.
            desc.append(". Coordinates recorded at (")
                .append(meta.getOrDefault("x", "0")).append(", ")
                .append(meta.getOrDefault("y", "64")).append(", ")
                .append(meta.getOrDefault("z", "0")).append(").");
        }

        // Structures
        if (!structures.isEmpty()) {
            desc.append(" featuring ").append(structures).append(".");
        }

        // Time of day
        desc.append(" The scene was photographed during ").append(time).append(".");

        // Amount of detail
        desc.append(" Image dimensions are ").append(entry.width()).append("x").append(entry.height());
        desc.append(", file size is ").append(formatFileSize(entry.fileSize())).append(".");

        // Rating / quality
        if (entry.rating() > 0) {
            desc.append(" User rating: ").append(entry.rating()).append("/5.");
        }

        LOG.fine("Generated scene description for " + imageId);
        return desc.toString();
    }

    // ═══════════════════════════ AUTO-TAGGING ══════════════════════════

    /**
     * Automatically detect and apply tags to a screenshot based on metadata analysis.
     * Detects biomes, dimensions, structures, time of day, and entity presence.
     *
     * @param imageId the screenshot to auto-tag
     * @return list of tags applied to the screenshot
     */
    public List<String> autoTag(UUID imageId) {
        GalleryManager.ScreenshotEntry entry = galleryManager.getEntry(imageId)
                .orElseThrow(() -> new IllegalArgumentException("Screenshot not found: " + imageId));

        List<String> tags = new ArrayList<>();
        Map<String, String> meta = entry.metadata();
        String title = entry.title().toLowerCase();
        String biome = meta.getOrDefault("biome", "");
        String dimension = meta.getOrDefault("dimension", "overworld");

        // Detect biome tag
        String matchedBiome = null;
        for (String b : BIOMES) {
            if ((biome.toLowerCase().contains(b) || title.contains(b))
                    && (matchedBiome == null || b.length() > matchedBiome.length())) {
                matchedBiome = b;
            }
        }
        if (matchedBiome != null) {
            tags.add(matchedBiome);
            tags.add("biome");
        }
        if (!tags.stream().anyMatch(t -> BIOMES.contains(t)) && !biome.isEmpty()) {
            // With no keyword match, the metadata's own biome is the tag. With no biome there, no
            // biome tag is added.
            tags.add(biome.toLowerCase());
            tags.add("biome");
        }

        // Detect dimension
        tags.add(dimension.toLowerCase());
        tags.add("dimension");

        // Detect structures
        for (String s : STRUCTURES) {
            if (title.contains(s) || biome.toLowerCase().contains(s)) {
                tags.add(s);
                tags.add("structure");
                break;
            }
        }

        // Detect entities
        String matchedEntity = null;
        for (String e : ENTITIES) {
            if (title.contains(e) && (matchedEntity == null || e.length() > matchedEntity.length())) {
                matchedEntity = e;
            }
        }
        if (matchedEntity != null) {
            tags.add(matchedEntity);
            tags.add("entity");
        }

        // Detect time of day
        String time = meta.getOrDefault("time", "");
        if (!time.isEmpty()) {
            tags.add(time.toLowerCase());
            tags.add("time_of_day");
        }

        // Size category
        if (entry.fileSize() > 5_000_000L) {
            tags.add("high_resolution");
        }
        // This check is separate from the one above, so a file over 10,000,000 bytes gets both
        // "high_resolution" and "ultra_quality".
        if (entry.fileSize() > 10_000_000L) {
            tags.add("ultra_quality");
        }

        // Apply all tags to the entry
        for (String tag : tags) {
            galleryManager.addTag(imageId, tag);
        }

        LOG.info("Auto-tagged image " + imageId + " with " + tags.size() + " tags");
        return tags;
    }

    /**
     * Generate a thumbnail for a screenshot by ID with a specific max width.
     *
     * @param imageId the screenshot
     * @param width   max thumbnail width
     * @return path to the generated thumbnail
     */
    public Path generateThumbnail(UUID imageId, int width) {
        return galleryManager.createThumbnail(imageId, width);
    }

    // ════════════════════════════ HELPERS ══════════════════════════════

    /**
     * Compute similarity between two entries based on metadata comparison.
     */
    private float computeSimilarity(GalleryManager.ScreenshotEntry a, GalleryManager.ScreenshotEntry b) {
        // The weights add up to 1.2 (0.3 + 0.1 + 0.3 + 0.2 + 0.2 + 0.1), so the cap at the end is
        // reachable, and an exact duplicate at 0.99 or above needs nearly every factor to match.
        float score = 0.0f;

        // Dimension similarity
        if (a.width() == b.width() && a.height() == b.height()) score += 0.3f;

        // File format match
        if (a.format().equals(b.format())) score += 0.1f;

        // File size proximity (ratio of smaller to larger)
        if (a.fileSize() > 0 && b.fileSize() > 0) {
            // Ratio of smaller to larger, always in (0, 1]. Example: 2,000,000 and 2,500,000 bytes
            // give 0.8, which adds 0.24. A zero size on either side adds nothing.
            double ratio = (double) Math.min(a.fileSize(), b.fileSize()) / Math.max(a.fileSize(), b.fileSize());
            score += (float) ratio * 0.3f;
        }

        // Time capture proximity (within 10 seconds, or within a minute)
        long timeDiff = Math.abs(a.captured().toEpochMilli() - b.captured().toEpochMilli());
        if (timeDiff < 10_000) score += 0.2f;
        else if (timeDiff < 60_000) score += 0.1f;

        // Tag overlap
        int commonTags = 0;
        for (String tag : a.tags()) {
            if (b.tags().contains(tag)) commonTags++;
        }
        // Dividing by the larger tag count means an extra tag on one side lowers the score. If
        // only one entry has tags, the sum guard still passes, the max is non-zero and the term is
        // 0, so 0/0 can only come up when both lists are empty, and the guard skips that case.
        if (a.tags().size() + b.tags().size() > 0) {
            score += ((float) commonTags / Math.max(a.tags().size(), b.tags().size())) * 0.2f;
        }

        // Same album
        if (a.album().equals(b.album()) && !"Unsorted".equals(a.album())) {
            score += 0.1f;
        }

        return Math.min(score, 1.0f);
    }

    /**
     * Evaluate which direction puts the best backlight for the given biome.
     */
    private String evaluateBacklightDirection(String biome) {
        return switch (biome.toLowerCase()) {
            case "desert", "mountains" -> "east";
            case "forest", "jungle" -> "south";
            case "ocean", "beach" -> "west";
            default -> "south-east";
        };
    }

    private String evaluateElevationDirection(String biome, boolean hasStructure) {
        if (hasStructure) return "south";
        return switch (biome.toLowerCase()) {
            case "mountains" -> "north-west";
            case "jungle" -> "north";
            default -> "east";
        };
    }

    /**
     * Evaluate the best time of day for photography other than the current one.
     */
    private String evaluateBestTime(String currentTime) {
        Map<String, Double> timeMap = new HashMap<>();
        timeMap.put("dawn", 0.6);
        timeMap.put("morning", 0.8);
        timeMap.put("noon", 0.4);
        timeMap.put("afternoon", 0.7);
        timeMap.put("sunset", 1.0);
        timeMap.put("dusk", 0.5);
        timeMap.put("night", 0.3);
        timeMap.put("midnight", 0.2);

        // Suggest the best available time
        double currentScore = timeMap.getOrDefault(currentTime.toLowerCase(), 0.5);
        double bestScore = -1.0;
        String bestTime = "sunset";

        // Every score in the map is different, so HashMap iteration order cannot change the
        // result. The answer is "sunset", or "morning" when the current time is already sunset
        // (compared ignoring case).
        for (Map.Entry<String, Double> entry : timeMap.entrySet()) {
            if (entry.getValue() > bestScore && !entry.getKey().equalsIgnoreCase(currentTime)) {
                bestScore = entry.getValue();
                bestTime = entry.getKey();
            }
        }
        return bestTime;
    }

    private String detectBiomeFromTags(GalleryManager.ScreenshotEntry entry) {
        for (String t : entry.tags()) {
            if (BIOMES.contains(t)) return t;
        }
        return "unknown";
    }

    private String detectTimeFromMetadata(GalleryManager.ScreenshotEntry entry) {
        // Works from epoch seconds, so the hour is UTC and not the player's local time or the
        // in-game clock. Example: 1,000,000 s / 3600 = 277 h, and 277 % 24 = 13, so "afternoon".
        long hour = (entry.captured().getEpochSecond() / 3600) % 24;
        if (hour < 5) return "night";
        else if (hour < 7) return "dawn";
        else if (hour < 11) return "morning";
        else if (hour < 13) return "noon";
        else if (hour < 17) return "afternoon";
        else if (hour < 19) return "sunset";
        else if (hour < 21) return "dusk";
        else return "night";
    }

    private String detectStructuresFromTags(GalleryManager.ScreenshotEntry entry) {
        List<String> found = new ArrayList<>();
        for (String t : entry.tags()) {
            if (STRUCTURES.contains(t)) found.add(t);
        }
        if (found.isEmpty()) return "";
        if (found.size() == 1) return "a " + found.get(0);
        // One structure reads "a village". Several are joined as "village, temple and dungeon",
        // with no article.
        return String.join(", ", found.subList(0, found.size() - 1)) + " and " + found.get(found.size() - 1);
    }

    private String formatFileSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        // Example: 1536 bytes gives "1.5 KB". String.format uses the default locale, so the
        // decimal separator can differ.
        if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
        return String.format("%.1f MB", bytes / (1024.0 * 1024.0));
    }
}
