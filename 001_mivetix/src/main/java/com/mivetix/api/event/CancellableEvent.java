package com.mivetix.api.event;

/**
 * An event a listener can cancel; the bus then skips the listeners its rule leaves out.
 */
public abstract class CancellableEvent implements Event {

    private volatile boolean cancelled;

    @Override
    public boolean isCancellable() {
        return true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        cancelled = true;
    }
}
