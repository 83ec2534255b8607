/*
 * Tracks an on/off flag and a set of named permissions, and runs a given Runnable only while the
 * flag is on, reporting the outcome as a SandboxResult instead of throwing. Permissions are stored
 * as map entries with the value granted, and hasPermission checks both presence and that value.
 * executeInSandbox does not consult permissions.
 */
package com.mivetix.core.developer;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 沙盒环境实现。
 *
 * 提供激活控制、权限记录、受控执行功能。
 *
 */
public class SandboxEnvironment {

    private static final Logger log = LoggerFactory.getLogger(SandboxEnvironment.class);

    private final Map<String, String> permissions = new ConcurrentHashMap<>();
    private volatile boolean active = false;

    public void activate() {
        this.active = true;
        log.info("Sandbox environment activated");
    }

    public void deactivate() {
        this.active = false;
        log.info("Sandbox environment deactivated");
    }

    public boolean isActive() { return active; }

    public void grantPermission(String permission) {
        // Granting the same permission twice just overwrites the entry.
        permissions.put(permission, "granted");
        log.info("Granted sandbox permission: {}", permission);
    }

    public void revokePermission(String permission) {
        permissions.remove(permission);
        log.info("Revoked sandbox permission: {}", permission);
    }

    public boolean hasPermission(String permission) {
        // True only for entries whose value is exactly granted. The two lookups are separate reads
        // of the map.
        return permissions.containsKey(permission) && "granted".equals(permissions.get(permission));
    }

    public Map<String, String> getPermissions() {
        return Map.copyOf(permissions);
    }

    /** 执行操作（在沙盒激活检查后） */
    public SandboxResult executeInSandbox(String action, Runnable runnable) {
        // When the sandbox is inactive, the runnable is not run at all.
        if (!active) return new SandboxResult(false, "Sandbox not active", null);

        try {
            runnable.run();
            log.debug("Sandbox executed action: {}", action);
            return new SandboxResult(true, "Action completed", null);
        } catch (Exception e) {
            log.error(e, "Sandbox action failed: {}", action);
            return new SandboxResult(false, e.getMessage(), e);
        }
    }

    public record SandboxResult(boolean success, String message, Throwable error) {}
}
