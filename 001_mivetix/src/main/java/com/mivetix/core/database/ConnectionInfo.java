/*
 * A connection's id, when it was acquired and its status.
 */
package com.mivetix.core.database;

public record ConnectionInfo(String connectionId, long acquiredAt, String status) {}
