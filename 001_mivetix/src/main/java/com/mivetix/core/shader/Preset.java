package com.mivetix.core.shader;

import java.util.Map;

/**
 * Named shader settings.
 */
public record Preset(String name, Map<String, Object> settings) {
}
