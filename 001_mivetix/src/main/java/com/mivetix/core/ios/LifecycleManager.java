/*
 * Tracks the app lifecycle as a state value plus an active flag, both moved by the three
 * transition methods. Active is true only after willEnterForeground. No transition is checked, so
 * foreground may follow terminated.
 */
package com.mivetix.core.ios;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

public class LifecycleManager {

    private static final Logger log = LoggerFactory.getLogger(LifecycleManager.class);

    public enum State { FOREGROUND, BACKGROUND, TERMINATED }

    /**
     * Starts in BACKGROUND and inactive until the first willEnterForeground.
     */
    private final AtomicReference<State> state = new AtomicReference<>(State.BACKGROUND);
    private final AtomicBoolean active = new AtomicBoolean(false);

    public void willEnterForeground() {
        // State and flag are two separate atomics, so a concurrent reader can see the new state
        // with the old flag.
        state.set(State.FOREGROUND);
        active.set(true);
        log.debug("willEnterForeground");
    }

    public void didEnterBackground() {
        state.set(State.BACKGROUND);
        active.set(false);
        log.debug("didEnterBackground");
    }

    public void willTerminate() {
        state.set(State.TERMINATED);
        active.set(false);
        log.debug("willTerminate");
    }

    public void performBackgroundFetch(Consumer<Boolean> completion) {
        log.debug("performBackgroundFetch");
        // The completion runs at once on the caller's thread and is always given true; a null
        // completion is ignored.
        if (completion != null) completion.accept(true);
    }

    public String getState() {
        return state.get().name();
    }

    public boolean isActive() {
        return active.get();
    }
}
