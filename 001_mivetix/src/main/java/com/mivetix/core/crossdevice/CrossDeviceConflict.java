package com.mivetix.core.crossdevice;

/**
 * Two queued changes of one data type that set the same key to different values: the earlier
 * (local) value and the later (remote) one.
 */
public record CrossDeviceConflict(String id, String userId, String dataType, String key, String localValue,
                                  String remoteValue) {
}
