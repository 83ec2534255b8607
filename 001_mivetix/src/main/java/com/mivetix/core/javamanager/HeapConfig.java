/*
 * The minimum and maximum heap sizes, in megabytes.
 */
package com.mivetix.core.javamanager;

public record HeapConfig(int minMB, int maxMB) {}
