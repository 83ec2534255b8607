/*
 * Outcome of publishing an extension: success, its id, a message.
 */
package com.mivetix.core.extensionstore;

public record PublishResult(boolean success, String extensionId, String message) {}
