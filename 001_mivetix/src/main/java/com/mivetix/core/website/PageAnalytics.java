/*
 * Page statistics: views, unique visitors, average seconds on page and bounce rate.
 */
package com.mivetix.core.website;

public record PageAnalytics(long views, long uniqueVisitors, double avgSecondsOnPage, double bounceRate) {}
