/*
 * Three alert states; Alert.withState stamps resolvedAt when moving to RESOLVED.
 */
package com.mivetix.core.monitoring;

public enum AlertState {
    ACTIVE,
    ACKNOWLEDGED,
    RESOLVED
}
