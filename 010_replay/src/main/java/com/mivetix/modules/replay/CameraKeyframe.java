/*
 * One camera pose at a millisecond position, with rotation angles and an easing name.
 */
package com.mivetix.modules.replay;

public record CameraKeyframe(String id, long positionMs, double x, double y, double z, float yaw, float pitch, float roll, String easing) {}
