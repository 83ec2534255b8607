/*
 * Entry point of the extension store, wiring the registry, installation manager, update checker
 * and diagnostics together. Publishing uses a synchronized check-then-register, and reads pass
 * straight to the registry. Installs go to the installation manager and are counted in diagnostics
 * only when they succeed. Uninstalls and update queries pass through without being counted.
 */
package com.mivetix.core.extensionstore;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;

public class ExtensionStoreManager {

    private static final Logger log = LoggerFactory.getLogger(ExtensionStoreManager.class);

    private final ExtensionRegistry registry;
    private final InstallationManager installationManager;
    private final UpdateChecker updateChecker;
    private final ExtensionStoreDiagnostics diagnostics;

    public ExtensionStoreManager(ExtensionRegistry registry,
                                 InstallationManager installationManager,
                                 UpdateChecker updateChecker,
                                 ExtensionStoreDiagnostics diagnostics) {
        this.registry = registry;
        this.installationManager = installationManager;
        this.updateChecker = updateChecker;
        this.diagnostics = diagnostics;
    }

    public ExtensionRegistry getRegistry() { return registry; }

    /**
     * Synchronized so that two publishExtension calls cannot both pass the existence check and
     * register the same id. A duplicate id returns a failed result and leaves the existing entry
     * and the publish counter unchanged.
     */
    public synchronized PublishResult publishExtension(Extension extension) {
        if (registry.get(extension.id()) != null) {
            return new PublishResult(false, extension.id(), "Extension already exists");
        }
        registry.register(extension);
        diagnostics.recordPublish();
        log.info("Extension published: {} v{}", extension.id(), extension.version());
        return new PublishResult(true, extension.id(), "Published successfully");
    }

    public Extension getExtension(String extensionId) {
        return registry.get(extensionId);
    }

    public List<Extension> searchExtensions(String query) {
        return registry.search(query);
    }

    public List<Extension> getExtensionsByPublisher(String publisherId) {
        return registry.getByPublisher(publisherId);
    }

    /**
     * Only a true result from the installation manager increments the install counter, so unknown
     * ids and repeat installs are not counted.
     */
    public boolean installExtension(String userId, String extensionId) {
        boolean installed = installationManager.install(userId, extensionId);
        if (installed) {
            diagnostics.recordInstall();
        }
        return installed;
    }

    public boolean uninstallExtension(String userId, String extensionId) {
        return installationManager.uninstall(userId, extensionId);
    }

    /**
     * Maps the user's install records to their extension ids. A user with no installs gets an
     * empty list.
     */
    public List<String> getInstalledExtensions(String userId) {
        return installationManager.getInstalledExtensions(userId).stream()
                .map(InstallationRecord::extensionId)
                .toList();
    }

    public List<UpdateInfo> checkForUpdates(String userId) {
        return updateChecker.getAvailableUpdates(userId);
    }
}
