/*
 * Tracks one activity-style lifecycle state that each callback overwrites; no transition is
 * checked, so any callback may follow any other and the last one wins. The state starts at
 * CREATED, and isForeground is true only while it is RESUMED.
 */
package com.mivetix.core.android;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

public class LifecycleCoordinator {
    private static final Logger log = LoggerFactory.getLogger(LifecycleCoordinator.class);

    public enum State {
        CREATED,
        STARTED,
        RESUMED,
        PAUSED,
        STOPPED,
        DESTROYED
    }

    /**
     * A plain field, neither volatile nor synchronized, so a thread calling getState may not see
     * another thread's latest callback.
     */
    private State state = State.CREATED;

    public void onCreate() {
        state = State.CREATED;
        log.debug("onCreate");
    }

    public void onStart() {
        state = State.STARTED;
        log.debug("onStart");
    }

    public void onResume() {
        state = State.RESUMED;
        log.debug("onResume");
    }

    public void onPause() {
        state = State.PAUSED;
        log.debug("onPause");
    }

    public void onStop() {
        state = State.STOPPED;
        log.debug("onStop");
    }

    public void onDestroy() {
        state = State.DESTROYED;
        log.debug("onDestroy");
    }

    /**
     * Returns the constant's name, for example "RESUMED" after onResume.
     */
    public String getState() {
        return state.name();
    }

    public boolean isForeground() {
        return state == State.RESUMED;
    }
}
