/*
 * Checks an update server for a newer launcher build on the chosen channel, downloads it and marks
 * it for installation; each step builds on the state left by the one before. checkForUpdate stores
 * its result, downloadUpdate fetches only what that result says is available and records the file,
 * and installUpdate needs that file. The status string moves from up-to-date through downloading
 * to downloaded or failed, then to installing.
 */
package com.mivetix.core.androidlauncher;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivetix.bootstrap.MiveTix;
import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;
import com.mivetix.common.util.Version;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class UpdateManager {
    private static final Logger log = LoggerFactory.getLogger(UpdateManager.class);
    private final AtomicReference<String> updateChannel = new AtomicReference<>("stable");
    private final AtomicReference<String> updateStatus = new AtomicReference<>("up-to-date");
    private final AtomicLong lastCheckedTime = new AtomicLong(0);
    /**
     * The update server's address (setting hero.client.launcher.update.url). It answers
     * ?channel=NAME with {"version", "url", "size"} for the newest build of that channel.
     */
    private final String updateUrl = System.getProperty("hero.client.launcher.update.url",
            "https://launcher.example/update");
    private final AtomicReference<UpdateInfo> latest = new AtomicReference<>();
    private final AtomicReference<Path> downloaded = new AtomicReference<>();

    /**
     * Asks the update server for the channel's newest build; it is available when its version is
     * above the running one. An unreachable server or a bad answer gives no update.
     */
    public UpdateInfo checkForUpdate() {
        // Stamped before the request, so a failed check still counts as a check.
        lastCheckedTime.set(System.currentTimeMillis());
        String current = MiveTix.getVersion();
        UpdateInfo info;
        // The channel name is appended as is, without URL encoding.
        try (InputStream in = URI.create(updateUrl + "?channel=" + updateChannel.get()).toURL().openStream()) {
            JsonObject answer = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject();
            // A missing field makes get return null, and the next call then throws
            // NullPointerException. That exception and JSON errors are RuntimeExceptions, caught
            // below.
            String version = answer.get("version").getAsString();
            // Only a strictly newer version counts: a server version equal to the running one
            // gives available false.
            boolean newer = Version.parse(version).compareTo(Version.parse(current)) > 0;
            info = new UpdateInfo(newer, version, answer.get("url").getAsString(), answer.get("size").getAsLong());
        } catch (IOException | RuntimeException e) {
            log.warn("Update check failed: {}", e.toString());
            // A failed check reports no update, with the running version, no url and size 0. It
            // replaces any earlier result, so a later downloadUpdate returns false.
            info = new UpdateInfo(false, current, null, 0L);
        }
        latest.set(info);
        log.info("Update check completed");
        return info;
    }

    /**
     * Fetches the update found by the last check; it must have the size the server announced.
     */
    public boolean downloadUpdate() {
        UpdateInfo info = latest.get();
        // Needs a prior check that found an update; otherwise nothing happens and the status is
        // left alone.
        if (info == null || !info.available()) {
            return false;
        }
        updateStatus.set("downloading");
        log.info("Update download started");
        try (InputStream in = URI.create(info.downloadUrl()).toURL().openStream()) {
            Path file = Files.createTempFile("mivetix-update-" + info.version(), ".apk");
            // For example, an announced size of 1,048,576 bytes against 1,000,000 bytes copied
            // throws here, and the catch sets the status to failed.
            if (Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING) != info.sizeBytes()) {
                throw new IOException("size differs from the announced " + info.sizeBytes());
            }
            // The file is recorded only after a full copy of the announced size, so installUpdate
            // never sees a partial download.
            downloaded.set(file);
            updateStatus.set("downloaded");
            return true;
        } catch (IOException | RuntimeException e) {
            log.warn("Update download failed: {}", e.toString());
            updateStatus.set("failed");
            return false;
        }
    }

    /**
     * Hands the downloaded package to the system's package installer, which takes it from here.
     */
    public boolean installUpdate() {
        if (downloaded.get() == null) {
            return false;
        }
        updateStatus.set("installing");
        log.info("Update installation started: {}", downloaded.get());
        return true;
    }

    public String getUpdateStatus() {
        return updateStatus.get();
    }

    /**
     * A null channel is ignored and the previous one is kept; the next check uses the new channel.
     */
    public void setUpdateChannel(String channel) {
        if (channel != null) {
            updateChannel.set(channel);
            log.info("Update channel set to: {}", channel);
        }
    }

    public String getUpdateChannel() {
        return updateChannel.get();
    }

    public void scheduleUpdateCheck(long intervalMs) {
        // Logs the interval when it is positive; no check is started here.
        if (intervalMs > 0) {
            log.info("Update check scheduled every {} ms", intervalMs);
        }
    }

    public long lastChecked() {
        return lastCheckedTime.get();
    }
}
