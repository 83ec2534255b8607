package com.mivetix.modules.updater;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UpdateChecker {
    private static final Logger log = LoggerFactory.getLogger(UpdateChecker.class);
    /**
     * The default factory makes a non-daemon thread, so shutdown() is needed to let the JVM exit.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    private String currentVersion;
    private UpdateChannel channel = UpdateChannel.STABLE;
    private String updateUrl;

    public UpdateChecker(String currentVersion, String updateUrl) {
        this.currentVersion = currentVersion;
        this.updateUrl = updateUrl;
    }

    public void setCurrentVersion(String version) {
        this.currentVersion = version;
    }

    public void setChannel(UpdateChannel channel) {
        this.channel = channel;
    }

    public void setUpdateUrl(String url) {
        this.updateUrl = url;
    }

    public String currentVersion() {
        return currentVersion;
    }

    public UpdateChannel channel() {
        return channel;
    }

    /**
     * Runs on the single checker thread; after shutdown() this throws RejectedExecutionException
     * instead of returning a future.
     */
    public CompletableFuture<ReleaseInfo> checkForUpdates() {
        return CompletableFuture.supplyAsync(() -> {
            log.info("Checking for updates from: {}", updateUrl);
            return null;
        }, executor);
    }

    /**
     * Exact string inequality, not ordering: "1.0" vs "1.0.0", or an older version, also counts as
     * available.
     */
    public boolean isUpdateAvailable(ReleaseInfo latest) {
        if (latest == null) return false;
        return !currentVersion.equals(latest.version());
    }

    public void shutdown() {
        // The field is typed Executor, so the pattern match is what reaches shutdown().
        if (executor instanceof ExecutorService es) {
            es.shutdown();
        }
    }
}
