/*
 * Writes plain-text crash reports into a mivetix-crashes folder under the game directory and
 * forwards mixin failures to ModCompatibility as ERROR feature states. init creates the folder;
 * reportCrash expects it to exist, and if it does not, opening the writer fails and only a log
 * line is left.
 */
package com.mivetix.mod.compat;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import net.minecraft.class_155;
import net.minecraft.class_310;

/**
 * Writes crash reports into the game directory and logs mixin failures.
 */
public class CrashAnalyzer {
    private static final Logger log = LoggerFactory.getLogger(CrashAnalyzer.class);
    private static final String CRASH_DIR = "mivetix-crashes";

    public static void init() {
        File dir = Path.of(class_310.method_1551().field_1697.getAbsolutePath(), CRASH_DIR).toFile();
        if (!dir.exists()) dir.mkdirs();
        log.info("CrashAnalyzer initialized, reports go to: {}", dir.getAbsolutePath());
    }

    /** Report a crash or serious error. */
    public static void reportCrash(String source, Throwable error) {
        // Names have one-second resolution, so a numeric suffix is added when a report from the
        // same second already exists.
        String time = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"));
        Path dir = Path.of(class_310.method_1551().field_1697.getAbsolutePath(), CRASH_DIR);
        File file = dir.resolve("crash-" + time + ".txt").toFile();
        // Finds the first free name, e.g. if crash-T.txt exists it tries crash-T-1.txt, then
        // crash-T-2.txt.
        for (int n = 1; file.exists(); n++) {
            file = dir.resolve("crash-" + time + "-" + n + ".txt").toFile();
        }

        // Any write failure, including a missing folder, is caught and logged; the method never
        // throws.
        try (PrintWriter pw = new PrintWriter(new FileWriter(file))) {
            pw.println("=== Hero Client Crash Report ===");
            pw.println("Time: " + time);
            pw.println("Source: " + source);
            pw.println("MC Version: " + class_155.method_16673().method_48019());
            pw.println("Mod Version: 1.9.2");
            pw.println();
            // The full stack trace sits between the header lines and the end marker; the mod
            // version line is fixed text.
            error.printStackTrace(pw);
            pw.println("=== End Report ===");
            log.error("Crash report saved to: {} (source: {})", file.getAbsolutePath(), source);
        } catch (Exception e) {
            log.error("Failed to save crash report: {}", e.getMessage());
        }
    }

    /** Log a failed mixin and mark its feature as errored. */
    public static void handleMixinError(String mixinName, Throwable error) {
        log.error("[Compat] Mixin '{}' failed: {}", mixinName, error.getMessage());
        // The mixin name is used as the feature key, and the stored message is whatever getMessage
        // returns, which may be null.
        ModCompatibility.reportFeatureState(mixinName,
            ModCompatibility.FeatureState.ERROR, error.getMessage());
    }
}
