/*
 * Tracks script runtimes in a concurrent map keyed by a random UUID, recording each runtime's
 * script and creation time. A runtime stays listed until destroyRuntime removes it.
 */
package com.mivetix.core.scripting;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The live runtimes of the scripts, by runtime id.
 */
public class RuntimeManager {

    private final Map<String, ScriptRuntime> runtimes = new ConcurrentHashMap<>();

    public ScriptRuntime createRuntime(String scriptId) {
        ScriptRuntime runtime = new ScriptRuntime(UUID.randomUUID().toString(), scriptId, System.currentTimeMillis());
        runtimes.put(runtime.runtimeId(), runtime);
        return runtime;
    }

    public List<ScriptRuntime> getScriptRuntimes(String scriptId) {
        // Scans every live runtime, so the cost grows with their number; an unknown script id
        // gives an empty list.
        return runtimes.values().stream().filter(r -> r.scriptId().equals(scriptId)).toList();
    }

    public void destroyRuntime(String runtimeId) {
        runtimes.remove(runtimeId);
    }
}
