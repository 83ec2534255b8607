/*
 * Keeps per-plugin sandbox membership behind a global switch and answers whether an action is
 * permitted. A plugin counts as sandboxed only while the switch is on and its ID is in the set,
 * and only sandboxed plugins are checked against the isolation policy.
 */
package com.mivetix.core.plugin.runtime;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.net.SocketPermission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SandboxController {
    private static final Logger log = LoggerFactory.getLogger(SandboxController.class);
    private final Set<String> sandboxedPlugins = ConcurrentHashMap.newKeySet();
    private final PluginIsolationPolicy isolationPolicy = new PluginIsolationPolicy();
    /**
     * Starts as true; turning it off leaves the set untouched, so turning it back on restores
     * every earlier per-plugin sandbox.
     */
    private volatile boolean sandboxEnabled = true;

    public void enableSandbox(String pluginId) {
        sandboxedPlugins.add(pluginId);
        log.info("Sandbox enabled for plugin: {}", pluginId);
    }

    public void disableSandbox(String pluginId) { sandboxedPlugins.remove(pluginId); }

    public boolean isSandboxed(String pluginId) { return sandboxEnabled && sandboxedPlugins.contains(pluginId); }

    public void setSandboxEnabled(boolean enabled) { this.sandboxEnabled = enabled; }

    public PluginIsolationPolicy isolationPolicy() { return isolationPolicy; }

    public PermissionCollection createPermissions(String pluginId) {
        // Builds the same collection for every ID: a single permission to connect to localhost.
        Permissions perms = new Permissions();
        perms.add(new SocketPermission("localhost", "connect"));
        return perms;
    }

    public boolean validateAction(String pluginId, String action) {
        // A plugin that is not sandboxed passes every action without the policy being consulted.
        if (!isSandboxed(pluginId)) return true;
        return isolationPolicy.isClassAllowed(action);
    }
}
