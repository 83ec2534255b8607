/*
 * Drives registered Lifecycle objects through a series of phases, calling each object's hook for
 * the current phase and posting a LifecycleEvent on the shared event bus. The startup phases call
 * hooks in registration order. Disable and shutdown call them in reverse, so the last one
 * registered is torn down first. A failing hook is logged and the remaining hooks still run. No
 * phase method checks which phase came before it, so callers must call preInit, init, postInit,
 * enable, disable and shutdown in that order.
 */
package com.mivetix.core.lifecycle;

import com.mivetix.api.event.EventBus;
import com.mivetix.api.lifecycle.Lifecycle;
import com.mivetix.api.lifecycle.LifecycleEvent;
import com.mivetix.api.lifecycle.LifecycleManager;
import com.mivetix.api.lifecycle.Phase;
import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LifecycleManagerImpl implements LifecycleManager {
    private static final Logger log = LoggerFactory.getLogger(LifecycleManagerImpl.class);
    /**
     * Copy-on-write list: a hook may register or unregister during a for-each loop, and the loop
     * goes on over its snapshot. Duplicates are kept, so a lifecycle registered twice gets each
     * hook twice, and unregister removes one copy.
     */
    private final List<Lifecycle> lifecycles = new CopyOnWriteArrayList<>();
    private final EventBus eventBus;
    /**
     * Each phase method sets this before any hook runs, so hooks already read the new phase
     * through currentPhase().
     */
    private Phase currentPhase = Phase.CONSTRUCTED;

    public LifecycleManagerImpl(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    @Override
    public void register(Lifecycle lifecycle) {
        lifecycles.add(lifecycle);
    }

    @Override
    public void unregister(Lifecycle lifecycle) {
        lifecycles.remove(lifecycle);
    }

    @Override
    public void preInit() {
        currentPhase = Phase.PRE_INIT;
        // Pre-init posts its event before the hooks run, while init, postInit and enable post
        // theirs after.
        eventBus.post(new LifecycleEvent(LifecycleEvent.Phase.PRE_INIT));
        for (Lifecycle l : lifecycles) {
            try {
                l.onPreInit();
            } catch (Exception e) {
                // Catching Exception stops one failing hook from blocking the others, while an
                // Error still propagates.
                log.error(e, "onPreInit failed for {}", l.getClass().getSimpleName());
            }
        }
    }

    @Override
    public void init() {
        currentPhase = Phase.INIT;
        for (Lifecycle l : lifecycles) {
            try {
                l.onInit();
            } catch (Exception e) {
                log.error(e, "onInit failed for {}", l.getClass().getSimpleName());
            }
        }
        eventBus.post(new LifecycleEvent(LifecycleEvent.Phase.INIT));
    }

    @Override
    public void postInit() {
        currentPhase = Phase.POST_INIT;
        for (Lifecycle l : lifecycles) {
            try {
                l.onPostInit();
            } catch (Exception e) {
                log.error(e, "onPostInit failed for {}", l.getClass().getSimpleName());
            }
        }
        eventBus.post(new LifecycleEvent(LifecycleEvent.Phase.POST_INIT));
    }

    @Override
    public void enable() {
        currentPhase = Phase.ENABLED;
        for (Lifecycle l : lifecycles) {
            try {
                l.onEnable();
            } catch (Exception e) {
                log.error(e, "onEnable failed for {}", l.getClass().getSimpleName());
            }
        }
        eventBus.post(new LifecycleEvent(LifecycleEvent.Phase.ENABLE));
    }

    @Override
    public void disable() {
        currentPhase = Phase.DISABLED;
        eventBus.post(new LifecycleEvent(LifecycleEvent.Phase.DISABLE));
        // Reverse index walk: with A then B registered, B is disabled before A.
        for (int i = lifecycles.size() - 1; i >= 0; i--) {
            try {
                lifecycles.get(i).onDisable();
            } catch (Exception e) {
                log.error(e, "onDisable failed for {}", lifecycles.get(i).getClass().getSimpleName());
            }
        }
    }

    @Override
    public void shutdown() {
        currentPhase = Phase.SHUTDOWN;
        eventBus.post(new LifecycleEvent(LifecycleEvent.Phase.SHUTDOWN));
        for (int i = lifecycles.size() - 1; i >= 0; i--) {
            try {
                lifecycles.get(i).onShutdown();
            } catch (Exception e) {
                log.error(e, "onShutdown failed for {}", lifecycles.get(i).getClass().getSimpleName());
            }
        }
        // After this, later phase calls reach no hooks until lifecycles are registered again.
        lifecycles.clear();
    }

    @Override
    public Phase currentPhase() { return currentPhase; }

    @Override
    public EventBus eventBus() { return eventBus; }
}
