/*
 * Two mods that conflict, and the reason given for the conflict.
 */
package com.mivetix.core.instancemanager;

public record ModConflict(String modA, String modB, String reason) {}
