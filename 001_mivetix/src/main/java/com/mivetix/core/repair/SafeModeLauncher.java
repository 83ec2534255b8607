/*
 * Switches the program into safe mode and back through the ModuleManager, remembering which module
 * ids it turned off. The disabledModules list is shared by launchSafeMode, disableModule,
 * enableAllModules and the report. safeMode and modeStartTime record whether safe mode is on and
 * since when.
 */
package com.mivetix.core.repair;

import com.mivetix.api.module.ModuleCategory;
import com.mivetix.api.module.ModuleContainer;
import com.mivetix.api.module.ModuleManager;
import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Safe mode turns off the loaded modules outside the core category, and can turn them on again.
 */
public class SafeModeLauncher {
    private static final Logger log = LoggerFactory.getLogger(SafeModeLauncher.class);
    private final CopyOnWriteArrayList<String> disabledModules = new CopyOnWriteArrayList<>();
    private final AtomicBoolean safeMode = new AtomicBoolean(false);
    private final AtomicLong modeStartTime = new AtomicLong(0L);
    private final ModuleManager moduleManager;
    private volatile SafeModeSession currentSession;
    public SafeModeLauncher(ModuleManager moduleManager) { this.moduleManager = moduleManager; }
    public SafeModeSession launchSafeMode() {
        // Every enabled module outside the core category is disabled and listed.
        moduleManager.getAll().stream()
            .filter(m -> m.isEnabled() && m.module().category() != ModuleCategory.CORE)
            .forEach(m -> disableModule(m.id()));
        String sessionId = UUID.randomUUID().toString();
        // The session copies the list at this moment, so it also holds ids disabled earlier
        // through disableModule. A second launch builds a new session and restarts the uptime
        // clock.
        currentSession = new SafeModeSession(sessionId, List.copyOf(disabledModules), System.currentTimeMillis());
        safeMode.set(true);
        modeStartTime.set(System.currentTimeMillis());
        log.info("Safe mode launched: {}", sessionId);
        return currentSession;
    }
    public boolean isSafeMode() { return safeMode.get(); }
    public void disableModule(String moduleId) {
        // The contains check keeps an id from being listed or disabled twice. An id is listed even
        // when the manager has no such module, and enableAllModules then skips it.
        if (moduleId != null && !disabledModules.contains(moduleId)) {
            disabledModules.add(moduleId);
            moduleManager.get(moduleId).ifPresent(ModuleContainer::disable);
            log.info("Module disabled: {}", moduleId);
        }
    }
    public List<String> getDisabledModules() { return List.copyOf(disabledModules); }
    public void enableAllModules() {
        // This enables the listed modules and clears the list but leaves safe mode on, so uptime
        // keeps counting.
        disabledModules.forEach(id -> moduleManager.get(id).ifPresent(ModuleContainer::enable));
        disabledModules.clear();
        log.info("All modules enabled");
    }
    public SafeModeReport getSafeModeReport() {
        // Uptime counts from the last launch: launched at 10,000 ms and read at 13,500 ms gives
        // 3,500. It is 0 when safe mode was never launched.
        long uptime = safeMode.get() ? System.currentTimeMillis() - modeStartTime.get() : 0L;
        return new SafeModeReport(safeMode.get(), List.copyOf(disabledModules), moduleManager.loadedCount(), uptime);
    }
}
