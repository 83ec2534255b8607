package com.mivetix.core.website;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The builds offered on the download page.
 */
public class DownloadCenter {
    private final List<String> downloads = new CopyOnWriteArrayList<>();

    public List<String> getDownloads() {
        return List.copyOf(downloads);
    }
}
