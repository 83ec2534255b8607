package com.mivetix.core.publicapi;

/**
 * An API version named by a path's first segment, and whether it is deprecated.
 */
public record VersionInfo(String version, boolean deprecated) {}
