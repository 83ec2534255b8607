package com.mivetix.modules.performance.optimizer;

/**
 * Reduces particle effects to improve performance and FPS.
 *
 * <h3>Reduction Strategies:</h3>
 * <ul>
 *     <li>Distance-based culling — skip particles far away</li>
 *     <li>Probability-based rendering — render only a fraction of particles</li>
 *     <li>Importance-based filtering — remove non-essential particles first</li>
 * </ul>
 *
 * <h3>Note:</h3>
 * <p>This class provides decision logic only. The actual culling must be
 * implemented in the mixin/rendering code that spawns particles.
 */
public final class ParticleReducer {

    private static final int MAX_REDUCTION_LEVEL = 4;

    private int reductionLevel = 0; // 0 = no reduction, 4 = maximum
    private int currentParticleCount = 0;
    /**
     * Integer.MAX_VALUE means no budget and prints as "unlimited".
     */
    private int maxParticles = Integer.MAX_VALUE;
    private double targetFps = 60.0;
    private double currentFps = 60.0;

    /**
     * Particle importance levels.
     */
    public enum Importance {
        /** Critical gameplay particles — never skip */
        CRITICAL,
        /** High importance — never skip */
        HIGH,
        /** Normal importance — default reduction rules apply */
        NORMAL,
        /** Low importance — skip under moderate load */
        LOW,
        /** Cosmetic particles — skip first under any load */
        COSMETIC
    }

    /**
     * Check if a particle should be rendered.
     *
     * @param particleType particle type (e.g., "CRIT", "SPLASH", "FLAME")
     * @param distance     distance from the player to the particle spawn point
     * @param importance   the importance level of this particle
     * @return true if the particle should be rendered
     */
    public boolean shouldRenderParticle(String particleType, double distance, Importance importance) {
        // particleType does not affect the decision.
        return shouldRenderParticle(importance, distance);
    }

    /**
     * Check if a particle should be rendered with position.
     *
     * @param importance the importance level
     * @param distance   distance from the player
     * @return true if the particle should be rendered
     */
    public boolean shouldRenderParticle(Importance importance, double distance) {
        // At level 0, all particles render
        if (reductionLevel == 0) {
            // At level 0 every particle renders and is counted.
            currentParticleCount++;
            return true;
        }

        // Level-based reduction
        switch (importance) {
            // HIGH and CRITICAL render at every level.
            case HIGH, CRITICAL -> {
                currentParticleCount++;
                return true;
            }
            case COSMETIC -> {
                // Level 0 returns earlier, so COSMETIC is dropped at every level this switch sees.
                if (reductionLevel >= 1) return false;
                currentParticleCount++;
                return true;
            }
            case LOW -> {
                // LOW is dropped from level 2. At level 1 it goes through the distance and chance
                // check.
                if (reductionLevel >= 2) return false;
                if (reductionLevel >= 1 && !passesReductionCheck(reductionLevel, distance)) return false;
                currentParticleCount++;
                return true;
            }
            case NORMAL -> {
                // NORMAL goes through the distance and chance check at levels 1 to 4.
                if (reductionLevel >= 1 && !passesReductionCheck(reductionLevel, distance)) return false;
                currentParticleCount++;
                return true;
            }
        }

        currentParticleCount++;
        return true;
    }

    /**
     * Check with float distance overload.
     */
    public boolean shouldRenderParticle(Importance importance, float distance) {
        // Widened to double so the call reaches the double overload.
        return shouldRenderParticle(importance, (double) distance);
    }

    /**
     * Get the current particle reduction level.
     *
     * @return reduction level from 0 (none) to 4 (maximum)
     */
    public int getReductionLevel() {
        return reductionLevel;
    }

    /**
     * Set the reduction level directly.
     *
     * @param level reduction level 0-4
     */
    public void setReductionLevel(int level) {
        this.reductionLevel = Math.max(0, Math.min(MAX_REDUCTION_LEVEL, level));
    }

    /**
     * Set the target FPS for adaptive reduction.
     *
     * @param targetFps desired FPS
     */
    public void setTarget(double targetFps) {
        this.targetFps = Math.max(10.0, Math.min(240.0, targetFps));
    }

    /**
     * Get the current target FPS.
     *
     * @return target FPS
     */
    public double getTarget() {
        return targetFps;
    }

    /**
     * Get the count of particles rendered this frame.
     *
     * @return particle count
     */
    public int getCurrentParticleCount() {
        return currentParticleCount;
    }

    /**
     * Get the maximum particle budget.
     *
     * @return max particles per frame
     */
    public int getMaxParticles() {
        return maxParticles;
    }

    /**
     * Set the maximum particle budget.
     *
     * @param max max particles per frame
     */
    public void setMaxParticles(int max) {
        // A negative value becomes 0. endFrame treats 0 as no cap.
        this.maxParticles = Math.max(0, max);
    }

    /**
     * Call at the beginning of each frame to reset counters and adapt.
     *
     * @param fps current FPS
     */
    public void beginFrame(double fps) {
        this.currentFps = fps;
        // The count is reset before adapting, so the new level applies to this frame's decisions.
        this.currentParticleCount = 0;

        // Adapt reduction level automatically
        adaptReductionLevel();
    }

    /**
     * Call at the end of each frame; caps the recorded count at the particle budget.
     */
    public void endFrame() {
        // Only the recorded count is capped. shouldRenderParticle does not consult the budget.
        if (maxParticles > 0 && currentParticleCount > maxParticles) {
            currentParticleCount = maxParticles;
        }
    }

    /**
     * Get the actual reduction factor for the current level.
     *
     * @return fraction of particles retained (e.g., 0.75 = keep 75%)
     */
    public double getReductionFactor() {
        // For levels 1 to 4 this equals 1 minus the skip chance in passesReductionCheck. Level 2
        // keeps 0.50.
        return switch (reductionLevel) {
            case 0 -> 1.0;
            case 1 -> 0.75;
            case 2 -> 0.50;
            case 3 -> 0.25;
            case 4 -> 0.10;
            default -> 1.0;
        };
    }

    /**
     * Check if a particle passes the reduction check based on level and distance.
     */
    private boolean passesReductionCheck(int level, double distance) {
        double maxDistance = switch (level) {
            // A distance equal to the limit passes. At level 3, 16 passes and 16.1 is culled.
            case 1 -> 32;
            case 2 -> 24;
            case 3 -> 16;
            case 4 -> 8;
            default -> 64;
        };
        if (distance > maxDistance) return false;

        double skipChance = switch (level) {
            case 1 -> 0.25;
            case 2 -> 0.50;
            case 3 -> 0.75;
            case 4 -> 0.90;
            default -> 0.0;
        };

        // Math.random is in [0,1), so level 2 keeps about half. Repeated calls for the same
        // particle can differ.
        return Math.random() >= skipChance;
    }

    /**
     * Automatically adapt the reduction level based on FPS.
     */
    private void adaptReductionLevel() {
        double fpsDelta = currentFps - targetFps;

        // Moves at most one level per frame, and only when more than 10 FPS from target. At target
        // 60, 45 FPS raises the level by one, so reaching level 4 takes four frames.
        if (fpsDelta < -10 && reductionLevel < MAX_REDUCTION_LEVEL) {
            reductionLevel++;
        } else if (fpsDelta > 10 && reductionLevel > 0) {
            reductionLevel--;
        }
    }

    @Override
    public String toString() {
        return String.format("ParticleReducer[level=%d, factor=%.0f%%, count=%d, max=%s]",
                reductionLevel, getReductionFactor() * 100,
                currentParticleCount,
                maxParticles == Integer.MAX_VALUE ? "unlimited" : String.valueOf(maxParticles));
    }
}
