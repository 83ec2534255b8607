/*
 * Coordinates scripts from registration to execution. Registering stores the script, declares its
 * permissions and marks it "registered". Executing looks the script up, creates a runtime and a
 * sandbox, and runs the body on the given context. It then checks the elapsed time and the current
 * thread's allocation against the sandbox quota, and tears down whichever of the runtime and
 * sandbox was created. Status strings live in one concurrent map keyed by script id, which
 * suspend, resume, status queries and unregister read or overwrite independently of the registry.
 * Diagnostics count each execution outcome and collect error messages.
 */
package com.mivetix.core.scripting;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ScriptingManager {
    private static final Logger log = LoggerFactory.getLogger(ScriptingManager.class);

    private final ScriptRegistry registry = new ScriptRegistry();
    private final RuntimeManager runtimeManager = new RuntimeManager();
    private final PermissionManager permissionManager = new PermissionManager();
    private final SandboxManager sandboxManager = new SandboxManager();
    private final ScriptingDiagnostics diagnostics = new ScriptingDiagnostics();

    private final ConcurrentMap<String, String> scriptStatuses = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, ScriptRuntime> activeRuntimes = new ConcurrentHashMap<>();

    public boolean registerScript(Script script) {
        // A duplicate id is rejected before anything is stored, so the first script, its
        // permissions and its status stay as they were.
        if (registry.get(script.id()) != null) {
            return false;
        }
        registry.register(script);
        permissionManager.declarePermissions(script.id(), script.declaredPermissions());
        scriptStatuses.put(script.id(), "registered");
        log.info("Registered script: " + script.id());
        return true;
    }

    /**
     * Never throws for a failing script: any Exception from runtime creation, the body or the
     * quota check becomes a failed result carrying the exception's message, and the status becomes
     * "failed". Elapsed time is measured from method entry on every path.
     */
    public ExecutionResult executeScript(String scriptId, Map<String, Object> context) {
        long start = System.currentTimeMillis();
        ScriptRuntime runtime = null;
        Sandbox sandbox = null;
        try {
            Script script = registry.get(scriptId);
            // An unknown id is reported without writing to scriptStatuses, so no status entry is
            // created for it.
            if (script == null) {
                diagnostics.recordScriptExecution(false);
                diagnostics.recordError("ScriptingManager", "Script not found: " + scriptId);
                return new ExecutionResult(false, scriptId, null, System.currentTimeMillis() - start, "Script not found: " + scriptId);
            }

            runtime = runtimeManager.createRuntime(scriptId);
            activeRuntimes.put(runtime.runtimeId(), runtime);
            scriptStatuses.put(scriptId, "running");

            // The size argument works out to 100 × 1024 × 1024 = 104,857,600.
            sandbox = sandboxManager.createSandbox(runtime.runtimeId(), 100L * 1024 * 1024, 60000L);
            // The baseline is read on the current thread just before the body runs, so the
            // difference measured after it covers only this thread's allocations during the body;
            // threads the body starts are not counted.
            long allocatedBefore = allocatedBytes();
            Object output = script.body().apply(context);
            // The run is held to the sandbox's quota by the time it took and the memory it allocated.
            sandboxManager.enforceQuota(sandbox.sandboxId(), System.currentTimeMillis() - start,
                    allocatedBytes() - allocatedBefore);
            diagnostics.recordApiCall();
            diagnostics.recordScriptExecution(true);
            scriptStatuses.put(scriptId, "completed");

            return new ExecutionResult(true, scriptId, output, System.currentTimeMillis() - start, null);
        } catch (Exception e) {
            diagnostics.recordScriptExecution(false);
            diagnostics.recordError("ScriptingManager", e.getMessage());
            scriptStatuses.put(scriptId, "failed");
            return new ExecutionResult(false, scriptId, null, System.currentTimeMillis() - start, e.getMessage());
        } finally {
            // The finally block runs on success, failure and the not-found return. It removes the
            // runtime from activeRuntimes before destroying it, so no finished runtime stays
            // listed. The null checks cover a return or failure before either object was created.
            if (runtime != null) {
                activeRuntimes.remove(runtime.runtimeId());
                runtimeManager.destroyRuntime(runtime.runtimeId());
            }
            if (sandbox != null) {
                sandboxManager.destroySandbox(sandbox.sandboxId());
            }
        }
    }

    /** Bytes this thread has allocated so far, or 0 where the JVM does not count them. */
    private static long allocatedBytes() {
        // Uses the JDK's extended ThreadMXBean when the platform bean implements it. A negative
        // reading, which the JDK returns when measurement is unsupported or disabled, is clamped
        // to 0, so the delta in executeScript comes out 0 when nothing is measured.
        return ManagementFactory.getThreadMXBean() instanceof com.sun.management.ThreadMXBean threads
                ? Math.max(0, threads.getCurrentThreadAllocatedBytes()) : 0;
    }

    public void suspendScript(String scriptId) {
        // Only the status string changes; a body already running is not stopped, and an id that
        // was never registered still gains an entry.
        scriptStatuses.put(scriptId, "suspended");
        log.info("Suspended script: " + scriptId);
    }

    public void resumeScript(String scriptId) {
        scriptStatuses.put(scriptId, "running");
        log.info("Resumed script: " + scriptId);
    }

    public ScriptStatus getScriptStatus(String scriptId) {
        // Ids with no entry, including unregistered ones, report "unknown"; the timestamp is the
        // time of the call and both trailing values are 0.
        String status = scriptStatuses.getOrDefault(scriptId, "unknown");
        return new ScriptStatus(scriptId, status, System.currentTimeMillis(), 0L, 0L);
    }

    public List<ScriptStatus> getActiveScripts() {
        List<ScriptStatus> active = new ArrayList<>();
        // Only "running" and "suspended" count as active, so completed, failed and registered
        // scripts are left out. Iteration over the concurrent map is weakly consistent, so
        // concurrent status changes may or may not appear.
        scriptStatuses.forEach((id, status) -> {
            if ("running".equals(status) || "suspended".equals(status)) {
                active.add(new ScriptStatus(id, status, System.currentTimeMillis(), 0L, 0L));
            }
        });
        return active;
    }

    public void unregisterScript(String scriptId) {
        registry.unregister(scriptId);
        scriptStatuses.remove(scriptId);
        // After the status entry is dropped, every runtime the runtime manager still lists for
        // this script is destroyed.
        for (ScriptRuntime rt : runtimeManager.getScriptRuntimes(scriptId)) {
            runtimeManager.destroyRuntime(rt.runtimeId());
        }
        log.info("Unregistered script: " + scriptId);
    }

    public ScriptRegistry getRegistry() { return registry; }
    public RuntimeManager getRuntimeManager() { return runtimeManager; }
    public PermissionManager getPermissionManager() { return permissionManager; }
    public SandboxManager getSandboxManager() { return sandboxManager; }
    public ScriptingDiagnostics getDiagnostics() { return diagnostics; }
}
