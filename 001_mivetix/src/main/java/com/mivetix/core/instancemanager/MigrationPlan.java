/*
 * A planned move of an instance between two versions, as a list of step strings, and whether a
 * rollback is available.
 */
package com.mivetix.core.instancemanager;

import java.util.List;

public record MigrationPlan(String instanceId, String fromVersion, String toVersion, List<String> steps,
                            boolean rollbackAvailable) {}
