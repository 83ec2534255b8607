/*
 * Captures input action ids while recording is on, storing with each one the milliseconds since
 * the previous action, or since recording started for the first one.
 */
package com.mivetix.core.macro;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class MacroRecorder {
    private static final Logger log = LoggerFactory.getLogger(MacroRecorder.class);
    private final List<MacroAction> recordedActions = new ArrayList<>();
    private boolean recording;
    private long lastActionTime;

    /**
     * Drops any earlier capture, so each session starts empty.
     */
    public void startRecording() { recordedActions.clear(); recording = true; lastActionTime = System.currentTimeMillis(); log.info("Macro recording started"); }
    public void recordAction(String actionId) {
        if (!recording) return;
        MacroAction action = new MacroAction(actionId);
        long now = System.currentTimeMillis();
        // For example, recording started at 1000 ms with actions at 1250 and 1300 ms gives delays
        // of 250 and 50.
        action.setDelayMs((int)(now - lastActionTime));
        recordedActions.add(action);
        lastActionTime = now;
    }
    public void stopRecording() { recording = false; log.info("Macro recording stopped, {} actions captured", recordedActions.size()); }
    public boolean isRecording() { return recording; }
    public List<MacroAction> getRecordedActions() { return List.copyOf(recordedActions); }
    public void clearRecording() { recordedActions.clear(); }
}
