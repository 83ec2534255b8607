/*
 * Website counters for page views, downloads and errors, with generation time as text.
 */
package com.mivetix.core.website;

public record WebsiteReport(long pageViews, long downloads, long errors, String generatedAt) {}
