package com.mivetix.modules.screenshot.edit;

import com.mivetix.modules.screenshot.gallery.GalleryManager;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * Metadata-based image editing system for the screenshot manager.
 * All edit operations modify metadata and maintain full undo/redo support.
 *
 * Entries point to file paths, so edits record the operation parameters
 * in metadata instead of changing the image file.
 *
 * Edit operations:
 * - Crop: Store crop rectangle {@code (x, y, width, height)} in metadata
 * - Resize: Store target dimensions
 * - Rotate: Store normalized rotation angle
 * - Brightness/contrast/saturation: Store adjustment deltas
 * - Watermark: Store watermark text and position overlay metadata
 * - Blur region: Store rectangle + blur radius in metadata
 *
 * Features:
 * - Non-destructive editing: operations are additive to entry metadata
 * - Full undo/redo stack for each entry
 * - Filter presets: Vintage, B&W, Sepia, Vibrant, Cool, Warm, NightVision, Dreamy, HighContrast, Sharpen
 */
public class ImageEditor {

    private static final Logger LOG = Logger.getLogger(ImageEditor.class.getName());

    private final GalleryManager galleryManager;
    private final EditHistory editHistory;
    /**
     * The edited state each undone operation replaced, which redo puts back. An operation itself
     * holds only the state from before it.
     */
    private final Map<EditOperation, GalleryManager.ScreenshotEntry> undoneStates = new IdentityHashMap<>();

    public ImageEditor(GalleryManager galleryManager) {
        this.galleryManager = galleryManager;
        // History lives only in this editor instance; each ImageEditor starts with empty stacks.
        this.editHistory = new EditHistory();
    }

    /**
     * Crop the image to the specified region.
     * Stores crop rectangle in entry metadata instead of modifying the file.
     *
     * @param id     Screenshot ID
     * @param x      Crop region X offset
     * @param y      Crop region Y offset
     * @param width  Crop region width
     * @param height Crop region height
     * @return Updated entry with crop metadata
     */
    public GalleryManager.ScreenshotEntry crop(UUID id, int x, int y, int width, int height) {
        GalleryManager.ScreenshotEntry entry = getOrThrow(id);
        if (x < 0 || y < 0 || width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid crop dimensions: " + x + "," + y + " " + width + "x" + height);
        }
        // Bounds come from the current entry, which already reflects earlier crops, resizes and
        // rotations. A region that ends exactly on the edge is accepted. For example, on 800x600,
        // x=200 with width=600 passes, while width=601 throws.
        if (x + width > entry.width() || y + height > entry.height()) {
            throw new IllegalArgumentException("Crop region exceeds image bounds");
        }

        // The metadata map is copied so that the put below changes only the new entry. The
        // unchanged entry is kept as the undo snapshot, and its map must not pick up the crop key.
        // The stored size is half the old size whatever the region, and the title gains another
        // "_cropped" each time.
        GalleryManager.ScreenshotEntry modified = new GalleryManager.ScreenshotEntry(
                entry.id(), entry.filePath(), entry.title() + "_cropped",
                width, height, entry.format(),
                entry.fileSize() / 2, entry.captured(), // Estimated size reduction
                entry.album(), entry.tags(), entry.favorite(),
                entry.rating(), entry.viewCount(), new HashMap<>(entry.metadata()));

        // Record crop parameters in metadata
        modified.metadata().put("crop", x + "," + y + ":" + width + "x" + height);

        // Push to undo stack
        Map<String, Object> params = Map.of("x", x, "y", y, "w", width, "h", height);
        // The history entry holds the entry as it was before this crop; undo restores exactly that
        // object.
        editHistory.push(id, EditOperation.create(id, OperationType.CROP, params, entry));

        galleryManager.updateEntry(id, modified);
        LOG.info("Cropped image " + id + ": " + x + "," + y + " " + width + "x" + height);
        return modified;
    }

    /**
     * Resize the image to the specified dimensions.
     * Stores target size in metadata.
     *
     * @param id     Screenshot ID
     * @param width  Target width
     * @param height Target height
     * @return Updated entry with resize metadata
     */
    public GalleryManager.ScreenshotEntry resize(UUID id, int width, int height) {
        GalleryManager.ScreenshotEntry entry = getOrThrow(id);
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid resize dimensions: " + width + "x" + height);
        }

        // The file size is scaled by the ratio of pixel areas. For example, 1920x1080 at 2,000,000
        // bytes resized to 960x540 gives a quarter of the area, so 500,000 bytes.
        GalleryManager.ScreenshotEntry modified = new GalleryManager.ScreenshotEntry(
                entry.id(), entry.filePath(), entry.title() + "_resized",
                width, height, entry.format(),
                (long) (entry.fileSize() * ((double) (width * height) / (entry.width() * entry.height()))),
                entry.captured(), entry.album(), entry.tags(), entry.favorite(),
                entry.rating(), entry.viewCount(), new HashMap<>(entry.metadata()));

        // This overwrites any earlier resize key. The crop key from a previous crop stays in the
        // copied map.
        modified.metadata().put("resize", width + "x" + height);

        Map<String, Object> params = Map.of("w", width, "h", height);
        editHistory.push(id, EditOperation.create(id, OperationType.RESIZE, params, entry));

        galleryManager.updateEntry(id, modified);
        LOG.info("Resized image " + id + ": " + entry.width() + "x" + entry.height() +
                " -> " + width + "x" + height);
        return modified;
    }

    /**
     * Rotate the image by the specified angle.
     * Stores the normalized rotation angle in metadata; width and height
     * are swapped for 90 and 270 degrees.
     *
     * @param id      Screenshot ID
     * @param degrees Rotation angle in degrees
     * @return Updated entry with rotation metadata
     */
    public GalleryManager.ScreenshotEntry rotate(UUID id, double degrees) {
        GalleryManager.ScreenshotEntry entry = getOrThrow(id);

        // Normalize to 0-360 range
        double normalized = ((degrees % 360) + 360) % 360;

        // If rotating 90 or 270, swap width and height
        int newWidth = entry.width();
        int newHeight = entry.height();
        // Java's % keeps the sign of the dividend, so 360 is added before the second %. For
        // example, -90 becomes 270 and 450 becomes 90. The 0.01 tolerance still treats values like
        // 89.999 as a quarter turn. Any other angle, such as 45 or 180, keeps the original width
        // and height.
        if (Math.abs(normalized - 90) < 0.01 || Math.abs(normalized - 270) < 0.01) {
            newWidth = entry.height();
            newHeight = entry.width();
        }

        GalleryManager.ScreenshotEntry modified = new GalleryManager.ScreenshotEntry(
                entry.id(), entry.filePath(), entry.title() + "_rotated",
                newWidth, newHeight, entry.format(),
                entry.fileSize(), entry.captured(), entry.album(), entry.tags(),
                entry.favorite(), entry.rating(), entry.viewCount(), new HashMap<>(entry.metadata()));

        // The angle is stored in normalized form, so -90 is recorded as "270.0".
        modified.metadata().put("rotate", String.valueOf(normalized));

        Map<String, Object> params = Map.of("degrees", normalized);
        editHistory.push(id, EditOperation.create(id, OperationType.ROTATE, params, entry));

        galleryManager.updateEntry(id, modified);
        LOG.info("Rotated image " + id + ": " + normalized + " degrees");
        return modified;
    }

    /**
     * Apply a named filter preset to the image.
     * Stores the filter name and intensity values in metadata.
     *
     * @param id       Screenshot ID
     * @param filterName Filter name (must be a valid FilterPreset name, case-insensitive)
     * @return Updated entry with filter metadata
     */
    public GalleryManager.ScreenshotEntry applyFilter(UUID id, String filterName) {
        GalleryManager.ScreenshotEntry entry = getOrThrow(id);

        FilterPreset filter;
        try {
            // Lookup is by enum constant name after upper-casing, so "sepia" and "night_vision"
            // match, but "night vision" does not. A null name throws NullPointerException here,
            // which the catch below does not turn into the "Unknown filter" message.
            filter = FilterPreset.valueOf(filterName.toUpperCase());
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Unknown filter: " + filterName +
                    ". Available: " + Arrays.toString(FilterPreset.values()));
        }

        // Calculate filter parameters based on preset
        float brightnessDelta = switch (filter) {
            case VINTAGE -> -0.05f;
            case BLACK_WHITE -> 0f;
            case SEPIA -> 0.1f;
            case VIBRANT -> 0.15f;
            case COOL -> -0.05f;
            case WARM -> 0.1f;
            case NIGHT_VISION -> -0.3f;
            case DREAMY -> 0.05f;
            case HIGH_CONTRAST -> 0f;
            case SHARPEN -> 0f;
        };
        float contrastDelta = switch (filter) {
            case VINTAGE -> -0.1f;
            case BLACK_WHITE -> 0.15f;
            case HIGH_CONTRAST -> 0.3f;
            case SHARPEN -> 0.2f;
            default -> 0f;
        };
        float saturationDelta = switch (filter) {
            case BLACK_WHITE -> -1f;
            case SEPIA -> -0.5f;
            case VIBRANT -> 0.3f;
            case COOL -> -0.15f;
            case WARM -> 0.1f;
            case NIGHT_VISION -> -0.6f;
            case DREAMY -> -0.2f;
            default -> 0f;
        };

        GalleryManager.ScreenshotEntry modified = new GalleryManager.ScreenshotEntry(
                entry.id(), entry.filePath(), entry.title() + "_" + filter.name().toLowerCase(),
                entry.width(), entry.height(), entry.format(),
                entry.fileSize(), entry.captured(), entry.album(), entry.tags(),
                entry.favorite(), entry.rating(), entry.viewCount(),
                new HashMap<>(entry.metadata()));

        // These keys replace any earlier filter's values. They are separate from the "brightness",
        // "contrast" and "saturation" keys written by the adjust methods, so both sets can exist
        // at once.
        modified.metadata().put("filter", filter.name());
        modified.metadata().put("filter_brightness", String.valueOf(brightnessDelta));
        modified.metadata().put("filter_contrast", String.valueOf(contrastDelta));
        modified.metadata().put("filter_saturation", String.valueOf(saturationDelta));

        // The name is recorded exactly as the caller passed it, not as the resolved constant name.
        Map<String, Object> params = Map.of(
                "filter", filterName,
                "brightness", brightnessDelta,
                "contrast", contrastDelta,
                "saturation", saturationDelta);
        editHistory.push(id, EditOperation.create(id, OperationType.FILTER, params, entry));

        galleryManager.updateEntry(id, modified);
        LOG.info("Applied filter " + filter + " to image " + id);
        return modified;
    }

    /**
     * Adjust the brightness of the image.
     * Stores brightness delta in metadata.
     *
     * @param id      Screenshot ID
     * @param delta   Brightness adjustment (-1.0 to 1.0)
     * @return Updated entry with brightness metadata
     */
    public GalleryManager.ScreenshotEntry adjustBrightness(UUID id, float delta) {
        GalleryManager.ScreenshotEntry entry = getOrThrow(id);
        // Out-of-range input is pulled to the nearest bound; for example, 1.5 becomes 1.0 and -3
        // becomes -1.0.
        float clampedDelta = Math.clamp(delta, -1.0f, 1.0f);

        GalleryManager.ScreenshotEntry modified = new GalleryManager.ScreenshotEntry(
                entry.id(), entry.filePath(), entry.title(),
                entry.width(), entry.height(), entry.format(),
                entry.fileSize(), entry.captured(), entry.album(), entry.tags(),
                entry.favorite(), entry.rating(), entry.viewCount(),
                new HashMap<>(entry.metadata()));

        // This replaces any earlier brightness value instead of adding to it. The title is left
        // unchanged, unlike crop, resize, rotate and filter.
        modified.metadata().put("brightness", String.valueOf(clampedDelta));

        Map<String, Object> params = Map.of("delta", clampedDelta);
        editHistory.push(id, EditOperation.create(id, OperationType.BRIGHTNESS, params, entry));

        galleryManager.updateEntry(id, modified);
        LOG.info("Adjusted brightness of " + id + " by " + clampedDelta);
        return modified;
    }

    /**
     * Adjust the contrast of the image.
     * Stores contrast delta in metadata.
     *
     * @param id      Screenshot ID
     * @param delta   Contrast adjustment (0.0 to 2.0)
     * @return Updated entry with contrast metadata
     */
    public GalleryManager.ScreenshotEntry adjustContrast(UUID id, float delta) {
        GalleryManager.ScreenshotEntry entry = getOrThrow(id);
        // Contrast uses the range 0 to 2, not -1 to 1. For example, 2.5 becomes 2.0 and -0.3
        // becomes 0.0.
        float clampedDelta = Math.clamp(delta, 0.0f, 2.0f);

        GalleryManager.ScreenshotEntry modified = new GalleryManager.ScreenshotEntry(
                entry.id(), entry.filePath(), entry.title(),
                entry.width(), entry.height(), entry.format(),
                entry.fileSize(), entry.captured(), entry.album(), entry.tags(),
                entry.favorite(), entry.rating(), entry.viewCount(),
                new HashMap<>(entry.metadata()));

        modified.metadata().put("contrast", String.valueOf(clampedDelta));

        Map<String, Object> params = Map.of("delta", clampedDelta);
        editHistory.push(id, EditOperation.create(id, OperationType.CONTRAST, params, entry));

        galleryManager.updateEntry(id, modified);
        LOG.info("Adjusted contrast of " + id + " by " + clampedDelta);
        return modified;
    }

    /**
     * Adjust the saturation of the image.
     * Stores saturation delta in metadata.
     *
     * @param id      Screenshot ID
     * @param delta   Saturation adjustment (0.0 to 2.0)
     * @return Updated entry with saturation metadata
     */
    public GalleryManager.ScreenshotEntry adjustSaturation(UUID id, float delta) {
        GalleryManager.ScreenshotEntry entry = getOrThrow(id);
        float clampedDelta = Math.clamp(delta, 0.0f, 2.0f);

        GalleryManager.ScreenshotEntry modified = new GalleryManager.ScreenshotEntry(
                entry.id(), entry.filePath(), entry.title(),
                entry.width(), entry.height(), entry.format(),
                entry.fileSize(), entry.captured(), entry.album(), entry.tags(),
                entry.favorite(), entry.rating(), entry.viewCount(),
                new HashMap<>(entry.metadata()));

        modified.metadata().put("saturation", String.valueOf(clampedDelta));

        Map<String, Object> params = Map.of("delta", clampedDelta);
        editHistory.push(id, EditOperation.create(id, OperationType.SATURATION, params, entry));

        galleryManager.updateEntry(id, modified);
        LOG.info("Adjusted saturation of " + id + " by " + clampedDelta);
        return modified;
    }

    /**
     * Add a watermark overlay metadata to the image.
     *
     * @param id        Screenshot ID
     * @param text      Watermark text
     * @param position  Position ("top-left", "top-right", "bottom-left", "bottom-right", "center",
     *                  "top-center", "bottom-center"); anything else becomes "bottom-right"
     * @return Updated entry with watermark metadata
     */
    public GalleryManager.ScreenshotEntry addWatermark(UUID id, String text, String position) {
        GalleryManager.ScreenshotEntry entry = getOrThrow(id);
        String validPosition = validatePosition(position);

        GalleryManager.ScreenshotEntry modified = new GalleryManager.ScreenshotEntry(
                entry.id(), entry.filePath(), entry.title(),
                entry.width(), entry.height(), entry.format(),
                entry.fileSize(), entry.captured(), entry.album(), entry.tags(),
                entry.favorite(), entry.rating(), entry.viewCount(),
                new HashMap<>(entry.metadata()));

        modified.metadata().put("watermark_text", text);
        modified.metadata().put("watermark_position", validPosition);

        // Map.of rejects null values, so a null text throws here. Nothing is then pushed to
        // history or sent to the gallery.
        Map<String, Object> params = Map.of("text", text, "position", validPosition);
        editHistory.push(id, EditOperation.create(id, OperationType.WATERMARK, params, entry));

        galleryManager.updateEntry(id, modified);
        LOG.info("Added watermark '" + text + "' at " + validPosition + " to " + id);
        return modified;
    }

    /**
     * Apply a blur effect to a specific region of the image.
     * Records the region and blur radius in metadata.
     *
     * @param id         Screenshot ID
     * @param x          Blur region X offset
     * @param y          Blur region Y offset
     * @param width      Blur region width
     * @param height     Blur region height
     * @param blurRadius Blur radius (1 to 100)
     * @return Updated entry with blur metadata
     */
    public GalleryManager.ScreenshotEntry blurRegion(UUID id, int x, int y, int width, int height, int blurRadius) {
        GalleryManager.ScreenshotEntry entry = getOrThrow(id);

        if (x < 0 || y < 0 || width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid blur region: " + x + "," + y + " " + width + "x" + height);
        }
        // Both ends are accepted: a radius of 1 and a radius of 100 pass.
        if (blurRadius < 1 || blurRadius > 100) {
            throw new IllegalArgumentException("Blur radius must be between 1 and 100, got: " + blurRadius);
        }

        GalleryManager.ScreenshotEntry modified = new GalleryManager.ScreenshotEntry(
                entry.id(), entry.filePath(), entry.title(),
                entry.width(), entry.height(), entry.format(),
                entry.fileSize(), entry.captured(), entry.album(), entry.tags(),
                entry.favorite(), entry.rating(), entry.viewCount(),
                new HashMap<>(entry.metadata()));

        // Record blur parameters in metadata
        modified.metadata().put("blur_region", x + "," + y + ":" + width + "x" + height);
        // Only one blur region is kept in metadata; a later blur replaces the earlier keys.
        modified.metadata().put("blur_radius", String.valueOf(blurRadius));

        Map<String, Object> params = Map.of("x", x, "y", y, "w", width, "h", height, "radius", blurRadius);
        editHistory.push(id, EditOperation.create(id, OperationType.BLUR, params, entry));

        galleryManager.updateEntry(id, modified);
        LOG.info("Blurred region " + id + ": " + x + "," + y + " " + width + "x" + height + " radius=" + blurRadius);
        return modified;
    }

    /**
     * Undo the last edit operation on an entry.
     *
     * @param id Screenshot ID
     * @return The entry as it was before the undone operation
     * @throws IllegalStateException if there is nothing to undo
     */
    public GalleryManager.ScreenshotEntry undo(UUID id) {
        // popUndo returns null on an empty stack, so emptiness is checked first to report it as
        // IllegalStateException.
        if (!editHistory.canUndo(id)) {
            throw new IllegalStateException("No undo history for entry: " + id);
        }
        // Popping also moves the operation onto the redo stack.
        EditOperation op = editHistory.popUndo(id);
        // Undo puts back the whole snapshot taken before the operation, so every field is
        // restored, not just the one metadata key.
        undoneStates.keySet().removeIf(o -> {
            Deque<EditOperation> redo = editHistory.redoStacks.get(o.entryId());
            return redo == null || redo.stream().noneMatch(r -> r == o);
        });
        undoneStates.put(op, getOrThrow(id));
        galleryManager.updateEntry(id, op.beforeEntry());
        LOG.info("Undo operation " + op.type() + " on " + id);
        return op.beforeEntry();
    }

    /**
     * Redo the last undone operation.
     *
     * @param id Screenshot ID
     * @return The entry as it was after the redone operation
     * @throws IllegalStateException if there is nothing to redo
     */
    public GalleryManager.ScreenshotEntry redo(UUID id) {
        if (!editHistory.canRedo(id)) {
            throw new IllegalStateException("No redo history for entry: " + id);
        }
        // popRedo also moves the operation back onto the undo stack
        EditOperation op = editHistory.popRedo(id);
        GalleryManager.ScreenshotEntry edited = undoneStates.remove(op);
        galleryManager.updateEntry(id, edited);
        return edited;
    }

    /**
     * Get the number of edits applied to an entry.
     */
    public int getEditCount(UUID id) {
        return editHistory.getEditCount(id);
    }

    /**
     * Get the edit history shared by all entries.
     */
    public EditHistory getEditHistory() {
        // The same mutable history is returned, so a caller's clear affects undo and redo here.
        return editHistory;
    }

    /**
     * Get the list of available filter preset names.
     */
    public List<String> getAvailableFilters() {
        // Names come in declaration order, in a fresh list on each call.
        List<String> names = new ArrayList<>();
        for (FilterPreset f : FilterPreset.values()) {
            names.add(f.name());
        }
        return names;
    }

    // ---- Internal helpers ----

    private GalleryManager.ScreenshotEntry getOrThrow(UUID id) {
        // Every edit calls this first, so an unknown id throws before anything is recorded or
        // stored.
        return galleryManager.getEntry(id)
                .orElseThrow(() -> new IllegalArgumentException("Screenshot not found: " + id));
    }

    private String validatePosition(String position) {
        if (position == null || position.isBlank()) {
            return "bottom-right";
        }
        // Input is lower-cased and trimmed, so " Top-Left " becomes "top-left". Unknown names fall
        // back to "bottom-right" instead of throwing.
        String lower = position.toLowerCase().trim();
        return switch (lower) {
            case "top-left", "top-right", "bottom-left", "bottom-right", "center",
                 "top-center", "bottom-center" -> lower;
            default -> "bottom-right";
        };
    }

    // ---- Inner Types ----

    /**
     * Supported image operation types.
     */
    public enum OperationType {
        /**
         * Each edit method pushes exactly one of these types. Undo and redo log the type.
         */
        CROP, RESIZE, ROTATE, FILTER, BRIGHTNESS, CONTRAST, SATURATION, WATERMARK, BLUR
    }

    /**
     * Filter preset names.
     */
    public enum FilterPreset {
        /**
         * Constant names are the accepted filter input, the stored "filter" metadata value, and
         * the title suffix in lower case. Renaming one changes all three.
         */
        VINTAGE, BLACK_WHITE, SEPIA, VIBRANT, COOL, WARM,
        NIGHT_VISION, DREAMY, HIGH_CONTRAST, SHARPEN
    }

    /**
     * Undo/redo history operation.
     *
     * @param entryId      The entry this operation applies to
     * @param type         Type of operation
     * @param params       Operation parameters
     * @param beforeEntry  Snapshot of entry before this operation
     * @param timestamp    When this operation occurred
     */
    public record EditOperation(
            UUID entryId,
            OperationType type,
            Map<String, Object> params,
            GalleryManager.ScreenshotEntry beforeEntry,
            Instant timestamp) {

        /**
         * Create an edit operation stamped with the current time.
         */
        public static EditOperation create(UUID entryId, OperationType type,
                                            Map<String, Object> params,
                                            GalleryManager.ScreenshotEntry beforeEntry) {
            // The time is taken when the operation is created, which is before the gallery is
            // updated.
            return new EditOperation(entryId, type, params, beforeEntry, Instant.now());
        }
    }

    /**
     * Manages undo/redo stacks for all entries.
     */
    public static class EditHistory {
        /**
         * Stacks are created per entry on first use. None of these maps is synchronized.
         */
        private final Map<UUID, Deque<EditOperation>> undoStacks = new HashMap<>();
        private final Map<UUID, Deque<EditOperation>> redoStacks = new HashMap<>();
        private final Map<UUID, Integer> editCounts = new HashMap<>();

        /**
         * Push an operation onto the undo stack.
         */
        public void push(UUID entryId, EditOperation op) {
            // A new edit starts a fresh branch, so any operations waiting to be redone for this
            // entry are dropped. The count rises on every push and is never lowered by undo or
            // redo; only clear resets it.
            undoStacks.computeIfAbsent(entryId, k -> new ArrayDeque<>()).push(op);
            redoStacks.computeIfAbsent(entryId, k -> new ArrayDeque<>()).clear();
            editCounts.merge(entryId, 1, Integer::sum);
        }

        /**
         * Pop the most recent operation from the undo stack.
         * Pushes it onto the redo stack.
         *
         * @param entryId Screenshot ID
         * @return The popped operation, or null if none
         */
        public EditOperation popUndo(UUID entryId) {
            // This returns null when the entry has no stack or an empty one. ImageEditor checks
            // canUndo before calling.
            Deque<EditOperation> stack = undoStacks.get(entryId);
            if (stack == null || stack.isEmpty()) {
                return null;
            }
            EditOperation op = stack.pop();
            redoStacks.computeIfAbsent(entryId, k -> new ArrayDeque<>()).push(op);
            return op;
        }

        /**
         * Pop the most recent operation from the redo stack.
         * Pushes it back onto the undo stack.
         *
         * @param entryId Screenshot ID
         * @return The popped operation, or null if none
         */
        public EditOperation popRedo(UUID entryId) {
            Deque<EditOperation> stack = redoStacks.get(entryId);
            if (stack == null || stack.isEmpty()) {
                return null;
            }
            EditOperation op = stack.pop();
            // The redone operation goes back on the undo stack, so it can be undone again.
            undoStacks.computeIfAbsent(entryId, k -> new ArrayDeque<>()).push(op);
            return op;
        }

        /**
         * Get the number of edits applied to an entry.
         */
        public int getEditCount(UUID entryId) {
            // Entries never edited, or cleared, report 0.
            return editCounts.getOrDefault(entryId, 0);
        }

        /**
         * Check if undo is available.
         */
        public boolean canUndo(UUID entryId) {
            Deque<EditOperation> stack = undoStacks.get(entryId);
            return stack != null && !stack.isEmpty();
        }

        /**
         * Check if redo is available.
         */
        public boolean canRedo(UUID entryId) {
            Deque<EditOperation> stack = redoStacks.get(entryId);
            return stack != null && !stack.isEmpty();
        }

        /**
         * Clear all history for an entry.
         */
        public void clear(UUID entryId) {
            // All three maps are cleared together, so afterwards canUndo and canRedo are false and
            // the count is 0.
            undoStacks.remove(entryId);
            redoStacks.remove(entryId);
            editCounts.remove(entryId);
        }
    }
}
