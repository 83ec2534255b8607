/*
 * Holds releases in memory keyed by random UUID ids and moves them between statuses by replacing
 * each immutable ReleaseRecord with a copy. The status is "draft" on creation, then "published" or
 * "deprecated"; neither transition checks the current status, so any existing release can move to
 * either.
 */
package com.mivetix.core.creatorportal;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class ReleaseManager {

    private static final Logger log = LoggerFactory.getLogger(ReleaseManager.class);

    private final Map<String, ReleaseRecord> releases = new ConcurrentHashMap<>();

    public ReleaseRecord createRelease(String projectId, String version, String changelog) {
        String id = UUID.randomUUID().toString();
        long now = System.currentTimeMillis();
        // 0L marks a release that has never been published; publish fills this field with the
        // current time.
        ReleaseRecord record = new ReleaseRecord(id, projectId, version, changelog, "draft", now, 0L);
        releases.put(id, record);
        log.info("Release created: {} for project {}", id, projectId);
        return record;
    }

    public boolean publish(String releaseId) {
        ReleaseRecord r = releases.get(releaseId);
        if (r == null) {
            return false;
        }
        long now = System.currentTimeMillis();
        // Publishing again overwrites the publish time with the new now.
        releases.put(releaseId, new ReleaseRecord(
                r.id(),
                r.projectId(),
                r.version(),
                r.changelog(),
                "published",
                r.createdAt(),
                now
        ));
        log.info("Release published: {}", releaseId);
        return true;
    }

    public ReleaseRecord getRelease(String releaseId) {
        return releases.get(releaseId);
    }

    public List<ReleaseRecord> getProjectReleases(String projectId) {
        // Order follows ConcurrentHashMap iteration, not creation time.
        return releases.values().stream()
                .filter(r -> r.projectId().equals(projectId))
                .collect(Collectors.toList());
    }

    public boolean deprecate(String releaseId) {
        ReleaseRecord r = releases.get(releaseId);
        if (r == null) {
            return false;
        }
        // Keeps the earlier publish time, so a release deprecated straight from draft keeps 0L.
        releases.put(releaseId, new ReleaseRecord(
                r.id(),
                r.projectId(),
                r.version(),
                r.changelog(),
                "deprecated",
                r.createdAt(),
                r.publishedAt()
        ));
        log.info("Release deprecated: {}", releaseId);
        return true;
    }
}
