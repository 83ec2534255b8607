package com.mivetix.modules.performance.optimizer;

import java.util.ArrayList;
import java.util.List;

/**
 * Optimizes chunk loading and rendering based on player behavior and performance.
 *
 * <h3>Render Distance Adaptation:</h3>
 * <p>When FPS drops below target: reduce render distance
 * <p>When FPS is above target: increase render distance
 * <p>Very fast movement reduces the suggested distance by one
 */
public final class ChunkOptimizer {

    /**
     * Every suggestion is kept within 2..32 chunks.
     */
    private static final int MIN_RENDER_DISTANCE = 2;
    private static final int MAX_RENDER_DISTANCE = 32;
    private static final int DEFAULT_RENDER_DISTANCE = 12;

    private int currentRenderDistance;
    private int suggestedRenderDistance;
    private double currentFps;
    private double smoothedFps;
    /**
     * Weight of the newest reading in the moving average. A smoothed 60 and a reading of 30 give
     * 0.3*30 + 0.7*60 = 51.
     */
    private double smoothingFactor = 0.3;

    public ChunkOptimizer() {
        this.currentRenderDistance = DEFAULT_RENDER_DISTANCE;
        this.suggestedRenderDistance = DEFAULT_RENDER_DISTANCE;
        this.currentFps = 60.0;
        this.smoothedFps = 60.0;
        this.frameCount = 0;
    }

    /**
     * Calculate suggested render distance based on current FPS and target.
     *
     * @param currentFps          current measured FPS
     * @param targetFps           desired target FPS
     * @param currentDistance     current render distance in chunks
     * @param playerVelocity      player's movement speed (blocks/tick)
     * @param isSprinting         whether player is currently sprinting
     * @return suggested render distance
     */
    public int suggestRenderDistance(double currentFps, double targetFps,
                                      int currentDistance, double playerVelocity,
                                      boolean isSprinting) {
        this.currentFps = currentFps;
        this.currentRenderDistance = currentDistance;
        this.frameCount++;

        // Smooth the FPS for stable readings
        this.smoothedFps = smoothingFactor * currentFps + (1 - smoothingFactor) * smoothedFps;

        // Calculate performance factor
        double fpsDelta = smoothedFps - targetFps;
        // Sprinting scales speed by 1.5, so 1.4 becomes 2.1 and triggers the fast-movement
        // reduction below.
        double speedFactor = playerVelocity;
        if (isSprinting) {
            speedFactor *= 1.5;
        }

        // The branch order matters: drops are tested before headroom, and the 5..15 band only
        // applies when nearly still.
        if (fpsDelta < -5) {
            // Significant FPS drop — reduce render distance
            int reduction = (int) Math.ceil(Math.abs(fpsDelta) / 10.0);
            suggestedRenderDistance = Math.max(MIN_RENDER_DISTANCE, currentDistance - reduction);
        } else if (fpsDelta < -2) {
            // Mild FPS drop — reduce by 1
            suggestedRenderDistance = Math.max(MIN_RENDER_DISTANCE, currentDistance - 1);
        } else if (fpsDelta > 15) {
            // Good FPS headroom — increase render distance
            int increase = (int) Math.floor(fpsDelta / 10.0);
            suggestedRenderDistance = Math.min(MAX_RENDER_DISTANCE, currentDistance + increase);
        } else if (fpsDelta > 5 && speedFactor < 0.5) {
            // Standing still with FPS room — can increase
            suggestedRenderDistance = Math.min(MAX_RENDER_DISTANCE, currentDistance + 1);
        } else {
            // Between -2 and +5, or when moving with 5..15 headroom, the distance stays unchanged.
            suggestedRenderDistance = currentDistance;
        }

        // Account for movement speed
        if (speedFactor > 2.0) {
            // Very fast movement — reduce distance
            suggestedRenderDistance = Math.max(suggestedRenderDistance - 1, MIN_RENDER_DISTANCE);
        }

        // Final clamp, so every branch returns a value within 2..32.
        if (suggestedRenderDistance < MIN_RENDER_DISTANCE) {
            suggestedRenderDistance = MIN_RENDER_DISTANCE;
        }
        if (suggestedRenderDistance > MAX_RENDER_DISTANCE) {
            suggestedRenderDistance = MAX_RENDER_DISTANCE;
        }

        return suggestedRenderDistance;
    }

    /**
     * Chunk load queue entry: {chunkX, chunkZ} coordinate pair.
     */
    private final List<long[]> chunkLoadQueue = new ArrayList<>();
    private double playerX, playerY, playerZ;
    private long frameCount = 0;

    /**
     * Get the list of chunks that should be loaded based on player position.
     *
     * @return copy of the list of chunk coordinate pairs {chunkX, chunkZ}
     */
    public List<long[]> getChunkLoadQueue() {
        // Returns a new list, but the long[] entries are the same arrays the queue holds.
        return new ArrayList<>(chunkLoadQueue);
    }

    /**
     * Update player position and recalculate the chunk load queue.
     *
     * @param fps     current FPS
     * @param playerX player X position
     * @param playerY player Y position
     * @param playerZ player Z position
     */
    public void processFrame(double fps, double playerX, double playerY, double playerZ) {
        this.currentFps = fps;
        this.playerX = playerX;
        this.playerY = playerY;
        this.playerZ = playerZ;
        // This and suggestRenderDistance both fold a reading into smoothedFps, so calling both in
        // one frame applies two readings.
        this.smoothedFps = smoothingFactor * fps + (1 - smoothingFactor) * smoothedFps;

        // Recalculate chunk load queue based on player position
        chunkLoadQueue.clear();

        // Add chunks on rings just outside the current render distance
        if (suggestedRenderDistance > currentRenderDistance) {
            int diff = suggestedRenderDistance - currentRenderDistance;
            // Math.floor keeps negative coordinates in the right chunk: x = -1 gives chunk -1,
            // where a plain cast would give 0.
            int centerChunkX = (int) Math.floor(playerX / 16);
            int centerChunkZ = (int) Math.floor(playerZ / 16);

            // Add outer ring of chunks for loading
            int loadCount = Math.min(diff * 4, 16);
            for (int i = 0; i < loadCount; i++) {
                // The angles are evenly spaced, and the radius grows by one every four entries.
                // With 8 entries, i 0-3 sit at distance+1 and i 4-7 at distance+2. The casts
                // truncate toward zero.
                double angle = (2 * Math.PI * i) / loadCount;
                int radius = currentRenderDistance + 1 + (i / 4);
                int cx = centerChunkX + (int) (Math.cos(angle) * radius);
                int cz = centerChunkZ + (int) (Math.sin(angle) * radius);
                chunkLoadQueue.add(new long[]{cx, cz});
            }
        }
    }

    /**
     * Get the current render distance.
     *
     * @return current render distance in chunks
     */
    public int getCurrentRenderDistance() {
        return currentRenderDistance;
    }

    /**
     * Get the suggested render distance from the last computation.
     *
     * @return suggested render distance in chunks
     */
    public int getSuggestedRenderDistance() {
        return suggestedRenderDistance;
    }

    /**
     * Get the smoothed FPS value.
     *
     * @return smoothed FPS
     */
    public double getSmoothedFps() {
        return smoothedFps;
    }

    /**
     * Set the suggested render distance, clamped to the allowed range.
     *
     * @param distance the new render distance
     */
    public void setRenderDistance(int distance) {
        // Sets only the suggested distance. The current distance changes only through
        // suggestRenderDistance or reset.
        this.suggestedRenderDistance = Math.max(MIN_RENDER_DISTANCE,
                Math.min(MAX_RENDER_DISTANCE, distance));
    }

    /**
     * Set the smoothing factor for FPS averaging.
     *
     * @param factor smoothing factor [0.05, 0.95]
     */
    public void setSmoothingFactor(double factor) {
        this.smoothingFactor = Math.max(0.05, Math.min(0.95, factor));
    }

    /**
     * Get the player's current X position.
     */
    public double getPlayerX() { return playerX; }

    /**
     * Get the player's current Y position.
     */
    public double getPlayerY() { return playerY; }

    /**
     * Get the player's current Z position.
     */
    public double getPlayerZ() { return playerZ; }

    /**
     * Reset the optimizer state.
     */
    public void reset() {
        // The smoothing factor, last FPS and player position are kept.
        this.currentRenderDistance = DEFAULT_RENDER_DISTANCE;
        this.suggestedRenderDistance = DEFAULT_RENDER_DISTANCE;
        this.smoothedFps = 60.0;
        this.chunkLoadQueue.clear();
        this.frameCount = 0;
    }

    @Override
    public String toString() {
        return String.format("ChunkOptimizer[dist=%d/%d, fps=%.1f, queue=%d]",
                suggestedRenderDistance, currentRenderDistance,
                smoothedFps, chunkLoadQueue.size());
    }
}
