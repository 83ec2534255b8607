package com.mivetix.core.scripting;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Creates the sandboxes of the runtimes and checks what a run used against their limits.
 */
public class SandboxManager {

    private final Map<String, Sandbox> sandboxes = new ConcurrentHashMap<>();

    public Sandbox createSandbox(String runtimeId, long maxMemoryBytes, long maxTimeMs) {
        Sandbox sandbox = new Sandbox(UUID.randomUUID().toString(), runtimeId, maxMemoryBytes, maxTimeMs);
        sandboxes.put(sandbox.sandboxId(), sandbox);
        return sandbox;
    }

    public void destroySandbox(String sandboxId) {
        sandboxes.remove(sandboxId);
    }

    /**
     * Throws when the time or memory used is over the sandbox's limit, or the sandbox is unknown.
     */
    public void enforceQuota(String sandboxId, long usedTimeMs, long usedMemoryBytes) {
        Sandbox sandbox = sandboxes.get(sandboxId);
        if (sandbox == null) {
            throw new IllegalStateException("Unknown sandbox: " + sandboxId);
        }
        if (usedTimeMs > sandbox.maxTimeMs() || usedMemoryBytes > sandbox.maxMemoryBytes()) {
            throw new IllegalStateException("Sandbox quota exceeded: " + usedTimeMs + "ms, " + usedMemoryBytes + " bytes");
        }
    }
}
