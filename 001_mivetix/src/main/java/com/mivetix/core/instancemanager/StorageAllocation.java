/*
 * The storage of one instance: the amounts allocated, used and free.
 */
package com.mivetix.core.instancemanager;

public record StorageAllocation(String instanceId, long allocated, long used, long free) {}
