package com.mivetix.modules.performance.gpu;

import com.mivetix.api.performance.profile.PerformanceProfile;

/**
 * GPU optimization system.
 *
 * Manages texture quality, anti-aliasing, anisotropic filtering,
 * draw call budgets, and state change reduction for OpenGL rendering.
 */
public final class GpuOptimizer {

    /**
     * GPU-related settings record.
     */
    public record GpuSettings(
        int antialiasing,        // 0=off, 2=2x, 4=4x, 8=8x
        float anisotropicFiltering, // 1.0 - 16.0
        int mipMapLevels,        // 0-16 mipmaps
        int textureQuality,      // 0=low, 1=medium, 2=high, 3=ultra
        boolean vSync,
        int maxFps,
        int shadowQuality
    ) {
        /**
         * Every GpuSettings passes through here, so out-of-range values are normalised, not
         * rejected. An unsupported AA level becomes 0, not the nearest level. maxFps has only a
         * lower bound.
         */
        public GpuSettings {
            if (antialiasing != 0 && antialiasing != 2 && antialiasing != 4 && antialiasing != 8) {
                antialiasing = 0;
            }
            if (anisotropicFiltering < 1.0f) anisotropicFiltering = 1.0f;
            if (anisotropicFiltering > 16.0f) anisotropicFiltering = 16.0f;
            if (mipMapLevels < 0) mipMapLevels = 0;
            if (mipMapLevels > 16) mipMapLevels = 16;
            if (textureQuality < 0) textureQuality = 0;
            if (textureQuality > 3) textureQuality = 3;
            if (maxFps < 1) maxFps = 1;
            if (shadowQuality < 0) shadowQuality = 0;
            if (shadowQuality > 3) shadowQuality = 3;
        }
    }

    /**
     * Settings is immutable. Each setter swaps in a whole new record that copies the other fields.
     */
    private GpuSettings settings;
    private int maxDrawCalls;
    private int drawCallBudget;
    private int recommendedStateChanges;
    private int currentStateChanges;

    public GpuOptimizer() {
        this.maxDrawCalls = 5000;
        this.drawCallBudget = 5000;
        this.recommendedStateChanges = 200;
        this.currentStateChanges = 0;
        this.settings = new GpuSettings(
            2,    // 2x antialiasing
            4.0f, // 4x anisotropic
            4,    // 4 mipmap levels
            2,    // high textures
            true, // vsync on
            120,  // max 120 fps
            1     // shadow quality 1
        );
    }

    /**
     * Set the maximum number of draw calls per frame.
     *
     * @param max maximum draw calls
     */
    public void setMaxDrawCalls(final int max) {
        this.maxDrawCalls = Math.max(100, Math.min(100000, max));
        // Changing the maximum also resets the budget. The cached state-change recommendation is
        // not refreshed until recommendStateChanges is called again.
        this.drawCallBudget = this.maxDrawCalls;
    }

    /**
     * Get the current draw call budget.
     *
     * @return draw call budget per frame
     */
    public int getDrawCallBudget() {
        return drawCallBudget;
    }

    /**
     * Recommend the number of state changes before batching is needed.
     *
     * @return recommended max state changes per frame
     */
    public int recommendStateChanges() {
        // Recommendations based on GPU budget
        int budget = drawCallBudget;
        int recommended;

        if (budget < 1000) {
            recommended = 50;
        } else if (budget < 3000) {
            recommended = 100;
        } else if (budget < 5000) {
            recommended = 200;
        } else {
            recommended = 300;
        }

        // Cap at a quarter of the draw call budget, with a floor of 20
        recommended = Math.min(recommended, budget / 4);
        // getStateChangeBudget and isStateBudgetExceeded read this cached value, which starts at
        // 200.
        this.recommendedStateChanges = Math.max(20, recommended);

        return recommendedStateChanges;
    }

    /**
     * Set anti-aliasing level.
     *
     * @param level 0=off, 2=2x, 4=4x, 8=8x
     */
    public void setAntialiasing(final int level) {
        int validated = level;
        if (validated != 0 && validated != 2 && validated != 4 && validated != 8) {
            validated = 0;
        }

        this.settings = new GpuSettings(
            validated,
            settings.anisotropicFiltering(),
            settings.mipMapLevels(),
            settings.textureQuality(),
            settings.vSync(),
            settings.maxFps(),
            settings.shadowQuality()
        );
    }

    /**
     * Get current anti-aliasing level.
     *
     * @return 0, 2, 4, or 8
     */
    public int getAntialiasing() {
        return settings.antialiasing();
    }

    /**
     * Set anisotropic filtering level.
     *
     * @param level 1.0 to 16.0
     */
    public void setAnisotropicFiltering(final float level) {
        float clamped = Math.max(1.0f, Math.min(16.0f, level));
        this.settings = new GpuSettings(
            settings.antialiasing(),
            clamped,
            settings.mipMapLevels(),
            settings.textureQuality(),
            settings.vSync(),
            settings.maxFps(),
            settings.shadowQuality()
        );
    }

    /**
     * Set number of mipmap levels.
     *
     * @param levels 0-16 mipmaps
     */
    public void setMipMapLevels(final int levels) {
        int clamped = Math.max(0, Math.min(16, levels));
        this.settings = new GpuSettings(
            settings.antialiasing(),
            settings.anisotropicFiltering(),
            clamped,
            settings.textureQuality(),
            settings.vSync(),
            settings.maxFps(),
            settings.shadowQuality()
        );
    }

    /**
     * Set texture quality level.
     *
     * @param quality 0=low, 1=medium, 2=high, 3=ultra
     */
    public void setTextureQuality(final int quality) {
        int clamped = Math.max(0, Math.min(3, quality));
        this.settings = new GpuSettings(
            settings.antialiasing(),
            settings.anisotropicFiltering(),
            settings.mipMapLevels(),
            clamped,
            settings.vSync(),
            settings.maxFps(),
            settings.shadowQuality()
        );
    }

    /**
     * Optimize GPU settings for a given performance profile.
     * Maps profile to GPU settings.
     *
     * @param profile the target performance profile
     */
    public void optimizeForProfile(final PerformanceProfile profile) {
        // Map profile settings to GPU settings
        int aa = profile.antiAliasing();
        int texQuality = profile.textureQuality();
        int shadowQuality = profile.shadowQuality();

        // Profile values are clamped by the record constructor. Filtering and mipmaps keep their
        // old values until the next rebuild below.
        this.settings = new GpuSettings(
            aa,
            settings.anisotropicFiltering(),
            settings.mipMapLevels(),
            texQuality,
            profile.vsync(),
            profile.maxFps(),
            shadowQuality
        );

        // Adjust anisotropic filtering and mipmaps based on texture quality
        float afLevel;
        int mipMaps;
        // Switches on the unclamped profile value, so anything outside 0..3 takes the default
        // branch. The stored texture quality is still clamped to 0..3.
        switch (texQuality) {
            case 0 -> { afLevel = 1.0f; mipMaps = 0; } // low
            case 1 -> { afLevel = 2.0f; mipMaps = 2; } // medium
            case 2 -> { afLevel = 4.0f; mipMaps = 4; } // high
            case 3 -> { afLevel = 8.0f; mipMaps = 8; } // ultra
            default -> { afLevel = 2.0f; mipMaps = 2; }
        }

        // Reads AA, vsync, maxFps and shadows back from the record just built, so they keep their
        // clamped profile values.
        this.settings = new GpuSettings(
            settings.antialiasing(),
            afLevel,
            mipMaps,
            texQuality,
            settings.vSync(),
            settings.maxFps(),
            settings.shadowQuality()
        );

        // Set draw call budget based on render distance
        int drawCallBudget;
        if (profile.renderDistance() <= 2) {
            drawCallBudget = 500;
        } else if (profile.renderDistance() <= 4) {
            drawCallBudget = 1000;
        } else if (profile.renderDistance() <= 8) {
            drawCallBudget = 3000;
        } else if (profile.renderDistance() <= 12) {
            drawCallBudget = 5000;
        } else {
            drawCallBudget = 8000;
        }

        // Goes through setMaxDrawCalls so the 100..100000 clamp applies. Call
        // recommendStateChanges afterwards to update the state-change budget.
        setMaxDrawCalls(drawCallBudget);
    }

    /**
     * Get current GPU settings.
     *
     * @return GpuSettings record
     */
    public GpuSettings getSettings() {
        return settings;
    }

    /**
     * Signal from renderer about how many state changes occurred last frame.
     *
     * @param count the number of state changes
     */
    public void updateStateChangeCount(final int count) {
        this.currentStateChanges = count;
    }

    /**
     * Get the last measured state change count.
     *
     * @return state changes per frame
     */
    public int getCurrentStateChanges() {
        return currentStateChanges;
    }

    /**
     * Get the recommended state change budget.
     *
     * @return recommended max state changes per frame
     */
    public int getStateChangeBudget() {
        return recommendedStateChanges;
    }

    /**
     * Check if state changes exceed the budget.
     *
     * @return true if over budget
     */
    public boolean isStateBudgetExceeded() {
        // This compares against the last computed recommendation, not one derived from the current
        // draw-call budget.
        return currentStateChanges > recommendedStateChanges;
    }
}
