/*
 * Installs packages by copying a source, read from a URL or from the local file system, to a
 * destination file, and records each successful install in a concurrent map keyed by a generated
 * id. installPackage parses, opens and copies before it records anything; installAll runs it once
 * per entry; uninstallPackage drops the record and deletes the copied file; the query methods read
 * the same map.
 */
package com.mivetix.core.installationmanager;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PackageInstaller {
    private static final Logger log = LoggerFactory.getLogger(PackageInstaller.class);

    /**
     * Keyed by the random UUID string each successful install gets; entries leave only through
     * uninstallPackage.
     */
    private final ConcurrentHashMap<String, InstalledPackage> installed = new ConcurrentHashMap<>();

    /**
     * Copies the package, a URL or a local file, to the destination file. Null path or
     * destination, or a copy that fails, yields a failure result with an empty id and nothing
     * recorded. Each successful call gets a fresh random id, so installing the same path twice
     * leaves two entries.
     */
    public PackageResult installPackage(String packagePath, String destination) {
        if (packagePath == null || destination == null) {
            return new PackageResult(false, "", destination, "Invalid arguments");
        }
        URI source;
        Path target;
        try {
            // Both conversions run before any file is opened, so a string that is not a legal URI
            // or path ends here with a failure result.
            source = URI.create(packagePath);
            // Making the path absolute gives a bare name such as a.jar a parent directory, which
            // the directory creation below relies on.
            target = Path.of(destination).toAbsolutePath();
        } catch (IllegalArgumentException e) {
            log.warn("Package install failed: {} -> {}: {}", packagePath, destination, e.getMessage());
            return new PackageResult(false, "", destination, "Install failed: " + e.getMessage());
        }
        // A string with a scheme is opened as a URL; one without, such as pkgs/a.jar, is read as a
        // file path relative to the working directory.
        try (InputStream in = source.isAbsolute() ? source.toURL().openStream()
                : Files.newInputStream(Path.of(packagePath))) {
            Files.createDirectories(target.getParent());
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | IllegalArgumentException e) {
            log.warn("Package install failed: {} -> {}: {}", packagePath, destination, e.getMessage());
            return new PackageResult(false, "", destination, "Install failed: " + e.getMessage());
        }
        // The record is made only after the copy completes, so a failed copy leaves the map
        // unchanged. Every record carries version 1.0.0 and the destination as given, not its
        // absolute form.
        String packageId = UUID.randomUUID().toString();
        var pkg = new InstalledPackage(packageId, packagePath, "1.0.0", destination, System.currentTimeMillis());
        installed.put(packageId, pkg);
        log.info("Package installed: {} -> {}", packagePath, destination);
        return new PackageResult(true, packageId, destination, "Installed successfully");
    }

    public List<PackageResult> installAll(List<String> packages, String baseDestination) {
        if (packages == null) return List.of();
        return packages.stream()
                .map(p -> installPackage(p, baseDestination + "/" + p))
                .toList();
    }

    public boolean uninstallPackage(String packageId) {
        // The map removal comes first, so of two concurrent calls with the same id only one gets
        // the record and deletes the file. A failed delete is only logged, and the call still
        // returns true.
        var removed = installed.remove(packageId);
        if (removed != null) {
            try {
                Files.deleteIfExists(Path.of(removed.destination()));
            } catch (IOException e) {
                log.warn("Cannot delete {}: {}", removed.destination(), e.getMessage());
            }
            log.info("Package uninstalled: {}", packageId);
            return true;
        }
        return false;
    }

    public List<InstalledPackage> getInstalledPackages() {
        return List.copyOf(installed.values());
    }

    public boolean isInstalled(String packageId) {
        return installed.containsKey(packageId);
    }
}
