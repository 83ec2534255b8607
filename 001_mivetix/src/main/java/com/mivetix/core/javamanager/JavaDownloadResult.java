/*
 * The outcome of a Java download: success, the runtime id, a path and a message.
 */
package com.mivetix.core.javamanager;

public record JavaDownloadResult(boolean success, String runtimeId, String path, String message) {}
