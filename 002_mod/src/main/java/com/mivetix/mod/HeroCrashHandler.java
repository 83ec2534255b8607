/*
 * Installs a process-wide handler for uncaught exceptions and provides wrappers that run a piece
 * of code, log any Throwable it throws under a module tag, and keep going. init sets the handler
 * once. It first runs the crash analyzer's setup through safeRun, so a failure there cannot stop
 * the handler from being installed.
 */
package com.mivetix.mod;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.function.Supplier;

public class HeroCrashHandler {
    private static final Logger log = LoggerFactory.getLogger(HeroCrashHandler.class);
    private static boolean initialized = false;

    public static void init() {
        // Later calls return here, so init's work happens at most once.
        if (initialized) return;
        initialized = true;

        // This replaces any earlier default handler; it logs and writes a crash report. It applies
        // only to threads that have no handler of their own.
        safeRun("MiveTix", "initialize crash reports", com.mivetix.mod.compat.CrashAnalyzer::init);
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            log.error("Uncaught exception in thread " + t.getName(), e);
            com.mivetix.mod.compat.CrashAnalyzer.reportCrash("thread " + t.getName(), e);
        });
    }

    public static <T> T safeCall(String module, String action, Supplier<T> supplier, T fallback) {
        try {
            return supplier.get();
        } catch (Throwable t) {
            log.error("[" + module + "] Failed to " + action + ", disabling feature", t);
            return fallback;
        }
    }

    public static void safeRun(String module, String action, Runnable runnable) {
        try {
            runnable.run();
        } catch (Throwable t) {
            log.error("[" + module + "] Failed to " + action, t);
        }
    }

    public static boolean safeInit(String module, Runnable init) {
        try {
            init.run();
            return true;
        } catch (Throwable t) {
            log.error("[" + module + "] Initialization failed, feature disabled", t);
            return false;
        }
    }
}
