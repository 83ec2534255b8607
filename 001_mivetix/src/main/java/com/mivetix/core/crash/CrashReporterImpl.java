/*
 * Implements CrashReporter by keeping submitted reports in memory and by writing and reading them
 * as plain text files in a directory. submit appends to the list and makes the report the latest
 * crash. saveLocal renders the header, system info, stack trace and log tail into one file, and
 * localReports scans for such files and rebuilds rough CrashReport objects from their labelled
 * lines. The text layout written by saveLocal is exactly what localReports and extractField parse,
 * so the two must change together.
 */
package com.mivetix.core.crash;

import com.mivetix.api.crash.CrashReport;
import com.mivetix.api.crash.CrashReporter;
import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class CrashReporterImpl implements CrashReporter {

    private static final Logger log = LoggerFactory.getLogger(CrashReporterImpl.class);

    /**
     * Every submitted report is kept for the life of the instance; nothing removes entries.
     */
    private final List<CrashReport> reports = new CopyOnWriteArrayList<>();
    private volatile CrashReport lastCrash;
    private volatile boolean autoReport;

    @Override
    public void submit(CrashReport report) {
        reports.add(report);
        lastCrash = report;
        log.error("Crash reported: {} - {}", report.id(), report.exception().getMessage());

        // With auto-reporting on, submit only writes an extra log line.
        if (autoReport) {
            try {
                log.info("Auto-reporting crash: {}", report.id());
            } catch (Exception e) {
                log.error("Failed to auto-report crash: {}", e.getMessage());
            }
        }
    }

    @Override
    public void saveLocal(CrashReport report, Path directory) {
        try {
            Files.createDirectories(directory);
            // The name is "crash-", the timestamp as yyyy-MM-dd_HH-mm-ss, a dash, the id and
            // ".txt", which matches the crash-*.txt glob in localReports. Two reports with the
            // same second and id map to one file, and the later write replaces the earlier one.
            String filename = "crash-" + report.timestamp()
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"))
                    + "-" + report.id() + ".txt";
            Path file = directory.resolve(filename);

            StringBuilder sb = new StringBuilder();
            // This header is the marker localReports looks for before it parses a file.
            sb.append("=== Hero Client Crash Report ===\n");
            sb.append("ID: ").append(report.id()).append('\n');
            // LocalDateTime's toString gives ISO-8601 text, which is what LocalDateTime.parse
            // reads back in localReports.
            sb.append("Timestamp: ").append(report.timestamp()).append('\n');
            sb.append("Thread: ").append(report.threadName()).append('\n');
            sb.append('\n');
            sb.append("=== System Info ===\n");
            report.systemInfo().forEach((k, v) -> sb.append(k).append(": ").append(v).append('\n'));
            sb.append('\n');
            sb.append("=== Stack Trace ===\n");
            sb.append(report.stackTrace());
            sb.append('\n');
            sb.append("=== Log Tail ===\n");
            sb.append(report.logTail());

            // writeString with no options creates the file or truncates an existing one.
            Files.writeString(file, sb.toString());
            log.info("Saved crash report: {}", file);

        } catch (IOException e) {
            // Failures are logged, not thrown, so a caller can't tell that the file was not
            // written.
            log.error("Failed to save crash report: {}", e.getMessage());
        }
    }

    @Override
    public List<CrashReport> localReports(Path directory) {
        List<CrashReport> result = new ArrayList<>();
        // A missing directory, or a path that is a regular file, yields an empty list instead of
        // an error.
        if (!Files.isDirectory(directory)) return result;

        try (var stream = Files.newDirectoryStream(directory, "crash-*.txt")) {
            for (Path file : stream) {
                // Errors are caught per file: one that can't be read or parsed, such as a file
                // without a Timestamp line (the empty string fails parse), is logged and skipped
                // while the rest still load.
                try {
                    String content = Files.readString(file);
                    if (content.contains("Hero Client Crash Report")) {
                        // Only the ID, Timestamp and Thread lines are parsed. The whole file text
                        // is carried as the rebuilt report's exception message, and its system
                        // info map is left empty.
                        String id = extractField(content, "ID:");
                        // The time of the crash is read back from the "Timestamp:" line.
                        result.add(new CrashReport(
                                id, LocalDateTime.parse(extractField(content, "Timestamp:")),
                                new RuntimeException(content),
                                extractField(content, "Thread:"),
                                Map.of(), content, "", false, null
                        ));
                    }
                } catch (Exception e) {
                    log.error("Failed to read crash report: {}", file);
                }
            }
        } catch (IOException e) {
            log.error("Failed to list crash reports: {}", directory);
        }

        return result;
    }

    @Override
    public void setAutoReport(boolean enabled) {
        this.autoReport = enabled;
    }

    @Override
    public boolean isAutoReport() {
        return autoReport;
    }

    @Override
    public CrashReport lastCrash() {
        return lastCrash;
    }

    /**
     * Returns the rest of the line after the first occurrence of field, trimmed, or "" if the
     * field is absent. For "ID: abc\nTimestamp: ..." and "ID:", idx is 0 and end is 7, so
     * substring(3, 7) trims to "abc". The first match wins, which relies on the labelled lines
     * coming first in the file.
     */
    private String extractField(String content, String field) {
        int idx = content.indexOf(field);
        if (idx == -1) return "";
        int end = content.indexOf('\n', idx);
        return content.substring(idx + field.length(), end == -1 ? content.length() : end).trim();
    }
}
