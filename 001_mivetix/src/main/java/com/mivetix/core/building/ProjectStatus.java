/*
 * Building project states: planning, in progress and completed.
 */
package com.mivetix.core.building;

public enum ProjectStatus {
    PLANNING,
    IN_PROGRESS,
    COMPLETED
}
