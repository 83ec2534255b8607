package com.mivetix.api.crash;

import java.nio.file.Path;
import java.util.List;

/**
 * Collects crash reports, writes them to a folder as text files and reads them back.
 */
public interface CrashReporter {

    void submit(CrashReport report);

    void saveLocal(CrashReport report, Path directory);

    List<CrashReport> localReports(Path directory);

    void setAutoReport(boolean enabled);

    boolean isAutoReport();

    CrashReport lastCrash();
}
