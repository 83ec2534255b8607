package com.mivetix.core.android;

/**
 * Connectivity as the monitor reports it, the Android API level the client targets and the ABI of
 * the processor it runs on.
 */
public record DeviceCaps(boolean online, boolean cellular, boolean wifi, int targetSdk, String abi) {

    /**
     * The Android ABI name of this machine's processor, from os.arch; an unknown one is kept as is.
     */
    public static String machineAbi() {
        String arch = System.getProperty("os.arch", "unknown").toLowerCase();
        return switch (arch) {
            case "aarch64", "arm64" -> "arm64-v8a";
            case "arm" -> "armeabi-v7a";
            case "amd64", "x86_64" -> "x86_64";
            default -> arch;
        };
    }
}
