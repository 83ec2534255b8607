/*
 * Where to fetch the manifest and where to install.
 */
package com.mivetix.core.installationmanager;

public record InstallRequest(String manifestUrl, String destination) {}
