package com.mivetix.core.ios;

/**
 * A platform service the bootstrap holds and hands out; nothing in the client calls it yet.
 */
public class PerformanceProfiler {
}
