package com.mivetix.core.autoupdater;

import java.util.Map;

/** A release as the update server describes it; the wire format is told in UpdateCoordinator. */
public record ReleaseInfo(String version, String changelog, String patchSha256, Map<String, ReleaseFile> files) {}
