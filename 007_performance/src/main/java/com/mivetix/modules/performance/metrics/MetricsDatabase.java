/*
 * Keeps a bounded, timestamped history of named metric samples, along with running per-session
 * aggregates and benchmark scores, and can write all of it to a hand-built JSON text file and read
 * that file back. recordFrame and recordMetric store each sample in the metric's ring buffer. They
 * then feed it to updateAggregates, which folds only four specific keys into sums, counts and FPS
 * min/max. getSessionMetrics and getSummary turn those sums into averages. startSession resets the
 * aggregates and benchmarks but keeps the stored points. clearMetrics wipes both, and
 * importMetrics relies on it before parsing.
 */
package com.mivetix.modules.performance.metrics;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 本地指标数据库。
 *
 * <p>存储和管理所有性能指标的历史数据。
 * 支持聚合查询、数据导出和会话管理。</p>
 */
public final class MetricsDatabase {

    /**
     * Once a metric's buffer holds this many points, each new point overwrites that metric's
     * oldest one.
     */
    private static final int MAX_POINTS_PER_METRIC = 10000;

    /**
     * Holds one ring buffer per metric name, created on the first record or import of that name;
     * computeIfAbsent creates it at most once per name.
     */
    private final Map<String, MetricRingBuffer> metrics = new ConcurrentHashMap<>();
    /**
     * Its string form also serves as the session id in SessionMetrics and the summary.
     */
    private Instant sessionStart;
    /**
     * Stays null while the session is open; export then measures duration up to the current time
     * instead.
     */
    private Instant sessionEnd;
    /**
     * Only recordFrame increments this, so samples sent straight to recordMetric("fps", ...)
     * update the FPS averages but not the frame count.
     */
    private long totalFrames;
    private double avgFpsSum;
    private int fpsCount;
    /**
     * Double.MAX_VALUE marks "no FPS sample yet"; getSessionMetrics reports 0 in that case.
     */
    private double minFps;
    private double maxFps;
    private double avgFrameTimeSum;
    private int frameTimeCount;
    private double avgMemorySum;
    private int memoryCount;
    private double avgCpuSum;
    private int cpuCount;
    private final List<Double> benchmarks;

    public MetricsDatabase() {
        this.sessionStart = Instant.now();
        this.totalFrames = 0;
        this.avgFpsSum = 0;
        this.fpsCount = 0;
        this.minFps = Double.MAX_VALUE;
        this.maxFps = 0;
        this.avgFrameTimeSum = 0;
        this.frameTimeCount = 0;
        this.avgMemorySum = 0;
        this.memoryCount = 0;
        this.avgCpuSum = 0;
        this.cpuCount = 0;
        this.benchmarks = Collections.synchronizedList(new ArrayList<>());
    }

    /* ---------- 记录最新指标 ---------- */

    public void recordMetric(String name, Map<String, Double> values) {
        // Copies the caller's map into a LinkedHashMap, so later changes to the caller's map do
        // not reach the stored point, and export keeps its entry order.
        MetricPoint point = new MetricPoint(name, Instant.now(), new LinkedHashMap<>(values));
        metrics.computeIfAbsent(name, k -> new MetricRingBuffer(MAX_POINTS_PER_METRIC))
                .add(point);
        updateAggregates(name, values);
    }

    private void updateAggregates(String name, Map<String, Double> values) {
        for (Map.Entry<String, Double> entry : values.entrySet()) {
            // Each aggregate key is the metric name, a dot, and the value key; e.g. recordFrame
            // yields "fps.fps" and "fps.frameTimeMs". Any other key is only kept in the buffer.
            String key = name + "." + entry.getKey();
            switch (key) {
                case "fps.fps" -> {
                    double v = entry.getValue();
                    avgFpsSum += v;
                    fpsCount++;
                    if (v < minFps) minFps = v;
                    if (v > maxFps) maxFps = v;
                }
                case "fps.frameTimeMs" -> {
                    avgFrameTimeSum += entry.getValue();
                    frameTimeCount++;
                }
                case "memory.heapUsedMb" -> {
                    avgMemorySum += entry.getValue();
                    memoryCount++;
                }
                case "cpu.usagePercent" -> {
                    avgCpuSum += entry.getValue();
                    cpuCount++;
                }
                default -> { }
            }
        }
    }

    /* ---------- 查询 ---------- */

    public List<MetricPoint> getMetric(String name, int lastCount) {
        // An unknown name gives an empty immutable list rather than null.
        MetricRingBuffer buf = metrics.get(name);
        if (buf == null) return List.of();
        // A lastCount above the stored size returns every point; a negative lastCount reaches the
        // ArrayList constructor, which throws IllegalArgumentException.
        return buf.getLast(lastCount);
    }

    public List<MetricPoint> getMetricRange(String name, Instant start, Instant end) {
        MetricRingBuffer buf = metrics.get(name);
        if (buf == null) return List.of();
        return buf.getRange(start, end);
    }

    /* ---------- 会话管理 ---------- */

    public SessionMetrics getSessionMetrics() {
        // Each average is sum divided by count, or 0 with no samples; e.g. FPS samples 30 and 60
        // give 90 / 2 = 45.
        double avgFps = fpsCount > 0 ? avgFpsSum / fpsCount : 0;
        double effectiveMinFps = minFps == Double.MAX_VALUE ? 0 : minFps;
        double avgFrameTime = frameTimeCount > 0 ? avgFrameTimeSum / frameTimeCount : 0;
        double avgMem = memoryCount > 0 ? avgMemorySum / memoryCount : 0;
        double avgCpu = cpuCount > 0 ? avgCpuSum / cpuCount : 0;
        // ended is an empty string while the session is open; benchmarks is a snapshot copy, so
        // later scores do not alter it.
        return new SessionMetrics(
                sessionStart.toString(),
                sessionEnd != null ? sessionEnd.toString() : "",
                totalFrames,
                avgFps,
                effectiveMinFps,
                maxFps,
                avgFrameTime,
                avgMem,
                avgCpu,
                List.copyOf(benchmarks)
        );
    }

    /**
     * Stored points from earlier sessions stay in the buffers and remain queryable and exportable;
     * only the session times, aggregates and benchmarks restart.
     */
    public void startSession() {
        this.sessionStart = Instant.now();
        this.sessionEnd = null;
        this.totalFrames = 0;
        this.avgFpsSum = 0;
        this.fpsCount = 0;
        this.minFps = Double.MAX_VALUE;
        this.maxFps = 0;
        this.avgFrameTimeSum = 0;
        this.frameTimeCount = 0;
        this.avgMemorySum = 0;
        this.memoryCount = 0;
        this.avgCpuSum = 0;
        this.cpuCount = 0;
        this.benchmarks.clear();
    }

    /**
     * Calling this again overwrites the end time, and a later startSession clears it.
     */
    public void endSession() {
        this.sessionEnd = Instant.now();
    }

    /**
     * Counts the frame before recording, so totalFrames matches the number of recordFrame calls.
     */
    public void recordFrame(double fps, double frameTimeMs) {
        totalFrames++;
        Map<String, Double> values = new LinkedHashMap<>();
        values.put("fps", fps);
        values.put("frameTimeMs", frameTimeMs);
        recordMetric("fps", values);
    }

    /* ---------- 基准测试 ---------- */

    public void recordBenchmark(double score) {
        benchmarks.add(score);
    }

    /* ---------- 导出 ---------- */

    public void exportMetrics(Path file) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("{\n");
        sb.append("  \"session\": {\n");
        sb.append("    \"start\": \"").append(sessionStart.toString()).append("\",\n");
        sb.append("    \"end\": \"").append(sessionEnd != null ? sessionEnd.toString() : "").append("\",\n");
        // Measures from the session start to the end time, or to now if endSession has not been
        // called.
        sb.append("    \"durationMs\": ").append(
                Duration.between(sessionStart, sessionEnd != null ? sessionEnd : Instant.now()).toMillis()
        ).append("\n");
        sb.append("  },\n");
        sb.append("  \"metrics\": {\n");

        // Counts metrics written so far, so a comma goes after every array except the last one.
        int metricIdx = 0;
        for (Map.Entry<String, MetricRingBuffer> entry : metrics.entrySet()) {
            sb.append("    \"").append(escapeJson(entry.getKey())).append("\": [\n");
            // Points come oldest first, so the file lists each metric in recording order.
            List<MetricPoint> points = entry.getValue().getAll();
            for (int i = 0; i < points.size(); i++) {
                MetricPoint p = points.get(i);
                sb.append("      { \"timestamp\": \"").append(p.timestamp.toString()).append("\", ");
                sb.append("\"values\": { ");
                int vIdx = 0;
                for (Map.Entry<String, Double> v : p.values.entrySet()) {
                    sb.append("\"").append(escapeJson(v.getKey())).append("\": ").append(v.getValue());
                    vIdx++;
                    if (vIdx < p.values.size()) sb.append(", ");
                }
                sb.append(" } }");
                // Adds a comma between points but none after the last point.
                if (i < points.size() - 1) sb.append(",");
                sb.append("\n");
            }
            sb.append("    ]");
            metricIdx++;
            if (metricIdx < metrics.size()) sb.append(",");
            sb.append("\n");
        }

        sb.append("  }\n");
        sb.append("}\n");

        // Files.writeString creates the file or truncates an existing one, writing UTF-8.
        Files.writeString(file, sb.toString());
    }

    public void importMetrics(Path file) throws IOException {
        // The file is read before anything is cleared, so a read failure leaves current data
        // untouched. clearMetrics then starts a fresh session; the file's start and end are not
        // restored.
        String content = Files.readString(file);
        clearMetrics();
        parseJsonMetrics(content);
    }

    private void parseJsonMetrics(String json) {
        // Simple JSON parser for our specific format
        int metricsStart = json.indexOf("\"metrics\"");
        if (metricsStart < 0) return;

        // Takes the first brace after the "metrics" key and walks forward, counting brace depth to
        // find its matching close.
        int braceStart = json.indexOf("{", metricsStart);
        if (braceStart < 0) return;

        int depth = 0;
        for (int i = braceStart; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '{') depth++;
            else if (c == '}') {
                depth--;
                if (depth == 0) {
                    String metricsSection = json.substring(braceStart + 1, i);
                    parseMetricsSection(metricsSection);
                    break;
                }
            }
        }
    }

    private void parseMetricsSection(String section) {
        // Splits on a closing quote, colon and '['. Given \n "fps": [ A ],\n "mem": [ B ], the
        // pieces are \n "fps, then A ],\n "mem, then B ]. Each piece except the last ends with a
        // metric name after its final quote, and the next piece holds that metric's points.
        String[] metricBlocks = section.split("\"\\s*:\\s*\\[");
        for (int i = 0; i < metricBlocks.length - 1; i++) {
            String block = metricBlocks[i];
            int nameEnd = block.length();
            int nameStart = block.lastIndexOf('"');
            if (nameStart < 0) continue;
            String metricName = block.substring(nameStart + 1, nameEnd);

            String pointsBlock = metricBlocks[i + 1];
            // The first ']' in the following piece closes that metric's point array.
            int arrayEnd = pointsBlock.indexOf("]");
            if (arrayEnd < 0) continue;
            String pointsSection = pointsBlock.substring(0, arrayEnd);

            parseMetricPoints(metricName, pointsSection);
        }
    }

    /**
     * Every top-level {...} object in the array becomes one point; a parse exception drops only
     * that object.
     */
    private void parseMetricPoints(String metricName, String section) {
        int idx = 0;
        while (idx < section.length()) {
            int objStart = section.indexOf("{", idx);
            if (objStart < 0) break;
            int objEnd = findMatchingBrace(section, objStart);
            if (objEnd < 0) break;

            try {
                MetricPoint point = parsePoint(metricName, section.substring(objStart, objEnd + 1));
                // Imported points go straight into the buffers and bypass updateAggregates, so
                // session averages stay at their reset values. Past 10000 points, only the newest
                // remain.
                metrics.computeIfAbsent(metricName, k -> new MetricRingBuffer(MAX_POINTS_PER_METRIC))
                        .add(point);
            } catch (Exception ignored) {
                // Skip malformed entries
            }

            idx = objEnd + 1;
        }
    }

    private MetricPoint parsePoint(String name, String obj) {
        Map<String, Double> values = new LinkedHashMap<>();

        int tsIdx = obj.indexOf("\"timestamp\"");
        // A missing or unparsable timestamp still yields a point, stamped now and with no values,
        // and that point is added to the buffer.
        if (tsIdx < 0) return new MetricPoint(name, Instant.now(), values);

        // Skips the 11-character quoted key plus one character, then finds the quote opening the
        // timestamp value.
        int valStart = obj.indexOf("\"", tsIdx + 12);
        if (valStart < 0) return new MetricPoint(name, Instant.now(), values);
        int valEnd = obj.indexOf("\"", valStart + 1);
        if (valEnd < 0) return new MetricPoint(name, Instant.now(), values);

        String ts = obj.substring(valStart + 1, valEnd);
        Instant timestamp;
        try {
            // Instant.parse accepts the ISO-8601 form that export writes with Instant.toString.
            timestamp = Instant.parse(ts);
        } catch (Exception e) {
            return new MetricPoint(name, Instant.now(), values);
        }

        int valuesIdx = obj.indexOf("\"values\"");
        if (valuesIdx >= 0) {
            int vBraceStart = obj.indexOf("{", valuesIdx);
            if (vBraceStart >= 0) {
                // The values object is flat, so its first '}' closes it.
                int vBraceEnd = obj.indexOf("}", vBraceStart);
                if (vBraceEnd >= 0) {
                    String valsStr = obj.substring(vBraceStart + 1, vBraceEnd);
                    // E.g. "fps": 60.0, "frameTimeMs": 16.6 splits into pairs, then on ':' into
                    // keys with their quotes removed, giving fps=60.0 and frameTimeMs=16.6. A pair
                    // whose value is not a number is dropped.
                    String[] pairs = valsStr.split(",");
                    for (String pair : pairs) {
                        String[] kv = pair.split(":");
                        if (kv.length >= 2) {
                            String key = kv[0].trim().replaceAll("\"", "");
                            try {
                                double val = Double.parseDouble(kv[1].trim());
                                values.put(key, val);
                            } catch (NumberFormatException ignored) { }
                        }
                    }
                }
            }
        }

        return new MetricPoint(name, timestamp, values);
    }

    /**
     * Returns the index of the brace closing the '{' at start, counting nested braces, or -1 if
     * the string ends first.
     */
    private int findMatchingBrace(String s, int start) {
        int depth = 0;
        for (int i = start; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '{') depth++;
            else if (c == '}') {
                depth--;
                if (depth == 0) return i;
            }
        }
        return -1;
    }

    /* ---------- Utility ---------- */

    public void clearMetrics() {
        metrics.clear();
        // Resets the session too, so clearing also discards aggregates and benchmarks.
        startSession();
    }

    public Set<String> getMetricNames() {
        // Returns an immutable copy, so later recordings do not change it.
        return Set.copyOf(metrics.keySet());
    }

    public String getSummary() {
        SessionMetrics sm = getSessionMetrics();
        StringBuilder sb = new StringBuilder();
        sb.append("Session: ").append(sm.sessionId()).append("\n");
        // Duration is shown only after endSession; the Session line prints the start instant.
        if (sessionEnd != null) {
            sb.append("Duration: ").append(Duration.between(sessionStart, sessionEnd).toMillis()).append("ms\n");
        }
        sb.append("Total Frames: ").append(sm.totalFrames()).append("\n");
        sb.append("Avg FPS: ").append(String.format("%.1f", sm.avgFps())).append("\n");
        sb.append("FPS Range: ").append(String.format("%.0f - %.0f", sm.minFps(), sm.maxFps())).append("\n");
        sb.append("Avg Frame Time: ").append(String.format("%.2f", sm.avgFrameTimeMs())).append("ms\n");
        sb.append("Avg Memory: ").append(String.format("%.1f", sm.avgMemoryMb())).append("MB\n");
        sb.append("Avg CPU: ").append(String.format("%.1f", sm.avgCpuPercent())).append("%\n");
        // Counts metric names that have a buffer, including names loaded by import.
        sb.append("Metrics Tracked: ").append(metrics.size()).append("\n");
        sb.append("Benchmarks: ").append(sm.benchmarks().size());
        return sb.toString();
    }

    private String escapeJson(String s) {
        // Backslashes are doubled first, so the backslashes that escape quotes are not doubled
        // again.
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /* ========== Ring Buffer ========== */

    private static final class MetricRingBuffer {
        /**
         * A fixed circular array: head is the next slot to write, and size grows up to capacity
         * and then stays there.
         */
        private final MetricPoint[] data;
        private int head;
        private int size;
        private final int capacity;

        MetricRingBuffer(int capacity) {
            this.capacity = capacity;
            this.data = new MetricPoint[capacity];
            this.head = 0;
            this.size = 0;
        }

        void add(MetricPoint point) {
            data[head] = point;
            // E.g. with capacity 3, after 4 adds head is 1 and slot 0 holds the newest point,
            // having replaced the first.
            head = (head + 1) % capacity;
            if (size < capacity) size++;
        }

        List<MetricPoint> getLast(int count) {
            int limit = Math.min(count, size);
            List<MetricPoint> result = new ArrayList<>(limit);
            for (int i = 0; i < limit; i++) {
                // Walks backward from the newest point; adding capacity keeps the index
                // non-negative. With head 1 and capacity 3, i = 0, 1, 2 gives slots 0, 2, 1. The
                // list is reversed afterwards, so it runs oldest first.
                int idx = (head - 1 - i + capacity) % capacity;
                result.add(data[idx]);
            }
            Collections.reverse(result);
            return result;
        }

        List<MetricPoint> getRange(Instant start, Instant end) {
            List<MetricPoint> result = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                int idx = (head - 1 - i + capacity) % capacity;
                MetricPoint p = data[idx];
                // Both bounds are inclusive, and every stored point is scanned, since points are
                // stored in arrival order rather than indexed by time.
                if (p != null && !p.timestamp().isBefore(start) && !p.timestamp().isAfter(end)) {
                    result.add(p);
                }
            }
            Collections.reverse(result);
            return result;
        }

        List<MetricPoint> getAll() {
            return getLast(size);
        }
    }

    /* ========== Records ========== */

    public record MetricPoint(String name, Instant timestamp, Map<String, Double> values) { }

    /**
     * sessionId holds the session start instant as text, and ended holds the end instant or an
     * empty string.
     */
    public record SessionMetrics(
            String sessionId,
            String ended,
            long totalFrames,
            double avgFps,
            double minFps,
            double maxFps,
            double avgFrameTimeMs,
            double avgMemoryMb,
            double avgCpuPercent,
            List<Double> benchmarks
    ) { }
}
