/*
 * A script's status at a given time, with the memory and CPU time it used.
 */
package com.mivetix.core.scripting;

public record ScriptStatus(String scriptId, String status, long timestamp, long memoryUsed, long cpuTimeMs) {}
