/*
 * Publish, install, update and error counts, and generation time as string.
 */
package com.mivetix.core.extensionstore;

public record ExtensionStoreReport(long publishes, long installs, long updates, long errors, String generatedAt) {}
