package com.mivetix.core.publicapi;

/**
 * How many endpoints there are, how many are deprecated, healthy and failing.
 */
public record EndpointStatus(int total, int deprecated, int healthy, int failing) {}
