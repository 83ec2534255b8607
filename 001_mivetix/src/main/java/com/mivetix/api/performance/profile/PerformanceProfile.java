package com.mivetix.api.performance.profile;

/**
 * A named set of graphics settings. Quality levels run from 0 (off or low) to 3 (ultra);
 * antiAliasing is the sample count (0, 2, 4 or 8); render distance is in chunks and the culling
 * range in blocks.
 */
public record PerformanceProfile(String name, int renderDistance, int targetFps, int maxFps,
                                 boolean vsync, double particlesMultiplier, int shadowQuality,
                                 int antiAliasing, int textureQuality, int entityCullingRange) {

    public static final PerformanceProfile ULTRA_LOW =
            new PerformanceProfile("Ultra Low", 2, 30, 30, false, 0.1, 0, 0, 0, 32);
    public static final PerformanceProfile LOW =
            new PerformanceProfile("Low", 4, 30, 60, false, 0.3, 0, 0, 1, 64);
    public static final PerformanceProfile MEDIUM =
            new PerformanceProfile("Medium", 12, 60, 120, true, 0.6, 1, 2, 2, 128);
    public static final PerformanceProfile HIGH =
            new PerformanceProfile("High", 16, 120, 240, true, 0.8, 2, 4, 3, 192);
    public static final PerformanceProfile ULTRA =
            new PerformanceProfile("Ultra", 24, 144, 240, true, 1.0, 3, 8, 3, 256);
    /** Starts from the Medium settings; the player changes it. */
    public static final PerformanceProfile CUSTOM =
            new PerformanceProfile("Custom", 12, 60, 120, true, 0.6, 1, 2, 2, 128);

    /** Settings for weak machines: a render distance no longer than Low's. */
    public boolean isLowEnd() {
        return renderDistance <= LOW.renderDistance;
    }

    /** Settings for strong machines: a render distance at least High's. */
    public boolean isHighEnd() {
        return renderDistance >= HIGH.renderDistance;
    }

    public PerformanceProfile withTargetFps(int fps) {
        return new PerformanceProfile(name, renderDistance, fps, maxFps, vsync, particlesMultiplier,
                shadowQuality, antiAliasing, textureQuality, entityCullingRange);
    }

    public PerformanceProfile withRenderDistance(int chunks) {
        return new PerformanceProfile(name, chunks, targetFps, maxFps, vsync, particlesMultiplier,
                shadowQuality, antiAliasing, textureQuality, entityCullingRange);
    }
}
