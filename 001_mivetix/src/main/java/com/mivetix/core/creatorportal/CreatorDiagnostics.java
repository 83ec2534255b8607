/*
 * Counts portal activity in four atomic counters that callers bump after each event, and reads
 * them back singly or together as a CreatorPortalReport. Increments from several threads are not
 * lost because each uses AtomicLong.incrementAndGet.
 */
package com.mivetix.core.creatorportal;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.concurrent.atomic.AtomicLong;

public class CreatorDiagnostics {

    public static final Logger log = LoggerFactory.getLogger(CreatorDiagnostics.class);

    private final AtomicLong projectCount = new AtomicLong();
    private final AtomicLong releaseCount = new AtomicLong();
    private final AtomicLong assetCount = new AtomicLong();
    private final AtomicLong errorCount = new AtomicLong();

    public void recordProjectCreated() {
        projectCount.incrementAndGet();
    }

    public void recordReleasePublished() {
        releaseCount.incrementAndGet();
    }

    public void recordAssetUploaded() {
        assetCount.incrementAndGet();
    }

    /**
     * Unlike the other record methods, this one also logs the source and message at error level.
     */
    public void recordError(String source, String message) {
        errorCount.incrementAndGet();
        log.error("CreatorPortal error from {}: {}", source, message);
    }

    public long totalProjects() {
        return projectCount.get();
    }

    public long totalReleases() {
        return releaseCount.get();
    }

    public long totalAssets() {
        return assetCount.get();
    }

    public long errorCount() {
        return errorCount.get();
    }

    /**
     * Each counter is read separately, so a report taken while events are being recorded may mix
     * values from slightly different moments.
     */
    public CreatorPortalReport generateReport() {
        return new CreatorPortalReport(
                projectCount.get(),
                releaseCount.get(),
                assetCount.get(),
                errorCount.get()
        );
    }
}
