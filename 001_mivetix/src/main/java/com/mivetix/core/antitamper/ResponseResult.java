package com.mivetix.core.antitamper;

/** What was done about a violation: the action the policy for its severity names. */
public record ResponseResult(String component, String action, boolean success, String message) {
}
