/*
 * Outcome of a replay: a success flag, how many operations were replayed and how many failed, and
 * a message.
 */
package com.mivetix.core.cloudcontinuity;

public record ReplayResult(boolean success, int replayed, int failed, String message) {}
