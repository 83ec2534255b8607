/*
 * Profile fields shown on the web: display name and email.
 */
package com.mivetix.core.webdashboard;

public record WebProfile(String displayName, String email) {}
