/*
 * An update notice: id, title, message, time and read flag.
 */
package com.mivetix.core.autoupdater;

public record UpdateNotification(String id, String title, String message, long timestamp, boolean read) {}
