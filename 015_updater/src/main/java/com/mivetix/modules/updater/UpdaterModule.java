/*
 * Plugs the updater into the module system. onConfig fills in and stores the settings, and
 * onEnable builds an UpdateChecker and an empty UpdateManifest from them. onDisable stops the
 * checker's thread. checkForUpdates and the accessors need onEnable to have run first, because
 * until then both objects are null.
 */
package com.mivetix.modules.updater;

import com.mivetix.api.config.Config;
import com.mivetix.api.module.HeroModule;
import com.mivetix.api.module.ModuleCategory;
import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.concurrent.CompletableFuture;

public class UpdaterModule implements HeroModule {
    private static final Logger log = LoggerFactory.getLogger(UpdaterModule.class);
    private UpdateChecker updateChecker;
    private UpdateManifest manifest;
    private Config config;

    @Override
    public String id() {
        return "hero:updater";
    }

    @Override
    public String name() {
        return "Update Manager";
    }

    @Override
    public String version() {
        return "0.1.0";
    }

    @Override
    public ModuleCategory category() {
        return ModuleCategory.OTHER;
    }

    @Override
    public String description() {
        return "Manages client updates, versioning, and releases";
    }

    @Override
    public void onConfig(Config config) {
        this.config = config;
        // Each get-then-set writes the default back, so the stored config ends up holding every
        // key while keeping any value already there.
        config.set("updateChannel", config.getString("updateChannel", "STABLE"));
        config.set("autoUpdate", config.getBoolean("autoUpdate", false));
        // Unlike the keys around it, updateUrl and currentVersion are overwritten on every
        // onConfig, replacing any stored value.
        config.set("updateUrl", "https://api.launcher.example/updates");
        config.set("checkIntervalHours", config.getInt("checkIntervalHours", 24));
        config.set("notifyOnUpdate", config.getBoolean("notifyOnUpdate", true));
        config.set("currentVersion", "0.1.0-dev");
    }

    @Override
    public void onEnable() {
        // When onConfig never ran, config is null and the hardcoded defaults are used.
        String channelStr = config != null ? config.getString("updateChannel", "STABLE") : "STABLE";
        // Uppercasing lets "beta" select BETA; a name outside the four channels makes valueOf
        // throw IllegalArgumentException, and onEnable fails.
        UpdateChannel channel = UpdateChannel.valueOf(channelStr.toUpperCase());
        String url = config != null ? config.getString("updateUrl", "https://api.launcher.example/updates") : "https://api.launcher.example/updates";
        String version = config != null ? config.getString("currentVersion", "0.1.0-dev") : "0.1.0-dev";

        // Starts empty; checks build their own manifest and do not fill this one.
        manifest = new UpdateManifest();
        updateChecker = new UpdateChecker(version, url);
        updateChecker.setChannel(channel);

        log.info("Updater module enabled, version={} channel={}", version, channel);
    }

    @Override
    public void onDisable() {
        // Null when onEnable never ran.
        if (updateChecker != null) {
            updateChecker.shutdown();
        }
    }

    public CompletableFuture<ReleaseInfo> checkForUpdates() {
        return updateChecker.checkForUpdates();
    }

    public UpdateManifest manifest() {
        return manifest;
    }

    public UpdateChecker updateChecker() {
        return updateChecker;
    }
}
