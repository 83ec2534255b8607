/*
 * Two packs that conflict, and the reason given for the conflict.
 */
package com.mivetix.core.instancemanager;

public record PackConflict(String packA, String packB, String reason) {}
