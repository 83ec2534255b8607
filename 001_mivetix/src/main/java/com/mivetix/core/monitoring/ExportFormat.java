/*
 * Five export format constants: CSV, JSON, database, cloud and enterprise.
 */
package com.mivetix.core.monitoring;

public enum ExportFormat {
    CSV,
    JSON,
    DATABASE,
    CLOUD,
    ENTERPRISE
}
