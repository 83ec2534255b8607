package com.mivetix.core.macro;

/**
 * One step of a macro: the input action to run and the wait before it.
 */
public class MacroAction {

    private final String actionId;
    private int delayMs;

    public MacroAction(String actionId) {
        this.actionId = actionId;
    }

    public String actionId() {
        return actionId;
    }

    public int delayMs() {
        return delayMs;
    }

    public void setDelayMs(int delayMs) {
        this.delayMs = delayMs;
    }
}
