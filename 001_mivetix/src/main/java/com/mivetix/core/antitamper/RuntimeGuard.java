/*
 * Inspects the JVM's launch arguments for agents and debuggers while monitoring is switched on.
 * checkIntegrity runs both detectors, derives a risk level from which ones fired, and appends one
 * SecurityViolation per finding to a thread-safe history. When monitoring is off it returns a
 * clean "low" verdict without looking.
 */
package com.mivetix.core.antitamper;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class RuntimeGuard {

    private static final Logger log = LoggerFactory.getLogger(RuntimeGuard.class);

    /**
     * Starts false, so checks report nothing until startMonitoring is called.
     */
    private final AtomicBoolean monitoring = new AtomicBoolean(false);
    private final CopyOnWriteArrayList<SecurityViolation> violations = new CopyOnWriteArrayList<>();

    public void startMonitoring() {
        monitoring.set(true);
        log.info("Runtime monitoring started");
    }

    public void stopMonitoring() {
        monitoring.set(false);
        log.info("Runtime monitoring stopped");
    }

    public RuntimeVerdict checkIntegrity() {
        if (!monitoring.get()) {
            return new RuntimeVerdict(false, List.of(), "low", System.currentTimeMillis());
        }
        boolean codeInjection = detectCodeInjection();
        boolean memoryMod = detectMemoryModification();
        List<String> activeViolations = new ArrayList<>();
        if (codeInjection) activeViolations.add("Code injection detected");
        if (memoryMod) activeViolations.add("Memory modification detected");
        // For example, a -javaagent alone gives "high", and a -javaagent plus -agentlib:jdwp gives
        // "critical".
        String riskLevel = activeViolations.isEmpty() ? "low" : (codeInjection && memoryMod ? "critical" : "high");
        long now = System.currentTimeMillis();
        // All violations from one check share one timestamp and the same risk level.
        activeViolations.forEach(v -> violations.add(new SecurityViolation(v, riskLevel, now)));
        return new RuntimeVerdict(
                !activeViolations.isEmpty(),
                activeViolations,
                riskLevel,
                now
        );
    }

    /**
     * Matches by prefix. -agentlib:jdwp is left out so that a debugger counts only under memory
     * modification, not under both.
     */
    public boolean detectCodeInjection() {
        // Agents loaded at launch can rewrite classes as they load
        return jvmArguments().stream().anyMatch(a -> a.startsWith("-javaagent:") || a.startsWith("-agentpath:")
                || (a.startsWith("-agentlib:") && !a.startsWith("-agentlib:jdwp")));
    }

    /**
     * Catches both ways of loading JDWP, -agentlib:jdwp and -Xrunjdwp.
     */
    public boolean detectMemoryModification() {
        // A debugger attached over JDWP can change values in memory
        return jvmArguments().stream().anyMatch(a -> a.startsWith("-agentlib:jdwp") || a.startsWith("-Xrunjdwp"));
    }

    /**
     * These are the options given to the JVM itself, not the program's main arguments.
     */
    private static List<String> jvmArguments() {
        return ManagementFactory.getRuntimeMXBean().getInputArguments();
    }

    /**
     * An immutable snapshot of every violation recorded so far.
     */
    public List<SecurityViolation> getViolations() {
        return List.copyOf(violations);
    }
}
