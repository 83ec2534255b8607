/*
 * A help article with its title, content and tags.
 */
package com.mivetix.core.supportcenter;

import java.util.List;

public record Article(String id, String title, String content, List<String> tags) {}
