/*
 * Landing page content: title, tagline, features, platforms and download URL.
 */
package com.mivetix.core.website;

import java.util.List;

public record LandingPageData(String title, String tagline, List<String> features, List<String> platforms,
                              String downloadUrl) {}
