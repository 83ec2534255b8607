/*
 * Outcome of an asset step: success, asset count and a message.
 */
package com.mivetix.core.installationmanager;

public record AssetResult(boolean success, int count, String message) {}
