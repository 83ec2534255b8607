/*
 * Web usage counters: page views, actions, API calls by outcome, errors and per-page views.
 */
package com.mivetix.core.webdashboard;

import java.util.Map;

public record WebReport(long pageViews, long actions, long apiCalls, long successfulApiCalls,
                        long failedApiCalls, long errors, Map<String, Long> pageViewsByPage) {}
