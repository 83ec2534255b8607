/*
 * The outcome of exporting an instance: success, instance id, written file path and its size in
 * bytes.
 */
package com.mivetix.core.instancemanager;

public record ExportResult(boolean success, String instanceId, String filePath, long sizeBytes) {}
