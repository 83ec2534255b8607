/*
 * Tracks the app lifecycle with an enum state and a matching active flag, starting as SUSPENDED
 * and false. Each callback sets both, and only onResume makes the flag true. No transition is
 * checked, so onResume after onShutdown goes back to ACTIVE.
 */
package com.mivetix.core.steamdeck;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class LifecycleManager {

    private static final Logger log = LoggerFactory.getLogger(LifecycleManager.class);

    public enum State { SUSPENDED, ACTIVE, SHUTDOWN }

    private final AtomicReference<State> state = new AtomicReference<>(State.SUSPENDED);
    private final AtomicBoolean active = new AtomicBoolean(false);

    public void onResume() {
        state.set(State.ACTIVE);
        active.set(true);
        log.debug("onResume");
    }

    public void onSuspend() {
        state.set(State.SUSPENDED);
        active.set(false);
        log.debug("onSuspend");
    }

    public void onShutdown() {
        state.set(State.SHUTDOWN);
        active.set(false);
        log.debug("onShutdown");
    }

    public String getState() {
        // Returns the enum constant's name, such as "ACTIVE".
        return state.get().name();
    }

    public boolean isActive() {
        return active.get();
    }
}
