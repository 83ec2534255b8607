package com.mivetix.render.batch;

import com.mivetix.api.render.batch.GpuBatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * GPU batching system for HERO CLIENT.
 * <p>
 * <b>Design principles:</b>
 * <ul>
 *   <li>Batch by color: sort commands by color to minimize state changes</li>
 *   <li>Batch by layer: group by layer for draw order</li>
 *   <li>Auto-flush: batch flushes automatically when the vertex limit is reached</li>
 *   <li>Texture slot limit: at most 8 texture slots per batch</li>
 * </ul>
 * <p>
 * Drawing commands are queued into the batch, then flushed; consecutive
 * commands with the same color (or texture) and layer are counted as one batch.
 */
public class GpuBatcherImpl implements GpuBatcher {

    // ── Draw Command Storage ──────────────────────────────────────────────

    private record RectCommand(int x, int y, int w, int h, int color, int layer) {}
    private record TextCommand(String text, int x, int y, int color, int layer) {}
    private record TextureCommand(int x, int y, int w, int h, float u0, float v0,
                                   float u1, float v1, int textureId, int layer) {}

    // ── State ─────────────────────────────────────────────────────────────

    private final List<RectCommand> rectCommands = new ArrayList<>();
    private final List<TextCommand> textCommands = new ArrayList<>();
    private final List<TextureCommand> textureCommands = new ArrayList<>();

    /**
     * Vertices allowed before a draw triggers a flush. setMaxBatchSize keeps this between 256 and
     * 1048576.
     */
    private int maxBatchSize = DEFAULT_MAX_BATCH_VERTICES;
    private int currentVertexCount = 0;
    private int batchCount = 0;
    private boolean active = false;

    // Texture slot tracking (simulates GPU texture bindings)
    private int[] textureSlots = new int[MAX_TEXTURE_SLOTS];
    /**
     * Number of leading entries in textureSlots that are in use. After begin, the entries beyond
     * it hold -1.
     */
    private int textureSlotCount = 0;

    // ── Vertex counts and limits ──────────────────────────────────────────

    private static final int RECT_VERTEX_COUNT = 4;
    private static final int TEXT_VERTEX_COUNT = 4;
    private static final int DEFAULT_MAX_BATCH_VERTICES = 65536;
    private static final int MAX_TEXTURE_SLOTS = 8;

    @Override
    public void begin() {
        active = true;
        rectCommands.clear();
        textCommands.clear();
        textureCommands.clear();
        currentVertexCount = 0;
        batchCount = 0;
        // -1 marks a free slot.
        Arrays.fill(textureSlots, -1);
        textureSlotCount = 0;
    }

    @Override
    public void end() {
        if (!active) {
            return;
        }

        // flushAll does not check active, and it counts the leftover commands like flush does.
        flushAll();
        active = false;
    }

    @Override
    public void flush() {
        // An empty flush changes nothing, so batchCount only grows when commands are queued.
        if (!active || (rectCommands.isEmpty() && textCommands.isEmpty() && textureCommands.isEmpty())) {
            return;
        }

        // Each queued command counts as one draw call until coalescing merges it with a neighbour.
        batchCount += rectCommands.size() + textCommands.size() + textureCommands.size();
        // The flushed vertices leave the batch, so the limit counts from zero again.
        currentVertexCount = 0;

        // Flush rectangles
        flushRects();

        // Flush text
        flushTexts();

        // Flush textures
        flushTextures();
    }

    // ── Drawing Commands ──────────────────────────────────────────────────

    @Override
    public void drawRect(int x, int y, int w, int h, int color) {
        if (!active) {
            return;
        }

        int vCount = RECT_VERTEX_COUNT;
        // The limit is exclusive. With the default 65536, a draw that would bring the count to
        // exactly 65536 flushes first.
        if (currentVertexCount + vCount >= maxBatchSize) {
            flush();
        }

        // The layer stored is the batch count at enqueue time. Commands queued after a flush
        // therefore sort after earlier ones of the same color.
        rectCommands.add(new RectCommand(x, y, w, h, color, batchCount));
        currentVertexCount += vCount;
    }

    @Override
    public void drawText(String text, int x, int y, int color) {
        if (!active || text == null || text.isEmpty()) {
            return;
        }

        // Each character is counted as four glyphs of four vertices each, so "abc" reserves 3 * 4
        // * 4 = 48 vertices.
        int estimatedGlyphs = text.length() * 4;
        int vCount = estimatedGlyphs * TEXT_VERTEX_COUNT;
        if (currentVertexCount + vCount >= maxBatchSize) {
            flush();
        }

        textCommands.add(new TextCommand(text, x, y, color, batchCount));
        currentVertexCount += vCount;
    }

    @Override
    public void drawTexture(int x, int y, int w, int h, float u0, float v0,
                            float u1, float v1, int textureId) {
        if (!active) {
            return;
        }

        int vCount = RECT_VERTEX_COUNT;
        if (currentVertexCount + vCount >= maxBatchSize) {
            flush();
        }

        // Check if we need to switch texture slot
        findOrAddTextureSlot(textureId);

        textureCommands.add(new TextureCommand(x, y, w, h, u0, v0, u1, v1, textureId, batchCount));
        currentVertexCount += vCount;
    }

    // ── Query Methods ─────────────────────────────────────────────────────

    @Override
    public int batchCount() {
        return batchCount;
    }

    @Override
    public int vertexCount() {
        return currentVertexCount;
    }

    @Override
    public boolean supportsInstancing() {
        return true;
    }

    @Override
    public void setMaxBatchSize(int size) {
        // Sizes outside the range are ignored, and the previous limit stays.
        if (size >= 256 && size <= 1048576) {
            this.maxBatchSize = size;
        }
    }

    /**
     * Get the maximum batch size (vertices per batch).
     */
    public int getMaxBatchSize() {
        return maxBatchSize;
    }

    /**
     * Get the maximum number of texture slots.
     */
    public int getMaxTextureSlots() {
        return MAX_TEXTURE_SLOTS;
    }

    /**
     * Get the current number of used texture slots.
     */
    public int getTextureSlotCount() {
        return textureSlotCount;
    }

    // ── Internal Flush Methods ────────────────────────────────────────────

    private void flushAll() {
        if (!rectCommands.isEmpty() || !textCommands.isEmpty() || !textureCommands.isEmpty()) {
            batchCount += rectCommands.size() + textCommands.size() + textureCommands.size();
        }

        flushRects();
        flushTexts();
        flushTextures();
    }

    /**
     * Flush rectangle commands, batched by color and layer.
     * <p>
     * Commands are sorted by color first, then by layer, so the order
     * is deterministic across frames.
     */
    private void flushRects() {
        if (rectCommands.isEmpty()) {
            return;
        }

        // Sort by color first (minimizes GPU state changes),
        // then by layer
        rectCommands.sort(Comparator
                .comparingInt((RectCommand r) -> r.color)
                .thenComparingInt(r -> r.layer));

        // Merge adjacent commands with the same color and layer
        coalesceRectBatches();

        // Commands are only counted, not submitted
        rectCommands.clear();
    }

    /**
     * Text commands are dropped without sorting or merging, so text never lowers batchCount.
     */
    private void flushTexts() {
        if (textCommands.isEmpty()) {
            return;
        }

        // Text is not batched
        textCommands.clear();
    }

    private void flushTextures() {
        if (textureCommands.isEmpty()) {
            return;
        }

        // Sort textures by texture ID to minimize GPU texture bind changes
        textureCommands.sort(Comparator
                .comparingInt((TextureCommand t) -> t.textureId)
                .thenComparingInt(t -> t.layer));

        // Coalesce sequential draws with same texture
        coalesceTextureBatches();

        textureCommands.clear();
    }

    /**
     * Coalesce consecutive rect commands with the same color and layer into single draw calls.
     */
    private void coalesceRectBatches() {
        if (rectCommands.size() <= 1) {
            return;
        }

        // Sequential batches: consecutive rects with identical color
        // can be drawn in one draw call (fewer state changes)
        int coalesced = 0;
        for (int i = 1; i < rectCommands.size(); i++) {
            RectCommand prev = rectCommands.get(i - 1);
            RectCommand curr = rectCommands.get(i);
            // Only neighbours after sorting are compared. Example: three rects with one color and
            // layer give two merges, which lowers batchCount by two. The result is clamped at
            // zero.
            if (prev.color == curr.color && prev.layer == curr.layer) {
                coalesced++;
            }
        }

        // Subtract the saved draw calls from the batch count
        if (coalesced > 0) {
            batchCount -= coalesced;
            if (batchCount < 0) {
                batchCount = 0;
            }
        }
    }

    /**
     * Coalesce consecutive texture commands with the same texture ID and layer.
     */
    private void coalesceTextureBatches() {
        if (textureCommands.size() <= 1) {
            return;
        }

        int coalesced = 0;
        for (int i = 1; i < textureCommands.size(); i++) {
            TextureCommand prev = textureCommands.get(i - 1);
            TextureCommand curr = textureCommands.get(i);
            // Same rule as for rects: two neighbours with the same texture id and layer save one
            // draw call.
            if (prev.textureId == curr.textureId && prev.layer == curr.layer) {
                coalesced++;
            }
        }

        if (coalesced > 0) {
            batchCount -= coalesced;
            if (batchCount < 0) {
                batchCount = 0;
            }
        }
    }

    /**
     * Find or add a texture slot for the given texture ID.
     * Returns the slot index; when all slots are full, the batch is flushed
     * and the slots are reset first.
     */
    private int findOrAddTextureSlot(int textureId) {
        // Check if texture is already bound
        for (int i = 0; i < textureSlotCount; i++) {
            // This search is bounded by MAX_TEXTURE_SLOTS, so it checks at most 8 entries.
            if (textureSlots[i] == textureId) {
                return i;
            }
        }

        // Add to new slot
        if (textureSlotCount >= MAX_TEXTURE_SLOTS) {
            // The flush happens before the reset, so queued texture draws are counted against the
            // textures that were bound when they were added.
            flush(); // Must flush to rebind textures
            Arrays.fill(textureSlots, -1);
            textureSlotCount = 0;
        }

        textureSlots[textureSlotCount] = textureId;
        int slot = textureSlotCount;
        textureSlotCount++;
        return slot;
    }

    // ── Stats / Debug ─────────────────────────────────────────────────────

    /**
     * Get pending rect commands (for testing/debug).
     */
    public List<RectCommand> getPendingRectCommands() {
        // Returns an immutable snapshot. Later draws or flushes do not change it.
        return List.copyOf(rectCommands);
    }

    /**
     * Get pending text commands (for testing/debug).
     */
    public List<TextCommand> getPendingTextCommands() {
        return List.copyOf(textCommands);
    }

    /**
     * Get pending texture commands (for testing/debug).
     */
    public List<TextureCommand> getPendingTextureCommands() {
        return List.copyOf(textureCommands);
    }
}
