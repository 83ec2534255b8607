/*
 * Two shaders that conflict, and the reason given for the conflict.
 */
package com.mivetix.core.instancemanager;

public record ShaderConflict(String shaderA, String shaderB, String reason) {}
