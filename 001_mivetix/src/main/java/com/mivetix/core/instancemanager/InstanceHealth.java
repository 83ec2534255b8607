/*
 * The health of an instance: a healthy flag, counts of missing and corrupt files, and its size in
 * bytes.
 */
package com.mivetix.core.instancemanager;

public record InstanceHealth(boolean healthy, int missingFiles, int corruptFiles, long sizeBytes) {}
