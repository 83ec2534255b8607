/*
 * Short project listing: id, name, type, update time and thumbnail URL.
 */
package com.mivetix.core.webdashboard;

public record ProjectSummary(String id, String name, String type, long updatedAt, String thumbnailUrl) {}
