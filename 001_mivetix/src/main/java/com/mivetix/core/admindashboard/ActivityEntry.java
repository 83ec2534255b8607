/*
 * One action a user took, with the time it happened.
 */
package com.mivetix.core.admindashboard;

public record ActivityEntry(String userId, String action, long timestamp) {}
