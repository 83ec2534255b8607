package com.mivetix.core.creator;

/**
 * Creator analytics, one of the subsystems the CreatorEconomyManager builds and hands out.
 */
public class AnalyticsManager {
}
