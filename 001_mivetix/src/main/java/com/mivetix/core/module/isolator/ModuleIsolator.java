/*
 * Runs module enable and disable calls, and arbitrary runnables, so that an exception from one is
 * caught and logged instead of reaching the caller, and the exception is kept. Each guarded call
 * returns a boolean success flag. Every failure goes into one shared concurrent map, keyed by
 * module id or by a made-up key for runnables. Callers can copy, count or clear that map.
 */
package com.mivetix.core.module.isolator;

import com.mivetix.api.module.ModuleContainer;
import com.mivetix.api.module.ModuleState;
import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ModuleIsolator {

    private static final Logger log = LoggerFactory.getLogger(ModuleIsolator.class);

    /**
     * Holds one entry per key, so a later failure for the same module replaces the earlier one.
     */
    private final Map<String, Throwable> failures = new ConcurrentHashMap<>();

    public boolean safeEnable(ModuleContainer container) {
        try {
            container.enable();
            // A module can fail without throwing by leaving itself ERRORED, so a RuntimeException
            // is built here to make that failure show in the map.
            if (container.state() == ModuleState.ERRORED) {
                failures.put(container.id(), new RuntimeException("Module " + container.id() + " entered ERRORED state during enable"));
                return false;
            }
            return container.isEnabled();
        } catch (Exception e) {
            failures.put(container.id(), e);
            log.error(e, "Module {} ({}) threw during enable; isolated", container.module().name(), container.id());
            return false;
        }
    }

    public boolean safeDisable(ModuleContainer container) {
        try {
            container.disable();
            if (container.state() == ModuleState.ERRORED) {
                failures.put(container.id(), new RuntimeException("Module " + container.id() + " entered ERRORED state during disable"));
                return false;
            }
            return true;
        } catch (Exception e) {
            failures.put(container.id(), e);
            log.error(e, "Module {} ({}) threw during disable; isolated", container.module().name(), container.id());
            return false;
        }
    }

    public boolean safeCall(Runnable runnable) {
        try {
            runnable.run();
            return true;
        } catch (Exception e) {
            // Runnables have no id, so the key uses the identity hash, and a runnable that fails
            // twice overwrites its own entry.
            failures.put("anonymous:" + System.identityHashCode(runnable), e);
            log.error(e, "Safe call failed; isolated");
            return false;
        }
    }

    public void recordFailure(String id, Throwable failure) {
        failures.put(id, failure);
    }

    public Map<String, Throwable> getFailures() {
        return new LinkedHashMap<>(failures);
    }

    public int getFailureCount() {
        return failures.size();
    }

    public void clearFailures() {
        failures.clear();
    }
}
