package com.mivetix.core.analyticsservice;

import java.util.List;

/**
 * The fields an event of one schema version must carry.
 */
public record EventSchema(List<String> requiredFields) {}
