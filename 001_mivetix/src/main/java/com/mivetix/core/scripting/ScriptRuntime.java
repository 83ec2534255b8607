package com.mivetix.core.scripting;

/**
 * One run of a script, from its creation until it is destroyed.
 */
public record ScriptRuntime(String runtimeId, String scriptId, long createdAt) {}
