/*
 * A telemetry event: its type, string key-value data and timestamp.
 */
package com.mivetix.core.androidlauncher;

import java.util.Map;

public record TelemetryEvent(String type, Map<String, String> data, long timestamp) {
}
