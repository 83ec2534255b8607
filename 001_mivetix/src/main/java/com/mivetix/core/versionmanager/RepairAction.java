/*
 * One repair action on a version, whether it succeeded, and its timestamp.
 */
package com.mivetix.core.versionmanager;

public record RepairAction(String versionId, String action, boolean success, long timestamp) {}
