/*
 * Launches an executable with optional arguments and extra environment variables, keeping both a
 * record of each launch and the live Process behind it, under the same id. Both maps are filled
 * together, so every id in the record map has a Process entry, which killProcess and isRunning
 * rely on. getRunningProcesses reports only the records that are both not killed and still alive.
 */
package com.mivetix.core.windows;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Starts processes and tracks their handles by id. Killed processes stay in the map with running
 * false; one that has ended on its own is no longer running.
 */
public class ProcessLauncher {
    public record ProcessHandle(String processId, String executable, long startTime, boolean running) {}

    private static final Logger log = LoggerFactory.getLogger(ProcessLauncher.class);
    private final Map<String, ProcessHandle> processes = new ConcurrentHashMap<>();
    private final Map<String, Process> live = new ConcurrentHashMap<>();

    public ProcessHandle launch(String executable, List<String> args) {
        // An empty map adds nothing, so the child inherits this process's environment unchanged.
        return launchWithEnvironment(executable, args, new ConcurrentHashMap<>());
    }

    public ProcessHandle launchWithEnvironment(String executable, List<String> args, Map<String, String> env) {
        if (executable == null || executable.isBlank()) {
            log.warn("launch called with null or blank executable");
            return null;
        }
        List<String> command = new ArrayList<>(List.of(executable));
        if (args != null) {
            command.addAll(args);
        }
        // Output and errors are thrown away, so no pipe has to be read for the child to keep
        // writing.
        ProcessBuilder builder = new ProcessBuilder(command)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD);
        if (env != null) {
            // The builder's environment starts as a copy of this process's; entries here add to it
            // or override variables of the same name.
            builder.environment().putAll(env);
        }
        Process process;
        try {
            process = builder.start();
        } catch (IOException e) {
            log.warn("Cannot launch {}: {}", executable, e.getMessage());
            return null;
        }
        // The id is the operating system's process id.
        String id = String.valueOf(process.pid());
        // If the system reuses a pid after an earlier child ended, the new handle and Process
        // replace the old ones.
        ProcessHandle handle = new ProcessHandle(id, executable, System.currentTimeMillis(), true);
        processes.put(id, handle);
        live.put(id, process);
        log.info("Launched process {}: {} with {} args", id, executable, args != null ? args.size() : 0);
        return handle;
    }

    public List<ProcessHandle> getRunningProcesses() {
        List<ProcessHandle> running = new ArrayList<>();
        for (ProcessHandle ph : processes.values()) {
            if (isRunning(ph.processId())) {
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
        // destroy only asks the process to end and doesn't wait; a second kill of the same id
        // destroys again and still returns true.
        live.get(processId).destroy();
        ProcessHandle updated = new ProcessHandle(existing.processId(), existing.executable(),
                existing.startTime(), false);
        processes.put(processId, updated);
        log.info("Killed process: {}", processId);
        return true;
    }

    public boolean isRunning(String processId) {
        if (processId == null) {
            return false;
        }
        ProcessHandle ph = processes.get(processId);
        // Both checks are needed: the flag covers killed processes that may still be alive while
        // ending, and isAlive covers ones that exited by themselves.
        return ph != null && ph.running() && live.get(processId).isAlive();
    }
}
