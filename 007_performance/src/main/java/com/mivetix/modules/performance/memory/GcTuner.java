package com.mivetix.modules.performance.memory;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Recommends optimal JVM garbage collection settings.
 * <p>
 * Since JVM arguments are set at startup, this class analyzes the current
 * memory patterns and provides recommendations for optimal GC configuration.
 */
public final class GcTuner {

    /**
     * 1024 * 1024 = 1,048,576 bytes. GB is computed in long because MB is already long.
     */
    private static final long MB = 1024 * 1024;
    private static final long GB = 1024 * MB;

    private final MemoryMonitor memoryMonitor;
    /**
     * An empty list means analyze() has not run yet. computeRecommendations always returns at
     * least one entry.
     */
    private List<String> lastRecommendations;

    /**
     * Create a new garbage collection tuner.
     *
     * @param memoryMonitor the memory monitor to analyze GC patterns
     */
    public GcTuner(MemoryMonitor memoryMonitor) {
        this.memoryMonitor = memoryMonitor;
        this.lastRecommendations = new ArrayList<>();
    }

    /**
     * Analyze current memory state and produce GC recommendations.
     * <p>
     * This is the main entry point that collects metrics and generates suggestions.
     */
    public void analyze() {
        lastRecommendations = computeRecommendations();
    }

    /**
     * Returns recommended JVM arguments based on current analysis.
     * <p>
     * The returned list contains JVM options that should be used with:
     * {@code -Xmx}, {@code -Xms}, {@code -XX:+UseG1GC}, etc.
     *
     * @return list of recommended JVM argument strings
     */
    public List<String> recommendJvmArgs() {
        // Analysis happens lazily once. After that the stored result is reused until analyze() is
        // called directly.
        if (lastRecommendations.isEmpty()) {
            analyze();
        }
        // Returns a copy holding only JVM options, so callers cannot change the stored
        // recommendations.
        List<String> args = new ArrayList<>();
        for (String rec : lastRecommendations) {
            if (rec.startsWith("-")) {
                args.add(rec);
            }
        }
        return args;
    }

    /**
     * Get a human-readable GC recommendation string.
     *
     * @return multi-line recommendation message
     */
    public String getGcRecommendation() {
        if (lastRecommendations.isEmpty()) {
            analyze();
        }

        if (lastRecommendations.isEmpty()) {
            return "Current GC settings appear adequate.";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("Recommended JVM GC Settings:\n");
        for (String rec : lastRecommendations) {
            sb.append("  ").append(rec).append("\n");
        }
        return sb.toString().trim();
    }

    /**
     * Analyze memory patterns and compute recommendations.
     */
    private List<String> computeRecommendations() {
        List<String> recommendations = new ArrayList<>();

        double heapUsedMb = memoryMonitor.getHeapUsedMb();
        long maxMemory = Runtime.getRuntime().maxMemory();

        // Suggest a reasonable max heap -- minimum 512MB
        long recommendedXmxMb = estimateRecommendedXmx(heapUsedMb);
        // Integer division truncates. For example, 2,147,483,648 bytes gives 2048.
        long currentXmxMb = maxMemory / MB;

        // Only ever suggests raising the max heap, never lowering it.
        if (currentXmxMb < recommendedXmxMb) {
            recommendations.add("-Xmx" + recommendedXmxMb + "m");
        }

        // Suggest initial heap size -- typically half of max
        String currentXms = getJvmArg("Xms");
        if (currentXms == null || currentXms.isEmpty()) {
            // Half of the recommended max. For example, a recommended 1536 gives -Xms768m.
            long recommendedXmsMb = Math.max(256, recommendedXmxMb / 2);
            recommendations.add("-Xms" + recommendedXmsMb + "m");
        }

        // Suggest G1GC if no GC was identified or a legacy one is in use
        String currentGc = getCurrentGcType();
        // A null result (no recognised collector, or the MXBean lookup failed) is treated like a
        // legacy collector.
        if (currentGc == null || isLegacyGc(currentGc)) {
            recommendations.add("-XX:+UseG1GC");
        }

        // G1GC-specific tunables
        String pauseTarget = getJvmArg("MaxGCPauseMillis");
        if (pauseTarget == null || pauseTarget.isEmpty()) {
            recommendations.add("-XX:MaxGCPauseMillis=50");
        }

        // If the recommended heap is at most 4GB, suggest an initiating heap occupancy
        if (recommendedXmxMb <= 4096) {
            String initHeapOcc = getJvmArg("InitiatingHeapOccupancyPercent");
            if (initHeapOcc == null || initHeapOcc.isEmpty()) {
                recommendations.add("-XX:InitiatingHeapOccupancyPercent=45");
            }
        }

        // SoftRefLRU policy
        boolean hasSoftRefLru = System.getProperty("java.vm.info", "")
                .contains("SoftRefLRUPolicyMSPerMB");
        if (!hasSoftRefLru) {
            String softRefLru = getJvmArg("SoftRefLRUPolicyMSPerMB");
            if (softRefLru == null || softRefLru.isEmpty()) {
                recommendations.add("-XX:SoftRefLRUPolicyMSPerMB=10000");
            }
        }

        // If we got no recommendations, state that
        if (recommendations.isEmpty()) {
            // This entry keeps the list non-empty. It is not a JVM option, so recommendJvmArgs
            // leaves it out.
            recommendations.add("Current settings are optimal. No changes recommended.");
        }

        return recommendations;
    }

    /**
     * Estimate a reasonable max heap size based on current usage.
     * <p>
     * Heuristic: max heap = 1.5x current used, with a minimum of 512 MB, rounded up
     * to 128 MB below 1 GB, to 256 MB below 4 GB, and to 512 MB otherwise.
     *
     * @param heapUsedMb current heap in MB
     * @return recommended -Xmx in MB
     */
    private long estimateRecommendedXmx(double heapUsedMb) {
        // Add headroom: 1.5x current usage
        double headroomFactor = 1.5;
        // The cast truncates toward zero. For example, 700.9 MB used becomes 1051.
        long recommended = (long) (heapUsedMb * headroomFactor);

        // Enforce a minimum heap
        long minHeap = 512;
        if (recommended < minHeap) recommended = minHeap;

        // Round up to a step that grows with the heap size
        if (recommended < 1024) {
            // Rounding examples: 700 becomes 768 (128 step), 1500 becomes 1536 (256 step), and
            // 5000 becomes 5120 (512 step). Exact multiples such as 512 stay unchanged.
            recommended = (recommended + 127) / 128 * 128;
        } else if (recommended < 4096) {
            recommended = (recommended + 255) / 256 * 256;
        } else {
            recommended = (recommended + 511) / 512 * 512;
        }

        return recommended;
    }

    /**
     * Get the type of the current garbage collector.
     *
     * @return GC type name (G1, ZGC, Shenandoah, Parallel, etc.)
     */
    private String getCurrentGcType() {
        try {
            List<GarbageCollectorMXBean> gcBeans = ManagementFactory.getGarbageCollectorMXBeans();
            // Beans are checked in order, and the first name containing a known marker decides the
            // result. If no name matches, the method returns null.
            for (GarbageCollectorMXBean bean : gcBeans) {
                String name = bean.getName();
                if (name.contains("G1")) return "G1";
                if (name.contains("ZGC")) return "ZGC";
                if (name.contains("Shenandoah")) return "Shenandoah";
                if (name.contains("ParNew") || name.contains("Parallel")) return "Parallel";
                if (name.contains("ConcurrentMarkSweep") || name.contains("CMS")) return "CMS";
                if (name.contains("Serial")) return "Serial";
            }
        } catch (Exception e) {
            // Ignore
        }
        return null;
    }

    /**
     * Check if the given GC is considered a legacy/suboptimal choice.
     */
    private boolean isLegacyGc(String gcType) {
        return "Serial".equals(gcType) || "CMS".equals(gcType);
    }

    /**
     * Get a JVM argument value by name.
     *
     * @param argName the argument name without "-"
     * @return the value, or null if not set
     */
    private String getJvmArg(String argName) {
        List<String> args = ManagementFactory.getRuntimeMXBean().getInputArguments();
        for (String arg : args) {
            // Options such as -Xms512m carry their value directly after the name
            if (argName.startsWith("X") && arg.startsWith("-" + argName)) {
                return arg.substring(argName.length() + 1);
            }
            if (arg.startsWith("-X" + argName + ":")) {
                return arg.substring(arg.indexOf(':') + 1);
            }
            // Boolean flags map to "true" or "false" rather than to a value.
            if (arg.startsWith("-XX:+" + argName)) {
                return "true";
            }
            if (arg.startsWith("-XX:-" + argName)) {
                return "false";
            }
            // Returns everything after the first '='. For example, "-XX:MaxGCPauseMillis=50" gives
            // "50".
            if (arg.startsWith("-XX:" + argName + "=")) {
                return arg.substring(arg.indexOf('=') + 1);
            }
        }
        // Also check system properties as a fallback
        Properties sysProps = System.getProperties();
        // For example, "MaxGCPauseMillis" is looked up as the property "jdk.gc.MaxGCPauseMillis".
        String propName = "jdk.gc." + argName.replace("+", "").replace("-", "");
        return sysProps.getProperty(propName);
    }

    /**
     * Returns whether the G1 garbage collector is in use.
     */
    public boolean isUsingG1Gc() {
        return "G1".equals(getCurrentGcType());
    }

    /**
     * Get JVM and GC info summary.
     */
    public String getJvmInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append("Java: ").append(System.getProperty("java.version")).append("\n");
        sb.append("VM: ").append(System.getProperty("java.vm.name"))
                .append(" ").append(System.getProperty("java.vm.version")).append("\n");
        // Each call scans the collector beans again, so the type is looked up twice here.
        sb.append("GC: ").append(getCurrentGcType() != null ? getCurrentGcType() : "Unknown").append("\n");
        sb.append("Max Heap: ").append(String.format("%.0f MB", memoryMonitor.getHeapMaxMb()));
        return sb.toString();
    }

    @Override
    public String toString() {
        return "GcTuner[recommendations=" + lastRecommendations.size() + "]";
    }
}
