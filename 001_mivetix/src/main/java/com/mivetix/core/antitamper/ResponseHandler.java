/*
 * Maps a severity string to a response action through a policy table that can change at runtime,
 * builds a message for that action, and appends each ResponseResult to a thread-safe log. The
 * action is returned as a string in the result and written to the log.
 */
package com.mivetix.core.antitamper;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ResponseHandler {

    private static final Logger log = LoggerFactory.getLogger(ResponseHandler.class);

    /**
     * Four levels are set by default, and any other severity falls back to "log".
     */
    private final ConcurrentHashMap<String, String> policies = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList<ResponseResult> actionLog = new CopyOnWriteArrayList<>();

    public ResponseHandler() {
        policies.put("low", "log");
        policies.put("medium", "warn");
        policies.put("high", "block");
        policies.put("critical", "shutdown");
    }

    public ResponseResult handleViolation(String component, String reason, String severity) {
        String action = getResponsePolicy(severity);
        boolean success = true;
        String message = "Action: " + action + " for " + reason;
        // For example, "high" maps to "block" and gives "Component X blocked: reason". Any action
        // other than shutdown or block gets the generic "Action:" message.
        if ("shutdown".equals(action)) {
            message = "System shutdown initiated due to " + reason;
        } else if ("block".equals(action)) {
            message = "Component " + component + " blocked: " + reason;
        }
        ResponseResult result = new ResponseResult(component, action, success, message);
        actionLog.add(result);
        log.warn("Handled violation in {}: {} ({})", component, reason, action);
        return result;
    }

    public String getResponsePolicy(String severity) {
        // The lookup is case-sensitive, so "High" gets "log".
        return policies.getOrDefault(severity, "log");
    }

    /**
     * Any action string is accepted and replaces the previous one for that severity.
     */
    public void setResponsePolicy(String severity, String action) {
        policies.put(severity, action);
        log.info("Set response policy for {} to {}", severity, action);
    }

    public List<ResponseResult> getActionLog() {
        return List.copyOf(actionLog);
    }
}
