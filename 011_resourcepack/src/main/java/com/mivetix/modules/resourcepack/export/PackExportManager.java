/*
 * Copies a resource pack directory into one of three outputs: a ZIP of every regular file, a ZIP
 * that drops clutter files and rewrites JSON compactly, or a plain folder copy. Backups reuse the
 * folder copy, writing into a "backups" directory beside the pack under the pack's folder name
 * plus a timestamp. Restoring deletes the target tree and then copies a backup back with the same
 * routine. listBackups takes the pack's parent directory, so it reads the same "backups" folder
 * that createBackup writes to. The class keeps no state between calls.
 */
package com.mivetix.modules.resourcepack.export;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Exports resource packs as ZIP archives or folder copies.
 */
public class PackExportManager {

    /**
     * A lower-cased file name ending in one of these is dropped by shouldIncludeInMinified; for
     * example README.MD becomes readme.md and is skipped, and thumbs.db matches here as well as in
     * SKIP_NAMES.
     */
    private static final Set<String> SKIP_EXTENSIONS = Set.of(
        ".md", ".db"
    );

    /**
     * Compared whole against the lower-cased file name, so .DS_Store matches .ds_store.
     */
    private static final Set<String> SKIP_NAMES = Set.of(
        ".git", ".gitignore", ".gitattributes",
        "thumbs.db", "desktop.ini", ".ds_store"
    );

    /**
     * Fixed-width, year-first digits make backup names sort by time as plain strings, which
     * listBackups relies on: eight date digits, an underscore, then six time digits.
     */
    private static final DateTimeFormatter TIMESTAMP_FORMAT =
        DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");

    /**
     * Export a pack as a ZIP file.
     */
    public void exportToZip(Path packDir, Path outputZip) throws IOException {
        // Only the parent is created here; FileOutputStream creates the ZIP file itself or
        // truncates an existing one.
        Files.createDirectories(outputZip.getParent());

        try (ZipOutputStream zos = new ZipOutputStream(
                new FileOutputStream(outputZip.toFile()))) {
            List<Path> files;
            try (Stream<Path> walk = Files.walk(packDir)) {
                // Only regular files become entries, so directories get no entries of their own
                // and empty directories don't appear in the archive. The list is collected first
                // so that the walk stream is closed before writing starts.
                files = walk.filter(Files::isRegularFile).toList();
            }

            for (Path file : files) {
                // Entry names are relative to packDir and use forward slashes whatever the
                // platform separator; a file at packDir/assets/x/a.png becomes assets/x/a.png.
                String relativePath = packDir.relativize(file).toString()
                    .replace('\\', '/');

                ZipEntry entry = new ZipEntry(relativePath);
                zos.putNextEntry(entry);

                try (InputStream is = Files.newInputStream(file)) {
                    // Bytes are streamed into the current entry in 8 KiB chunks, so large files
                    // are never loaded whole.
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = is.read(buffer)) != -1) {
                        zos.write(buffer, 0, read);
                    }
                }
                // Finishes the entry's compressed data before the next file's entry begins.
                zos.closeEntry();
            }
        }
    }

    /**
     * Export a pack as a directory copy.
     */
    public void exportToFolder(Path packDir, Path outputDir) throws IOException {
        Files.createDirectories(outputDir);

        List<IOException> failures = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(packDir)) {
            // The walk visits packDir first, which relativizes to an empty path and maps to
            // outputDir itself. Parents come before children, so a directory is always created
            // before its files are copied. An IOException for one entry is kept so the rest
            // still copy, and the first one is thrown after the walk.
            walk.forEach(source -> {
                try {
                    Path dest = outputDir.resolve(packDir.relativize(source));
                    if (Files.isDirectory(source)) {
                        Files.createDirectories(dest);
                    } else {
                        Files.createDirectories(dest.getParent());
                        // With REPLACE_EXISTING, files already in outputDir are overwritten, while
                        // files present only in outputDir are left as they are.
                        Files.copy(source, dest,
                            StandardCopyOption.REPLACE_EXISTING);
                    }
                } catch (IOException e) {
                    failures.add(e);
                }
            });
        }
        if (!failures.isEmpty()) {
            throw failures.get(0);
        }
    }

    /**
     * Create a timestamped backup of the pack.
     *
     * @return the path to the created backup directory
     */
    public Path createBackup(Path packDir) throws IOException {
        // The pack directory's own name starts the backup name; a pack folder MyPack gives MyPack_
        // followed by the timestamp.
        String packName = packDir.getFileName().toString();
        String timestamp = LocalDateTime.now().format(TIMESTAMP_FORMAT);
        String backupName = packName + "_" + timestamp;

        // Backups stored in sibling directory
        Path backupsDir = packDir.getParent() != null
            ? packDir.getParent().resolve("backups")
            : Path.of("backups");
        // When packDir has no parent, the relative "backups" path resolves against the process
        // working directory.
        Path backupDir = backupsDir.resolve(backupName);

        // exportToFolder also creates this directory. Two backups of one pack within the same
        // second map to the same directory, and the second overwrites matching files.
        Files.createDirectories(backupDir);
        exportToFolder(packDir, backupDir);

        return backupDir;
    }

    /**
     * Restore a pack from a backup directory.
     */
    public void restoreBackup(Path backup, Path targetDir) throws IOException {
        // Checked before anything is deleted, so a missing backup leaves targetDir untouched.
        if (!Files.isDirectory(backup)) {
            throw new IOException("Backup does not exist: " + backup);
        }

        // Clear target directory
        if (Files.exists(targetDir)) {
            try (Stream<Path> walk = Files.walk(targetDir)) {
                // Reverse path order puts children before their parent directory, so each
                // directory is already empty when its turn comes. targetDir itself is deleted too,
                // and exportToFolder recreates it. A delete that fails is skipped without notice,
                // and that path stays in place for the copy to overwrite.
                walk.sorted(Comparator.reverseOrder())
                    .forEach(p -> {
                        try { Files.deleteIfExists(p); }
                        catch (IOException ignored) {}
                    });
            }
        }

        // Copy backup to target
        exportToFolder(backup, targetDir);
    }

    /**
     * List available backups for a pack.
     */
    public List<Path> listBackups(Path baseDir) {
        // baseDir is the folder that holds the pack, matching packDir.getParent() in createBackup.
        Path backupsDir = baseDir.resolve("backups");
        if (!Files.isDirectory(backupsDir)) {
            return List.of();
        }

        try (Stream<Path> entries = Files.list(backupsDir)) {
            // Names share the pack-name prefix and differ only in the fixed-width timestamp, so
            // reverse natural order puts each pack's newest backup first. Backups of different
            // packs appear together in the same list.
            return entries
                .filter(Files::isDirectory)
                .sorted(Comparator.reverseOrder())
                .toList();
        } catch (IOException e) {
            // An unreadable backups folder yields an empty list, just like a missing one.
            return List.of();
        }
    }

    /**
     * Create a minified export - strip unnecessary files.
     */
    public void exportMinified(Path packDir, Path outputZip) throws IOException {
        Files.createDirectories(outputZip.getParent());

        try (ZipOutputStream zos = new ZipOutputStream(
                new FileOutputStream(outputZip.toFile()))) {
            List<Path> files;
            try (Stream<Path> walk = Files.walk(packDir)) {
                // Filtering happens before any entry is written, so skipped files leave no trace
                // in the archive.
                files = walk.filter(Files::isRegularFile)
                    .filter(this::shouldIncludeInMinified)
                    .toList();
            }

            for (Path file : files) {
                String relativePath = packDir.relativize(file).toString()
                    .replace('\\', '/');

                ZipEntry entry = new ZipEntry(relativePath);
                zos.putNextEntry(entry);

                // Minify JSON files by re-parsing with Gson
                String fileName = file.getFileName().toString().toLowerCase(Locale.ROOT);
                // The name is lower-cased before matching, so PACK.MCMETA is treated as JSON too.
                if (fileName.endsWith(".json") || fileName.endsWith(".mcmeta")) {
                    byte[] content = Files.readAllBytes(file);
                    String jsonStr = new String(content, StandardCharsets.UTF_8);
                    String minified;
                    try {
                        JsonElement json = JsonParser.parseString(jsonStr);
                        // A default Gson writes without pretty printing, so the reparsed tree
                        // comes out with no whitespace between tokens. Default Gson also writes
                        // HTML characters such as < and > as escape sequences.
                        minified = new GsonBuilder().create().toJson(json);
                    } catch (Exception e) {
                        // Content that doesn't parse is written back unchanged as UTF-8 text, so
                        // one bad JSON file doesn't stop the export.
                        minified = jsonStr;
                    }
                    // The whole file is held in memory in this branch, unlike the streamed branch
                    // below.
                    zos.write(minified.getBytes(StandardCharsets.UTF_8));
                } else {
                    try (InputStream is = Files.newInputStream(file)) {
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = is.read(buffer)) != -1) {
                            zos.write(buffer, 0, read);
                        }
                    }
                }
                zos.closeEntry();
            }
        }
    }

    /**
     * Get the pack size in bytes.
     */
    public long getPackArchiveSize(Path packDir) {
        try (Stream<Path> walk = Files.walk(packDir)) {
            // The total is the raw on-disk size of all regular files, not the size of any
            // compressed archive. A file whose size can't be read counts as 0, and a failed walk
            // gives 0.
            return walk.filter(Files::isRegularFile)
                .mapToLong(p -> {
                    try { return Files.size(p); }
                    catch (IOException e) { return 0; }
                }).sum();
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Get a list of supported export formats.
     */
    public List<String> getExportFormats() {
        // A fixed list with one label for each export method, in order: exportToZip,
        // exportToFolder, exportMinified.
        return List.of(
            "ZIP Archive (.zip)",
            "Folder Copy",
            "Minified ZIP Archive (.zip)"
        );
    }

    private boolean shouldIncludeInMinified(Path file) {
        // Every check below runs on lower-case text, so matching ignores letter case.
        String fileName = file.getFileName().toString().toLowerCase(Locale.ROOT);

        if (SKIP_NAMES.contains(fileName)) return false;

        for (String ext : SKIP_EXTENSIONS) {
            if (fileName.endsWith(ext)) return false;
        }

        // Skip files in .git directories
        String pathStr = file.toString().toLowerCase(Locale.ROOT).replace('\\', '/');
        // Tested on the whole path, so a file anywhere below a directory named .git, in any letter
        // case, is skipped. The SKIP_NAMES check only catches an entry named exactly .git.
        if (pathStr.contains("/.git/")) return false;

        return true;
    }
}
