package com.mivetix.core.publicapi;

import java.util.Map;

/**
 * The answer to one request.
 */
public record ApiResponse(int statusCode, Map<String, String> headers, String body, long durationMs) {}
