package com.mivetix.core.steamdeck;

/**
 * A platform service the bootstrap holds and hands out; nothing in the client calls it yet.
 */
public class PerformanceProfiler {
}
