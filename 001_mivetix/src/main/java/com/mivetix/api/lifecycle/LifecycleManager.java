/*
 * Declares the registry of Lifecycle callbacks and the calls that move it from preInit to
 * shutdown, plus the current Phase and the EventBus it uses.
 */
package com.mivetix.api.lifecycle;

import com.mivetix.api.event.EventBus;

/**
 * Drives the registered lifecycles through the phases.
 */
public interface LifecycleManager {

    void register(Lifecycle lifecycle);

    void unregister(Lifecycle lifecycle);

    void preInit();

    void init();

    void postInit();

    void enable();

    void disable();

    void shutdown();

    Phase currentPhase();

    EventBus eventBus();
}
