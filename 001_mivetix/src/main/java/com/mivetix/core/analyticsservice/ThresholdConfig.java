/*
 * The lower and upper bounds a metric's values should stay within.
 */
package com.mivetix.core.analyticsservice;

public record ThresholdConfig(double min, double max) {}
