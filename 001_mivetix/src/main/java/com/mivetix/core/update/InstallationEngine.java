/*
 * Installs downloaded components as files and can undo the latest install of each. install takes a
 * component through STAGING and INSTALLING, writes the bytes stored under its id to folder/<id>,
 * and ends in ACTIVE or FAILED. Before overwriting a file it keeps the old bytes in memory.
 * rollback uses that saved copy to restore or delete the file, then marks the component
 * ROLLED_BACK. State and saved copies live only in this instance, so a rollback must go through
 * the engine that did the install.
 */
package com.mivetix.core.update;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InstallationEngine {

    private static final Logger log = LoggerFactory.getLogger(InstallationEngine.class);

    public enum InstallState { STAGING, INSTALLING, ACTIVE, FAILED, ROLLED_BACK }

    private final Map<String, InstallState> installations = new ConcurrentHashMap<>();
    /**
     * Earlier file contents per component id, present only when the install overwrote an existing
     * file; no entry means the install created the file.
     */
    private final Map<String, byte[]> replaced = new ConcurrentHashMap<>();
    private final UpdateStore store;
    private final Path folder;

    /**
     * Installs the components the download pipeline put in the store, each as a file named by its
     * id in folder.
     */
    public InstallationEngine(UpdateStore store, Path folder) {
        this.store = store;
        this.folder = folder;
    }

    public boolean install(UpdateComponent component) {
        String id = component.id();
        // STAGING is set and then replaced at once, with no work done between the two puts.
        installations.put(id, InstallState.STAGING);
        log.info("Staging installation: {}", component.name());

        installations.put(id, InstallState.INSTALLING);
        log.info("Installing: {}", component.name());

        boolean success = performInstall(component);

        if (success) {
            installations.put(id, InstallState.ACTIVE);
            log.info("Installation active: {}", component.name());
            return true;
        } else {
            installations.put(id, InstallState.FAILED);
            log.warn("Installation failed: {}", component.name());
            return false;
        }
    }

    /**
     * Returns false for unknown or already rolled-back ids. A component in STAGING, INSTALLING or
     * FAILED is marked ROLLED_BACK without any file being touched.
     */
    public boolean rollback(String componentId) {
        InstallState state = installations.get(componentId);
        if (state != null && state != InstallState.ROLLED_BACK) {
            // An active install is undone: the file it replaced is put back, one it added removed.
            if (state == InstallState.ACTIVE) {
                Path target = folder.resolve(componentId);
                // The saved copy is taken out of the map here, so each copy is used by one
                // rollback only.
                byte[] before = replaced.remove(componentId);
                try {
                    if (before != null) Files.write(target, before);
                    else Files.deleteIfExists(target);
                } catch (IOException e) {
                    log.warn("Cannot roll back {}: {}", componentId, e.getMessage());
                    // When the file cannot be restored, the state stays ACTIVE.
                    return false;
                }
            }
            installations.put(componentId, InstallState.ROLLED_BACK);
            log.info("Rolled back installation: {}", componentId);
            return true;
        }
        return false;
    }

    public InstallState state(String componentId) {
        return installations.get(componentId);
    }

    /**
     * Writes the component's downloaded bytes to its file, keeping the file it replaces. A
     * component that was not downloaded fails.
     */
    private boolean performInstall(UpdateComponent component) {
        byte[] data = store.get(component.id());
        if (data == null) return false;
        Path target = folder.resolve(component.id());
        try {
            // Creates folder on first use and does nothing if it already exists.
            Files.createDirectories(folder);
            // Example: installing id A twice saves the first install's file as the copy, so a
            // rollback returns to that first version, not to what existed before it.
            if (Files.exists(target)) replaced.put(component.id(), Files.readAllBytes(target));
            else replaced.remove(component.id());
            Files.write(target, data);
            return true;
        } catch (IOException e) {
            log.warn("Cannot install {}: {}", component.name(), e.getMessage());
            return false;
        }
    }
}
