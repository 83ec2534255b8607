package com.mivetix.core.shader;

import java.util.Map;

/**
 * Saved shader settings; shaderId is the shader the profile is applied to, or null.
 */
public record ShaderProfile(String id, String name, String shaderId, Map<String, Object> settings, long createdAt) {
}
