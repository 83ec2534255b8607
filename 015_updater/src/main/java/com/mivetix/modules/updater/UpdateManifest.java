/*
 * Holds an in-memory list of releases and answers queries over it by version, channel and date.
 * The backing CopyOnWriteArrayList lets readers stream a snapshot while other threads add or
 * remove releases.
 */
package com.mivetix.modules.updater;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UpdateManifest {
    private final List<ReleaseInfo> releases = new CopyOnWriteArrayList<>();

    public void addRelease(ReleaseInfo release) {
        releases.add(release);
    }

    public void removeRelease(String version) {
        // Removes every release with this version, not just the first.
        releases.removeIf(r -> r.version().equals(version));
    }

    /**
     * The newest release by date that the channel takes: for BETA, a STABLE or BETA release
     * qualifies. Releases without a date count as oldest.
     */
    public ReleaseInfo latest(UpdateChannel channel) {
        // Example: for BETA (ordinal 1), releases on STABLE (0) and BETA (1) pass the filter,
        // while ALPHA and DEV do not.
        return releases.stream()
                .filter(r -> r.channel().ordinal() <= channel.ordinal())
                .max(Comparator.comparing(ReleaseInfo::releaseDate, Comparator.nullsFirst(Comparator.naturalOrder())))
                .orElse(null);
    }

    /**
     * With duplicate versions, returns the one added first; null when none matches.
     */
    public ReleaseInfo getRelease(String version) {
        return releases.stream()
                .filter(r -> r.version().equals(version))
                .findFirst()
                .orElse(null);
    }

    /**
     * Filters the opposite way from latest: for BETA it returns BETA, ALPHA and DEV releases and
     * excludes STABLE.
     */
    public List<ReleaseInfo> getReleases(UpdateChannel minChannel) {
        return releases.stream()
                .filter(r -> r.channel().ordinal() >= minChannel.ordinal())
                .toList();
    }

    /**
     * Unmodifiable copy, so callers cannot change the manifest through it.
     */
    public List<ReleaseInfo> allReleases() {
        return List.copyOf(releases);
    }

    public void clear() {
        releases.clear();
    }

    public int size() {
        return releases.size();
    }
}
