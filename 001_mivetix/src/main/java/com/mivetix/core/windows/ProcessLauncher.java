package com.mivetix.core.windows;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks handles by id. Killed processes stay in the map with running false.
 */
public class ProcessLauncher {
    public record ProcessHandle(String processId, String executable, long startTime, boolean running) {}

    private static final Logger log = LoggerFactory.getLogger(ProcessLauncher.class);
    private final Map<String, ProcessHandle> processes = new ConcurrentHashMap<>();

    public ProcessHandle launch(String executable, List<String> args) {
        // Delegates with an empty environment map.
        return launchWithEnvironment(executable, args, new ConcurrentHashMap<>());
    }

    public ProcessHandle launchWithEnvironment(String executable, List<String> args, Map<String, String> env) {
        // A null or blank executable returns null instead of throwing, so callers must check the
        // result.
        if (executable == null || executable.isBlank()) {
            log.warn("launch called with null or blank executable");
            return null;
        }
        // The id is an 8-character prefix of a random UUID. A repeated id would replace the
        // earlier handle.
        String id = UUID.randomUUID().toString().substring(0, 8);
        ProcessHandle handle = new ProcessHandle(id, executable, System.currentTimeMillis(), true);
        processes.put(id, handle);
        // A null args list is logged as 0 args.
        log.info("Launched process {}: {} with {} args", id, executable, args != null ? args.size() : 0);
        return handle;
    }

    public List<ProcessHandle> getRunningProcesses() {
        List<ProcessHandle> running = new ArrayList<>();
        for (ProcessHandle ph : processes.values()) {
            if (ph.running()) {
                running.add(ph);
            }
        }
        return running;
    }

    public boolean killProcess(String processId) {
        if (processId == null) {
            log.warn("killProcess called with null processId");
            return false;
        }
        ProcessHandle existing = processes.get(processId);
        if (existing == null) {
            log.warn("Process not found: {}", processId);
            return false;
        }
        // Records are immutable, so the handle is replaced by a copy with running false. Killing
        // the same id again still returns true.
        ProcessHandle updated = new ProcessHandle(existing.processId(), existing.executable(),
                existing.startTime(), false);
        processes.put(processId, updated);
        log.info("Killed process: {}", processId);
        return true;
    }

    /**
     * A null id and an unknown id both report false.
     */
    public boolean isRunning(String processId) {
        if (processId == null) {
            return false;
        }
        ProcessHandle ph = processes.get(processId);
        return ph != null && ph.running();
    }
}
