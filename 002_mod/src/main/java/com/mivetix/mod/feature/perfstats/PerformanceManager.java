package com.mivetix.mod.feature.perfstats;

// SKELETON: to be replaced by the real implementation.
public class PerformanceManager {
    public static String getMemoryUsage() { return ""; }
    public static boolean isFpsOptimizerEnabled() { return false; }
    public static void setFpsOptimizer(boolean v) { }
    public static boolean isEntityCullingEnabled() { return false; }
    public static void setEntityCulling(boolean v) { }
    public static boolean isParticleReductionEnabled() { return false; }
    public static void setParticleReduction(boolean v) { }
}
