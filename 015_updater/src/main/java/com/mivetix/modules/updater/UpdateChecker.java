/*
 * Fetches the release list from a configurable URL and picks the release the current channel
 * should get. checkForUpdates downloads and parses the JSON on a private single-thread executor.
 * It collects the releases into a throwaway UpdateManifest and returns that manifest's latest pick
 * as a future; isUpdateAvailable then compares the pick's version to the current one. Version,
 * channel and URL are mutable fields, and channel and URL are read when each check actually runs.
 * shutdown stops the executor so that later checks are rejected.
 */
package com.mivetix.modules.updater;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;
import com.mivetix.common.util.Version;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Instant;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UpdateChecker {
    private static final Logger log = LoggerFactory.getLogger(UpdateChecker.class);
    /**
     * Parses releaseDate strings with Instant.parse, so they must be ISO-8601 instants; any other
     * form throws and fails the whole check.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(Instant.class, (JsonDeserializer<Instant>) (json, type, context) -> Instant.parse(json.getAsString()))
            .create();
    /**
     * One worker thread, so checks run one at a time in submission order.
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
     * instead of returning a future. The update server answers a JSON array of releases, newest
     * first; the result is the newest one this channel takes, or null when none does.
     */
    public CompletableFuture<ReleaseInfo> checkForUpdates() {
        return CompletableFuture.supplyAsync(() -> {
            log.info("Checking for updates from: {}", updateUrl);
            // The client is created and closed for each check; try-with-resources needs HttpClient
            // to be AutoCloseable, which it is from Java 21.
            try (HttpClient client = HttpClient.newHttpClient()) {
                HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(updateUrl)).build(),
                        HttpResponse.BodyHandlers.ofString());
                // Any status other than 200, including redirects or 204, fails the future instead
                // of parsing the body.
                if (response.statusCode() != 200) {
                    throw new IOException("Update server answered HTTP " + response.statusCode());
                }
                UpdateManifest releases = new UpdateManifest();
                for (ReleaseInfo release : GSON.fromJson(response.body(), ReleaseInfo[].class)) {
                    releases.addRelease(release);
                }
                // Selection is by release date inside the manifest, so the array's order does not
                // change which release is returned.
                return releases.latest(channel);
            } catch (IOException | InterruptedException e) {
                // Wrapping in CompletionException makes the future complete exceptionally, with
                // the IOException or InterruptedException as its cause.
                throw new CompletionException(e);
            }
        }, executor);
    }

    /**
     * Compared as versions: only a newer one is available, and "1.0" is the same as "1.0.0".
     */
    public boolean isUpdateAvailable(ReleaseInfo latest) {
        if (latest == null) return false;
        return Version.parse(latest.version()).compareTo(Version.parse(currentVersion)) > 0;
    }

    public void shutdown() {
        // The field is typed Executor, so the pattern match is needed; a check already queued or
        // running still finishes.
        if (executor instanceof ExecutorService es) {
            es.shutdown();
        }
    }
}
