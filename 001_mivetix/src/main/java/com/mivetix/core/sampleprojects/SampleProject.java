package com.mivetix.core.sampleprojects;

import java.util.List;

/**
 * A sample project of the catalogue. validated is set once a build check passes against its SDK
 * version; updatedAt is epoch milliseconds.
 */
public record SampleProject(String id, String name, String description, String level, String sdkVersion,
                            String category, List<String> tags, String author, boolean validated,
                            long updatedAt) {}
