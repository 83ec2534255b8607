/*
 * Device facts: network presence, free storage in megabytes, target SDK and ABI.
 */
package com.mivetix.core.androidlauncher;

public record DeviceCapabilities(boolean hasNetwork, long freeStorageMB, int targetSdk, String abi) {
}
