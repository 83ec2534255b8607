/*
 * Download page data: latest version, the list of downloads and a release notes URL.
 */
package com.mivetix.core.website;

import java.util.List;

public record DownloadCenterData(String latestVersion, List<String> downloads, String releaseNotesUrl) {}
