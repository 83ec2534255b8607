/*
 * An asset listing with id, name, type, author and version.
 */
package com.mivetix.core.webdashboard;

public record AssetEntry(String id, String name, String type, String author, String version) {}
