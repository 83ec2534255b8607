/*
 * Service status, uptime, processed events, ingestion rate and any current warnings.
 */
package com.mivetix.core.analyticsservice;

import java.util.List;

public record ServiceHealth(String status, long uptimeMs, long eventsProcessed, double ingestionRate,
                            List<String> warnings) {}
