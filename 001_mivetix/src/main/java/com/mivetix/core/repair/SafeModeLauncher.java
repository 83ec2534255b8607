package com.mivetix.core.repair;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class SafeModeLauncher {
    private static final Logger log = LoggerFactory.getLogger(SafeModeLauncher.class);
    private final CopyOnWriteArrayList<String> disabledModules = new CopyOnWriteArrayList<>();
    private final AtomicBoolean safeMode = new AtomicBoolean(false);
    private final AtomicLong modeStartTime = new AtomicLong(0L);
    /**
     * Fixed at 20 and reported as is. It is not derived from the disabled list.
     */
    private final AtomicInteger totalModules = new AtomicInteger(20);
    private volatile SafeModeSession currentSession;
    public SafeModeSession launchSafeMode() {
        // These three ids are appended on every launch.
        disabledModules.addAll(List.of("render_optimizer", "texture_pack", "shader_engine"));
        String sessionId = UUID.randomUUID().toString();
        // The session keeps a copy of the list at launch, so later disableModule or
        // enableAllModules calls do not change it.
        currentSession = new SafeModeSession(sessionId, List.copyOf(disabledModules), System.currentTimeMillis());
        safeMode.set(true);
        modeStartTime.set(System.currentTimeMillis());
        log.info("Safe mode launched: {}", sessionId);
        return currentSession;
    }
    public boolean isSafeMode() { return safeMode.get(); }
    public void disableModule(String moduleId) {
        // Null and already-disabled ids are ignored.
        if (moduleId != null && !disabledModules.contains(moduleId)) {
            disabledModules.add(moduleId);
            log.info("Module disabled: {}", moduleId);
        }
    }
    public List<String> getDisabledModules() { return List.copyOf(disabledModules); }
    public void enableAllModules() {
        // This clears the list but leaves safe mode on, so uptime keeps counting.
        disabledModules.clear();
        log.info("All modules enabled");
    }
    public SafeModeReport getSafeModeReport() {
        // Uptime counts from launch only while safe mode is on. Otherwise it is 0.
        long uptime = safeMode.get() ? System.currentTimeMillis() - modeStartTime.get() : 0L;
        return new SafeModeReport(safeMode.get(), List.copyOf(disabledModules), totalModules.get(), uptime);
    }
}
