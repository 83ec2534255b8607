/*
 * A published extension: publisher, category, version and description.
 */
package com.mivetix.core.extensionstore;

public record Extension(String id, String name, String description, String publisherId, String category,
                        String version) {}
