/*
 * Battery charge level plus whether it is charging and in power-saving mode.
 */
package com.mivetix.core.android;

public record BatteryInfo(int level, boolean charging, boolean powerSaveMode) {
}
