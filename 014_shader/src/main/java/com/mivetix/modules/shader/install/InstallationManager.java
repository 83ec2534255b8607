/*
 * Installs shader packs from zip files on disk or downloaded over HTTP, extracting each into its
 * own folder under the shaders directory and registering it with the shared ShaderLibrary. install
 * runs its checks in a fixed order (source exists, disk space, zip contents) before it deletes any
 * earlier folder of the same name, extracts, and only then calls library.installFromZip.
 * installFromUrl downloads to a temporary folder, hands that file to install on a pool thread and
 * removes the folder afterwards. Steps write to a bounded, timestamped in-memory log that is
 * accessed only under the manager's lock.
 */
package com.mivetix.modules.shader.install;

import com.mivetix.modules.shader.library.ShaderLibrary;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Handles shader installation from local files and HTTP URLs with validation,
 * disk space checks, and rollback.
 */
public final class InstallationManager {

    /**
     * Registry that install fills and rollbackInstallation empties; the manager keeps no entry
     * state of its own.
     */
    private final ShaderLibrary library;
    private final Path shadersDir;
    /**
     * Touched only inside the synchronized methods log, getInstallationLog, getLogSize and
     * clearLog, so installs running on different threads can append at the same time.
     */
    private final List<String> installationLog = new ArrayList<>();

    /**
     * Success carries the library entry and warnings with no errors; failure carries errors with a
     * null entry and no warnings, so any warnings gathered before a failure are dropped.
     */
    public record InstallResult(boolean success, String message, ShaderLibrary.ShaderEntry shaderEntry,
                                List<String> warnings, List<String> errors) {
        public static InstallResult success(ShaderLibrary.ShaderEntry entry, String message,
                                            List<String> warnings) {
            return new InstallResult(true, message, entry, warnings, List.of());
        }

        public static InstallResult failure(String message, List<String> errors) {
            return new InstallResult(false, message, null, List.of(), errors);
        }
    }

    public record InstallValidation(boolean hasShadersFolder, boolean hasProperties, int fileCount) {}

    /**
     * The directory is created at once; if that fails it is only logged, and checkDiskSpace later
     * fails because it reads this directory's file store.
     */
    public InstallationManager(ShaderLibrary library, Path shadersDir) {
        this.library = library;
        this.shadersDir = shadersDir;
        ensureShadersDirectory();
    }

    private void ensureShadersDirectory() {
        try {
            Files.createDirectories(shadersDir);
        } catch (IOException e) {
            log("Failed to create shaders directory: " + e.getMessage());
        }
    }

    // --- Local install ---

    public InstallResult install(Path source) {
        List<String> warnings = new ArrayList<>();
        List<String> errors = new ArrayList<>();

        // Validate source exists
        if (!Files.exists(source)) {
            errors.add("Source file does not exist: " + source);
            log("Install failed: source not found - " + source);
            return InstallResult.failure("Source file not found", errors);
        }

        // Check disk space
        if (!checkDiskSpace(source)) {
            errors.add("Insufficient disk space for installation");
            log("Install failed: insufficient disk space");
            return InstallResult.failure("Insufficient disk space", errors);
        }

        // Validate zip
        InstallValidation validation = validateZip(source);
        // A zip without the expected layout is still installed; the warning is the only trace of
        // it.
        if (!validation.hasShadersFolder() && !validation.hasProperties()) {
            warnings.add("Zip does not contain a shaders/ folder or shader.properties");
        }
        // A file that is not a readable zip also ends here, because validateZip logs the error and
        // reports zero files.
        if (validation.fileCount() == 0) {
            errors.add("Zip file is empty");
            return InstallResult.failure("Empty zip file", errors);
        }

        // Replace any existing install directory, then extract into it
        String zipName = source.getFileName().toString().replaceAll("(?i)\\.zip$", "");
        // The folder name is the file name minus a trailing .zip in any case, so "Pack.ZIP" goes
        // to shadersDir/Pack, and installing the same file name again replaces that folder's whole
        // contents.
        Path destDir = shadersDir.resolve(zipName);

        try {
            if (Files.exists(destDir)) {
                deleteDirectory(destDir);
            }
            Files.createDirectories(destDir);
        } catch (IOException e) {
            errors.add("Failed to create destination directory: " + e.getMessage());
            return InstallResult.failure("Directory creation failed", errors);
        }

        try {
            extractZipToDir(source, destDir);
        } catch (IOException e) {
            errors.add("Extraction failed: " + e.getMessage());
            log("Extraction failed for " + source + ": " + e.getMessage());
            // Removes the half-extracted folder; a previous install of the same name was already
            // deleted above and is not restored.
            try { deleteDirectory(destDir); } catch (IOException ex) { /* cleanup best effort */ }
            return InstallResult.failure("Extraction failed", errors);
        }

        // Register in library
        ShaderLibrary.ShaderEntry entry = library.installFromZip(source);
        // The entry is built from the zip itself, so its filePath is source rather than destDir,
        // and its id comes from the same base name as the folder.
        log("Installed shader: " + entry.name() + " (" + entry.id() + ")");

        return InstallResult.success(entry, "Shader installed successfully", warnings);
    }

    // --- URL install ---

    public CompletableFuture<InstallResult> installFromUrl(String url) {
        // Runs on the common fork-join pool because no executor is passed; each call builds its
        // own HttpClient with a 30 second connect timeout, a 120 second request limit and
        // redirects followed except from HTTPS to HTTP.
        return CompletableFuture.supplyAsync(() -> {
            List<String> errors = new ArrayList<>();
            try {
                HttpClient client = HttpClient.newBuilder()
                        .connectTimeout(Duration.ofSeconds(30))
                        .followRedirects(HttpClient.Redirect.NORMAL)
                        .build();

                HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create(url))
                        .timeout(Duration.ofSeconds(120))
                        .GET()
                        .build();

                HttpResponse<InputStream> response = client.send(request,
                        HttpResponse.BodyHandlers.ofInputStream());

                // Only status 200 counts; the unread body stream is closed so the connection is
                // released.
                if (response.statusCode() != 200) {
                    try { response.body().close(); } catch (IOException e) { /* ignore */ }
                    errors.add("HTTP " + response.statusCode());
                    return InstallResult.failure("Download failed with HTTP " + response.statusCode(), errors);
                }

                // The download keeps the URL's file name, from which install derives the folder
                // and library entry.
                Path tempDir = Files.createTempDirectory("shader-download-");
                try {
                    Path tempFile = tempDir.resolve(extractFileName(url));
                    try (InputStream is = response.body()) {
                        Files.copy(is, tempFile, StandardCopyOption.REPLACE_EXISTING);
                    }

                    // Install from downloaded file
                    return install(tempFile);
                } finally {
                    // Cleanup temp
                    try { deleteDirectory(tempDir); } catch (IOException e) { /* ignore */ }
                }
            } catch (Exception e) {
                // Catches everything, including a malformed URL from URI.create, an interrupted
                // send and anything escaping install; by then the finally block has already
                // removed the temp folder.
                errors.add(e.getMessage());
                log("URL install failed: " + url + " - " + e.getMessage());
                return InstallResult.failure("Download or install failed", errors);
            }
        });
    }

    // --- Validation ---

    public InstallValidation validateZip(Path zip) {
        int fileCount = 0;
        boolean hasShadersFolder = false;
        boolean hasProperties = false;

        // Opening fails for a missing or non-zip file; the IOException is logged and the defaults
        // are returned, which install reads as an empty zip.
        try (ZipFile zf = new ZipFile(zip.toFile())) {
            Enumeration<? extends ZipEntry> entries = zf.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (!entry.isDirectory()) fileCount++;
                // Names are lowercased, so "Shaders/" counts, but only a top-level shaders folder
                // matches, while the properties test is a suffix match anywhere, so
                // "pack/shaders.properties" also counts.
                String name = entry.getName().toLowerCase();
                if (name.startsWith("shaders/")) hasShadersFolder = true;
                if (name.endsWith("shader.properties") || name.endsWith("shaders.properties")) {
                    hasProperties = true;
                }
            }
        } catch (IOException e) {
            log("Zip validation failed: " + e.getMessage());
        }

        return new InstallValidation(hasShadersFolder, hasProperties, fileCount);
    }

    /**
     * Requires usable space above three times the zip size plus 50,000,000 bytes: a 10,000,000
     * byte zip needs more than 80,000,000 bytes free on the store holding shadersDir. Any
     * IOException, such as a missing zip or shaders directory, counts as not enough space.
     */
    public boolean checkDiskSpace(Path zip) {
        try {
            long zipSize = Files.size(zip);
            // Estimate extracted size as ~3x compressed
            long estimatedSize = zipSize * 3;
            FileStore store = Files.getFileStore(shadersDir);
            long usableSpace = store.getUsableSpace();
            // Also ensure there's at least 50MB free
            return usableSpace > estimatedSize + 50_000_000L;
        } catch (IOException e) {
            return false;
        }
    }

    // --- Query ---

    public synchronized List<String> getInstallationLog() {
        // A copy taken under the lock, so callers can iterate while installs keep logging.
        return Collections.unmodifiableList(new ArrayList<>(installationLog));
    }

    /**
     * Deletes whatever filePath the entry holds, file or folder, then drops the entry even if that
     * cleanup failed; for entries made by install the path is the source zip, so the extracted
     * folder stays. Returns false only for an unknown id.
     */
    public boolean rollbackInstallation(String id) {
        ShaderLibrary.ShaderEntry entry = library.get(id).orElse(null);
        if (entry == null) {
            log("Rollback failed: shader not found - " + id);
            return false;
        }

        // Delete the file/directory
        try {
            Path shaderPath = entry.filePath();
            if (shaderPath != null && Files.exists(shaderPath)) {
                if (Files.isDirectory(shaderPath)) {
                    deleteDirectory(shaderPath);
                } else {
                    Files.deleteIfExists(shaderPath);
                }
            }
        } catch (IOException e) {
            log("Rollback file cleanup failed: " + e.getMessage());
        }

        library.uninstall(id);
        log("Rolled back installation: " + id);
        return true;
    }

    public synchronized int getLogSize() {
        return installationLog.size();
    }

    public synchronized void clearLog() {
        installationLog.clear();
    }

    public Path getShadersDirectory() {
        return shadersDir;
    }

    // --- Helpers ---

    private void extractZipToDir(Path zipPath, Path destDir) throws IOException {
        Path normalizedDest = destDir.normalize();
        try (ZipFile zf = new ZipFile(zipPath.toFile())) {
            Enumeration<? extends ZipEntry> entries = zf.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // startsWith compares whole path components after normalizing, so an entry named
                // "../x.txt" resolves outside destDir and is skipped without error.
                Path entryPath = destDir.resolve(entry.getName()).normalize();
                // Skip entries that would escape the destination directory
                if (!entryPath.startsWith(normalizedDest)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(entryPath);
                } else {
                    // Parents are created for every file because a zip need not list directory
                    // entries before the files inside them.
                    Files.createDirectories(entryPath.getParent());
                    try (InputStream is = zf.getInputStream(entry)) {
                        Files.copy(is, entryPath, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }

    private void deleteDirectory(Path dir) throws IOException {
        // Does nothing unless dir is a directory. Reverse order puts each path's children before
        // it, so every folder is already empty when its turn comes; a path that cannot be deleted
        // is skipped silently, which can leave its parents in place.
        if (Files.isDirectory(dir)) {
            try (Stream<Path> stream = Files.walk(dir)) {
                stream.sorted(Comparator.reverseOrder())
                        .forEach(p -> {
                            try {
                                Files.deleteIfExists(p);
                            } catch (IOException e) {
                                // best effort
                            }
                        });
            }
        }
    }

    /**
     * Takes the text after the last slash and cuts off a query string, so "pack.zip?dl=1" gives
     * "pack.zip". A segment that begins with "?" keeps it, since only a positive index cuts, and
     * an empty segment, as after a trailing "/", falls back to "shader-download.zip".
     */
    private String extractFileName(String url) {
        int lastSlash = url.lastIndexOf('/');
        String namePart = url.substring(lastSlash + 1);
        int queryIdx = namePart.indexOf('?');
        if (queryIdx > 0) {
            namePart = namePart.substring(0, queryIdx);
        }
        if (namePart.isEmpty()) {
            namePart = "shader-download.zip";
        }
        return namePart;
    }

    /**
     * Appends one line and, once the size passes 1000, drops the oldest, so the log never holds
     * more than 1000 lines.
     */
    private synchronized void log(String message) {
        installationLog.add("[" + LocalDateTime.now() + "] " + message);
        // Keep log at reasonable size
        if (installationLog.size() > 1000) {
            installationLog.removeFirst();
        }
    }
}
