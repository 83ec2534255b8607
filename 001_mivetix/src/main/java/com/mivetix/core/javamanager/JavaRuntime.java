/*
 * A detected Java runtime: its version, vendor and path, whether it is the default, and when it
 * was detected.
 */
package com.mivetix.core.javamanager;

public record JavaRuntime(String id, String version, String vendor, String path, boolean isDefault,
                          long detectedAt) {}
