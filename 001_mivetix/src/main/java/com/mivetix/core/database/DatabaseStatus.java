/*
 * Database state: status, schema version, active connections, table count and uptime.
 */
package com.mivetix.core.database;

public record DatabaseStatus(String status, String schemaVersion, int activeConnections, int tableCount,
                             long uptimeMs) {}
