/*
 * Turns one dashboard snapshot, plus hardware, VRAM, GPU-settings and benchmark data, into
 * performance reports: a JSON file, a CSV made by the dashboard, an HTML page and a plain-text
 * summary string. Each export method reads the snapshot once at its start, so the snapshot fields
 * in one report agree with each other. VRAM figures come straight from the monitor while the
 * report is built. The benchmark list is stored as the caller's own reference, so later changes to
 * it show up in later reports. export runs the three file writers in turn into one directory.
 */
package com.mivetix.modules.performance.report;

import com.mivetix.api.performance.benchmark.BenchmarkSuite;
import com.mivetix.api.performance.hardware.HardwareInfo;
import com.mivetix.modules.performance.dashboard.PerformanceDashboard;
import com.mivetix.modules.performance.gpu.GpuOptimizer;
import com.mivetix.modules.performance.memory.MemoryMonitor;
import com.mivetix.modules.performance.vram.VramMonitor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

public final class PerfReportExporter {

    private final PerformanceDashboard dashboard;
    private final MemoryMonitor memoryMonitor;
    private final HardwareInfo hardwareInfo;
    private final VramMonitor vramMonitor;
    private final GpuOptimizer gpuOptimizer;
    /**
     * Read on every export; an empty list yields an empty benchmarks array and table.
     */
    private final List<BenchmarkSuite.BenchmarkResult> benchmarkResults;

    public PerfReportExporter(PerformanceDashboard dashboard, MemoryMonitor memoryMonitor,
                               HardwareInfo hardwareInfo, VramMonitor vramMonitor,
                               GpuOptimizer gpuOptimizer,
                               List<BenchmarkSuite.BenchmarkResult> benchmarkResults) {
        this.dashboard = dashboard;
        this.memoryMonitor = memoryMonitor;
        this.hardwareInfo = hardwareInfo;
        this.vramMonitor = vramMonitor;
        this.gpuOptimizer = gpuOptimizer;
        this.benchmarkResults = benchmarkResults;
    }

    public void export(Path outputDir) throws IOException {
        // The directory must exist before the writers run. The three files are written in order,
        // and an IOException from one stops the ones after it.
        Files.createDirectories(outputDir);
        exportJson(outputDir.resolve("performance_report.json"));
        exportCsv(outputDir.resolve("performance_report.csv"));
        exportHtml(outputDir.resolve("performance_report.html"));
    }

    /**
     * Builds the JSON text by hand. String values go through escapeJson and numbers and booleans
     * are appended raw, so the number format does not depend on the locale.
     */
    public void exportJson(Path file) throws IOException {
        var snapshot = dashboard.getSnapshot();
        StringBuilder json = new StringBuilder();
        json.append("{\n");
        json.append("  \"reportType\": \"performance\",\n");
        json.append("  \"timestamp\": ").append(snapshot.timestamp()).append(",\n");
        // The raw epoch milliseconds and a readable local-time form of the same moment are written
        // side by side.
        json.append("  \"timestampIso\": \"").append(formatTimestamp(snapshot.timestamp())).append("\",\n");

        // Frame timing
        json.append("  \"profile\": {\n");
        json.append("    \"fps\": ").append(snapshot.fps()).append(",\n");
        json.append("    \"frameTimeMs\": ").append(snapshot.frameTimeMs()).append("\n");
        json.append("  },\n");

        // Metrics
        json.append("  \"metrics\": {\n");
        json.append("    \"cpuUsage\": ").append(snapshot.cpuUsage()).append(",\n");
        json.append("    \"gpuUsage\": ").append(snapshot.gpuUsage()).append(",\n");
        json.append("    \"memoryUsedMb\": ").append(snapshot.memoryUsedMb()).append(",\n");
        json.append("    \"memoryTotalMb\": ").append(snapshot.memoryTotalMb()).append(",\n");
        json.append("    \"memoryUsagePercent\": ").append(snapshot.memoryUsagePercent()).append(",\n");
        // VRAM comes from the monitor rather than the snapshot, so it may be read slightly later
        // than the other metrics.
        json.append("    \"vramUsedMb\": ").append(vramMonitor.getUsedMb()).append(",\n");
        json.append("    \"vramTotalMb\": ").append(vramMonitor.getTotalMb()).append(",\n");
        json.append("    \"chunkCount\": ").append(snapshot.chunkCount()).append(",\n");
        json.append("    \"entityCount\": ").append(snapshot.entityCount()).append(",\n");
        json.append("    \"drawCalls\": ").append(snapshot.drawCalls()).append(",\n");
        json.append("    \"tickTimeMs\": ").append(snapshot.tickTimeMs()).append(",\n");
        json.append("    \"gcCount\": ").append(snapshot.gcCount()).append("\n");
        json.append("  },\n");

        // Hardware
        json.append("  \"hardware\": {\n");
        json.append("    \"cpu\": \"").append(escapeJson(hardwareInfo.cpuName())).append("\",\n");
        json.append("    \"cpuCores\": ").append(hardwareInfo.cpuCores()).append(",\n");
        json.append("    \"gpu\": \"").append(escapeJson(hardwareInfo.gpuName())).append("\",\n");
        json.append("    \"gpuVendor\": \"").append(escapeJson(hardwareInfo.gpuVendor())).append("\",\n");
        json.append("    \"gpuMemoryMb\": ").append(hardwareInfo.gpuMemoryMb()).append(",\n");
        json.append("    \"totalRamMb\": ").append(hardwareInfo.totalRamMb()).append(",\n");
        json.append("    \"os\": \"").append(escapeJson(hardwareInfo.osName())).append("\"\n");
        json.append("  },\n");

        // Benchmarks
        json.append("  \"benchmarks\": [\n");
        for (int i = 0; i < benchmarkResults.size(); i++) {
            var r = benchmarkResults.get(i);
            json.append("    {\n");
            json.append("      \"name\": \"").append(escapeJson(r.name())).append("\",\n");
            json.append("      \"avgMs\": ").append(r.avgMs()).append(",\n");
            json.append("      \"opsPerSec\": ").append(r.opsPerSec()).append(",\n");
            json.append("      \"passed\": ").append(r.passed()).append("\n");
            // A comma follows every entry but the last, keeping the array valid: with three
            // results, commas follow index 0 and 1 only.
            json.append("    }").append(i < benchmarkResults.size() - 1 ? "," : "").append("\n");
        }
        json.append("  ]\n");

        json.append("}\n");
        // Files.writeString writes UTF-8 and replaces any existing file.
        Files.writeString(file, json.toString());
    }

    public void exportCsv(Path file) throws IOException {
        // The CSV layout and content are entirely the dashboard's.
        dashboard.exportCsv(file);
    }

    /**
     * Returns the same page text it writes, so a caller can display it without reading the file
     * back.
     */
    public String exportHtml(Path file) throws IOException {
        var s = dashboard.getSnapshot();
        var gs = gpuOptimizer.getSettings();

        StringBuilder html = new StringBuilder();
        html.append("<!DOCTYPE html>\n<html lang=\"en\">\n<head>\n");
        html.append("<meta charset=\"UTF-8\">\n");
        html.append("<title>Hero Client - Performance Report</title>\n");
        html.append("<style>\n");
        html.append("body{font-family:monospace;background:#1a1a2e;color:#e0e0e0;padding:20px;}\n");
        html.append("h1,h2{color:#00d4aa;}\n");
        html.append("table{border-collapse:collapse;width:100%;margin:10px 0;}\n");
        html.append("th,td{border:1px solid #333;padding:8px;text-align:left;}\n");
        html.append("th{background:#16213e;color:#00d4aa;}\n");
        html.append("tr:nth-child(even){background:#16213e;}\n");
        html.append(".passed{color:#00d4aa;}.failed{color:#ff6b6b;}\n");
        html.append(".section{margin:20px 0;}\n");
        html.append("</style>\n</head>\n<body>\n");
        html.append("<h1>Hero Client Performance Report</h1>\n");
        html.append("<p>Generated: ").append(formatTimestamp(s.timestamp())).append("</p>\n");

        // Performance snapshot
        html.append("<div class=\"section\"><h2>Performance Snapshot</h2>\n");
        html.append("<table><tr><th>Metric</th><th>Value</th></tr>\n");
        // String.format uses the default locale, so decimals here may print with a comma
        // separator, unlike the JSON. Doubled %% prints a literal percent sign.
        addRow(html, "FPS", String.format("%.1f", s.fps()));
        addRow(html, "Frame Time", String.format("%.2f ms", s.frameTimeMs()));
        addRow(html, "CPU Usage", String.format("%.1f%%", s.cpuUsage()));
        addRow(html, "GPU Usage", String.format("%.1f%%", s.gpuUsage()));
        addRow(html, "Memory", String.format("%.1f / %.1f MB (%.1f%%)",
                s.memoryUsedMb(), s.memoryTotalMb(), s.memoryUsagePercent()));
        addRow(html, "VRAM", String.format("%d / %d MB (%.1f%%)",
                vramMonitor.getUsedMb(), vramMonitor.getTotalMb(), vramMonitor.getUsagePercent()));
        addRow(html, "Chunks", String.valueOf(s.chunkCount()));
        addRow(html, "Entities", String.valueOf(s.entityCount()));
        addRow(html, "Draw Calls", String.valueOf(s.drawCalls()));
        addRow(html, "Particles", String.valueOf(s.particleCount()));
        addRow(html, "GC Count", String.valueOf(s.gcCount()));
        addRow(html, "Tick Time", s.tickTimeMs() + " ms");
        html.append("</table></div>\n");

        // Hardware info
        html.append("<div class=\"section\"><h2>Hardware</h2>\n");
        html.append("<table><tr><th>Component</th><th>Details</th></tr>\n");
        // Hardware strings may contain markup characters; addRow escapes each value, but not its
        // label.
        addRow(html, "CPU", hardwareInfo.cpuName());
        addRow(html, "Cores", String.valueOf(hardwareInfo.cpuCores()));
        addRow(html, "GPU", hardwareInfo.gpuName());
        addRow(html, "GPU Vendor", hardwareInfo.gpuVendor());
        addRow(html, "VRAM", hardwareInfo.gpuMemoryMb() + " MB");
        addRow(html, "System RAM", hardwareInfo.totalRamMb() + " MB");
        addRow(html, "OS", hardwareInfo.osName() + " " + hardwareInfo.osArch());
        addRow(html, "Java", hardwareInfo.javaVersion());
        html.append("</table></div>\n");

        // GPU Settings
        html.append("<div class=\"section\"><h2>GPU Settings</h2>\n");
        html.append("<table><tr><th>Setting</th><th>Value</th></tr>\n");
        // The anti-aliasing value is shown as a sample count with an x suffix, e.g. 4 becomes
        // "4x".
        addRow(html, "Anti-Aliasing", gs.antialiasing() + "x");
        addRow(html, "Anisotropic Filtering", String.format("%.0fx", gs.anisotropicFiltering()));
        addRow(html, "Mip Map Levels", String.valueOf(gs.mipMapLevels()));
        addRow(html, "Texture Quality", String.valueOf(gs.textureQuality()));
        addRow(html, "V-Sync", String.valueOf(gs.vSync()));
        addRow(html, "Max FPS", String.valueOf(gs.maxFps()));
        addRow(html, "Shadow Quality", String.valueOf(gs.shadowQuality()));
        html.append("</table></div>\n");

        // Benchmarks
        html.append("<div class=\"section\"><h2>Benchmark Results</h2>\n");
        html.append("<table><tr><th>Test</th><th>Avg (ms)</th><th>Min (ms)</th><th>Max (ms)</th><th>Ops/s</th><th>Status</th></tr>\n");
        // Benchmark rows are built inline rather than with addRow because they have six cells; the
        // name is escaped here, while numbers and the status need no escaping.
        for (var r : benchmarkResults) {
            html.append("<tr>");
            html.append("<td>").append(escapeHtml(r.name())).append("</td>");
            html.append("<td>").append(String.format("%.3f", r.avgMs())).append("</td>");
            html.append("<td>").append(String.format("%.3f", r.minMs())).append("</td>");
            html.append("<td>").append(String.format("%.3f", r.maxMs())).append("</td>");
            html.append("<td>").append(String.format("%.1f", r.opsPerSec())).append("</td>");
            // The class name and the label come from the same passed flag, so the colour in the
            // stylesheet always matches PASS or FAIL.
            html.append("<td class=\"").append(r.passed() ? "passed" : "failed").append("\">")
                    .append(r.passed() ? "PASS" : "FAIL").append("</td>");
            html.append("</tr>\n");
        }
        html.append("</table></div>\n");

        html.append("</body>\n</html>");

        String result = html.toString();
        Files.writeString(file, result);
        return result;
    }

    /**
     * Builds the same sections as the HTML report as plain text and returns them without writing
     * any file. No escaping is applied, since nothing interprets markup here.
     */
    public String exportSummary() {
        var s = dashboard.getSnapshot();
        var gs = gpuOptimizer.getSettings();

        StringBuilder sb = new StringBuilder();
        sb.append("========================================\n");
        sb.append("  HERO CLIENT PERFORMANCE REPORT\n");
        sb.append("========================================\n");
        sb.append("Generated: ").append(formatTimestamp(s.timestamp())).append("\n");
        sb.append("\n--- PERFORMANCE ---\n");
        sb.append(String.format("FPS: %.1f | Frame Time: %.2f ms\n", s.fps(), s.frameTimeMs()));
        sb.append(String.format("CPU: %.1f%% | GPU: %.1f%%\n", s.cpuUsage(), s.gpuUsage()));
        sb.append(String.format("Memory: %.1f / %.1f MB (%.1f%%)\n",
                s.memoryUsedMb(), s.memoryTotalMb(), s.memoryUsagePercent()));
        sb.append(String.format("VRAM: %d / %d MB (%.1f%%)\n",
                vramMonitor.getUsedMb(), vramMonitor.getTotalMb(), vramMonitor.getUsagePercent()));
        sb.append(String.format("Chunks: %d | Entities: %d | Draw Calls: %d | Particles: %d\n",
                s.chunkCount(), s.entityCount(), s.drawCalls(), s.particleCount()));
        // The %d conversions require integer values; a floating value here would make
        // String.format throw.
        sb.append(String.format("GC Count: %d | Tick: %d ms\n", s.gcCount(), s.tickTimeMs()));
        sb.append("\n--- HARDWARE ---\n");
        sb.append("CPU: ").append(hardwareInfo.cpuName()).append(" (").append(hardwareInfo.cpuCores()).append(" cores)\n");
        sb.append("GPU: ").append(hardwareInfo.gpuVendor()).append(" ").append(hardwareInfo.gpuName())
                .append(" (").append(hardwareInfo.gpuMemoryMb()).append("MB VRAM)\n");
        sb.append("RAM: ").append(hardwareInfo.totalRamMb()).append("MB\n");
        sb.append("OS: ").append(hardwareInfo.osName()).append(" ").append(hardwareInfo.osArch()).append("\n");
        sb.append("Java: ").append(hardwareInfo.javaVersion()).append("\n");
        sb.append("\n--- GPU SETTINGS ---\n");
        sb.append(String.format("AA: %dx | AF: %.0fx | MipMap: %d | TexQ: %d\n",
                gs.antialiasing(), gs.anisotropicFiltering(), gs.mipMapLevels(), gs.textureQuality()));
        sb.append(String.format("VSync: %s | MaxFPS: %d | Shadows: %d\n",
                gs.vSync(), gs.maxFps(), gs.shadowQuality()));
        sb.append("\n--- BENCHMARKS ---\n");
        for (var r : benchmarkResults) {
            // %-25s pads names shorter than 25 characters with spaces so the columns line up;
            // longer names push the rest of the line right.
            sb.append(String.format("%-25s avg=%.3fms ops=%.1f/s [%s]\n",
                    r.name(), r.avgMs(), r.opsPerSec(), r.passed() ? "PASS" : "FAIL"));
        }
        sb.append("========================================\n");
        return sb.toString();
    }

    private void addRow(StringBuilder html, String label, String value) {
        // Only the value is escaped; labels are constants written in this class.
        html.append("<tr><td>").append(label).append("</td><td>").append(escapeHtml(value)).append("</td></tr>\n");
    }

    /**
     * Local time in the JVM's default zone, with no offset shown. Seconds always print, and
     * fractional seconds only when non-zero, trimmed: 500 ms shows as ".5".
     */
    private String formatTimestamp(long ms) {
        return Instant.ofEpochMilli(ms)
                .atZone(ZoneId.systemDefault())
                .format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
    }

    /**
     * Null becomes an empty string. Backslashes are doubled first so the backslashes added by the
     * later steps are not doubled again: a"b becomes a\"b.
     */
    private String escapeJson(String s) {
        if (s == null) return "";
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
    }

    private String escapeHtml(String s) {
        if (s == null) return "";
        // The ampersand is replaced first so the entities added after it are not escaped again:
        // "<a&b>" becomes "&lt;a&amp;b&gt;".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
