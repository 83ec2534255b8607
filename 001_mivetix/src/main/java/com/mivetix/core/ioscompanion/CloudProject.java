/*
 * A cloud project's id, name and last-modified time.
 */
package com.mivetix.core.ioscompanion;

public record CloudProject(String projectId, String name, long lastModified) {
}
