/*
 * Keeps an in-memory catalogue of screenshot files and named albums in two concurrent maps keyed
 * by UUID, and mirrors both to gallery_state.json under the storage directory. Entries and albums
 * are immutable records, so every change builds a replacement record and puts it back under the
 * same id; most mutators then call save(), which rewrites the whole file. A screenshot points at
 * its album by the album's name string, not its id, so album counts are recomputed by counting
 * entries whose album field matches. The constructor loads saved state, and scanDirectory imports
 * image files, tags them from their titles and persists.
 */
package com.mivetix.modules.screenshot.gallery;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;
import com.sksamuel.scrimage.ImmutableImage;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

/**
 * Each save() writes the full set of entries and albums, so the file reflects whichever instance
 * saved last for a given storage path.
 */
public class GalleryManager {

    // ==================== Data Types ====================

    public record ScreenshotEntry(
            UUID id,
            String filePath,
            String title,
            int width,
            int height,
            String format,
            long fileSize,
            Instant captured,
            String album,
            List<String> tags,
            boolean favorite,
            int rating,            // 0 = unrated, otherwise 1-5
            int viewCount,
            Map<String, String> metadata
    ) {
        /**
         * The title is the name before the last dot and the format is the lowercased extension:
         * "Castle_Night.PNG" gives title "Castle_Night" and format "png", while ".hidden" (dot at
         * index 0) and "shot" (no dot) keep the whole name as title and default to "png". A new
         * entry starts in "Unsorted", unrated, with zero views and empty mutable tags and
         * metadata.
         */
        public static ScreenshotEntry fromFile(Path file) {
            String name = file.getFileName().toString();
            int dotIdx = name.lastIndexOf('.');
            String title = dotIdx > 0 ? name.substring(0, dotIdx) : name;
            String ext = dotIdx > 0 ? name.substring(dotIdx + 1).toLowerCase() : "png";
            long size = 0;
            // An unreadable size is left at 0 rather than failing the import.
            try { size = Files.size(file); } catch (IOException ignored) {}
            Instant captured;
            try {
                // The file's last-modified time stands in as the capture time; if that cannot be
                // read, the import time is used.
                captured = Files.getLastModifiedTime(file).toInstant();
            } catch (IOException e) {
                captured = Instant.now();
            }
            // Width and height are read from the image; a file that cannot be read stays 0x0.
            int width = 0, height = 0;
            try {
                // The whole image is decoded only to learn its dimensions.
                ImmutableImage image = ImmutableImage.loader().fromPath(file);
                width = image.width;
                height = image.height;
            } catch (IOException ignored) {}
            return new ScreenshotEntry(
                    UUID.randomUUID(), file.toAbsolutePath().toString(),
                    title, width, height, ext, size, captured,
                    "Unsorted", new ArrayList<>(), false, 0, 0, new HashMap<>()
            );
        }

        /**
         * The with-methods copy every component and replace one; the tags list and metadata map
         * are passed by reference, so the new record shares them with the old one.
         */
        public ScreenshotEntry withTitle(String newTitle) {
            return new ScreenshotEntry(id, filePath, newTitle, width, height, format,
                    fileSize, captured, album, tags, favorite, rating, viewCount, metadata);
        }

        public ScreenshotEntry withAlbum(String newAlbum) {
            return new ScreenshotEntry(id, filePath, title, width, height, format,
                    fileSize, captured, newAlbum, tags, favorite, rating, viewCount, metadata);
        }

        public ScreenshotEntry withFavorite(boolean fav) {
            return new ScreenshotEntry(id, filePath, title, width, height, format,
                    fileSize, captured, album, tags, fav, rating, viewCount, metadata);
        }

        /**
         * The rating is clamped to 1-5, so 0 becomes 1 and 9 becomes 5.
         */
        public ScreenshotEntry withRating(int newRating) {
            return new ScreenshotEntry(id, filePath, title, width, height, format,
                    fileSize, captured, album, tags, favorite, Math.clamp(newRating, 1, 5),
                    viewCount, metadata);
        }

        /**
         * Sets favorite and the clamped rating in one copy; setRating passes the current favorite
         * flag through this.
         */
        public ScreenshotEntry withRating(boolean fav, int newRating) {
            return new ScreenshotEntry(id, filePath, title, width, height, format,
                    fileSize, captured, album, tags, fav, Math.clamp(newRating, 1, 5),
                    viewCount, metadata);
        }

        public ScreenshotEntry withIncrementedView() {
            return new ScreenshotEntry(id, filePath, title, width, height, format,
                    fileSize, captured, album, tags, favorite, rating, viewCount + 1, metadata);
        }

        /**
         * The tag list is copied before changing, and an exact, case-sensitive duplicate is not
         * added a second time.
         */
        public ScreenshotEntry addTag(String tag) {
            List<String> newTags = new ArrayList<>(tags);
            if (!newTags.contains(tag)) newTags.add(tag);
            return new ScreenshotEntry(id, filePath, title, width, height, format,
                    fileSize, captured, album, newTags, favorite, rating, viewCount, metadata);
        }

        public ScreenshotEntry removeTag(String tag) {
            List<String> newTags = new ArrayList<>(tags);
            // With a String argument this is List.remove(Object), which drops the first equal tag
            // and leaves the list unchanged if the tag is absent.
            newTags.remove(tag);
            return new ScreenshotEntry(id, filePath, title, width, height, format,
                    fileSize, captured, album, newTags, favorite, rating, viewCount, metadata);
        }
    }

    /**
     * screenshotCount is a cached value that callers refresh with withCount after counting
     * entries. coverPath is null until the first screenshot is added through addToAlbum.
     */
    public record Album(
            UUID id,
            String name,
            String description,
            String coverPath,
            Instant created,
            int screenshotCount
    ) {
        public Album withCover(String path) {
            return new Album(id, name, description, path, created, screenshotCount);
        }

        public Album withCount(int count) {
            return new Album(id, name, description, coverPath, created, count);
        }
    }

    /**
     * byFormat is keyed by extension such as "png", and byResolution by "widthxheight" text such
     * as "1920x1080".
     */
    public record GalleryStats(
            int total,
            long totalSize,
            int albums,
            int favorites,
            Map<String, Integer> byFormat,
            Map<String, Integer> byResolution
    ) {
        /**
         * Map.of() yields immutable empty maps.
         */
        public static GalleryStats empty() {
            return new GalleryStats(0, 0, 0, 0, Map.of(), Map.of());
        }
    }

    // ==================== State ====================

    private final Map<UUID, ScreenshotEntry> entries = new ConcurrentHashMap<>();
    /**
     * Keyed by album id. Lookups by name elsewhere take the first album found with that name,
     * because names are not checked for uniqueness.
     */
    private final Map<UUID, Album> albums = new ConcurrentHashMap<>();
    /**
     * Root for gallery_state.json and the thumbnails subdirectory.
     */
    private final Path storagePath;
    private final Gson gson;

    // ==================== Constructor ====================

    public GalleryManager(Path storagePath) {
        this.storagePath = storagePath;
        // Gson cannot reach into java.time, so capture times are written as ISO-8601 text.
        this.gson = new GsonBuilder().setPrettyPrinting()
                .registerTypeAdapter(Instant.class, (JsonSerializer<Instant>) (time, type, context) -> new JsonPrimitive(time.toString()))
                .registerTypeAdapter(Instant.class, (JsonDeserializer<Instant>) (json, type, context) -> Instant.parse(json.getAsString()))
                .create();
        // A failure here is ignored; if the directory is missing, later saves fail and print an
        // error to stderr instead.
        try { Files.createDirectories(storagePath); } catch (IOException ignored) {}
        // Loading runs here, so a new instance starts with the saved state. load() only adds to
        // the maps and never clears them.
        load();
    }

    // ==================== Scanning ====================

    public List<ScreenshotEntry> scanDirectory(Path dir) {
        // A path that is not a directory returns an empty list without saving.
        if (!Files.isDirectory(dir)) return List.of();
        List<ScreenshotEntry> scanned = new ArrayList<>();
        // Files.list is not recursive, so subfolders are skipped; try-with-resources closes the
        // directory stream.
        try (Stream<Path> files = Files.list(dir)) {
            files.filter(Files::isRegularFile)
                 .filter(p -> {
                     // Matching is on the lowercased name, so "A.PNG" is accepted while ".gif" and
                     // ".bmp" files are skipped.
                     String name = p.getFileName().toString().toLowerCase();
                     return name.endsWith(".png") || name.endsWith(".jpg")
                            || name.endsWith(".jpeg") || name.endsWith(".webp");
                 })
                 .forEach(p -> {
                     // A file already in the gallery keeps its entry; a new file gets a new one.
                     String path = p.toAbsolutePath().toString();
                     // Each file is matched against every stored entry by absolute path string, so
                     // a scan of n files over m entries does up to n×m comparisons.
                     ScreenshotEntry entry = entries.values().stream().filter(e -> e.filePath().equals(path))
                             .findFirst().orElseGet(() -> ScreenshotEntry.fromFile(p));
                     entries.put(entry.id(), entry);
                     scanned.add(entry);
                 });
        } catch (IOException e) {
            // The listing failure is rethrown unchecked, so auto-tagging and save are skipped.
            throw new RuntimeException("Failed to scan directory: " + dir, e);
        }
        // Tags are written into the map before save, so the file written next includes them.
        autoTagScanned(scanned);
        save();
        return scanned;
    }

    // ==================== Query ====================

    public Optional<ScreenshotEntry> getEntry(UUID id) {
        // Each lookup counts as a view; this method does not save, so the new count reaches the
        // file only when a later call saves.
        ScreenshotEntry entry = entries.get(id);
        if (entry != null) {
            entries.put(id, entry.withIncrementedView());
            // Returns the record just stored, which already carries the incremented view count.
            return Optional.of(entries.get(id));
        }
        return Optional.empty();
    }

    /**
     * A malformed UUID string gives an empty result instead of throwing.
     */
    public Optional<ScreenshotEntry> getEntry(String id) {
        try {
            return getEntry(UUID.fromString(id));
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
    }

    public List<ScreenshotEntry> search(String query) {
        // A null or blank query returns an immutable copy of every entry.
        if (query == null || query.isBlank()) return List.copyOf(entries.values());
        // Matching is a case-insensitive substring test on title, tags, album name and metadata
        // values. "cast" finds a title "Castle_Night" or a tag "castle". Thumbnail paths are
        // metadata values, so "thumb" matches every entry that has a thumbnail.
        String lower = query.toLowerCase();
        return entries.values().stream()
                .filter(e -> e.title().toLowerCase().contains(lower)
                        || e.tags().stream().anyMatch(t -> t.toLowerCase().contains(lower))
                        || e.album().toLowerCase().contains(lower)
                        || e.metadata().values().stream().anyMatch(v -> v.toLowerCase().contains(lower)))
                .collect(Collectors.toList());
    }

    // ==================== Albums ====================

    public Album createAlbum(String name, String description) {
        // A new album has no cover and a count of 0, and its name is not checked against existing
        // albums.
        UUID id = UUID.randomUUID();
        Album album = new Album(id, name, description, null, Instant.now(), 0);
        albums.put(id, album);
        save();
        return album;
    }

    public void addToAlbum(UUID screenshotId, UUID albumId) {
        ScreenshotEntry entry = entries.get(screenshotId);
        if (entry == null) throw new IllegalArgumentException("Screenshot not found: " + screenshotId);
        Album album = albums.get(albumId);
        if (album == null) throw new IllegalArgumentException("Album not found: " + albumId);
        entries.put(screenshotId, entry.withAlbum(album.name()));
        // entry is still the old record, so this recounts the album the screenshot left. For
        // example, a move from "Builds" (3 entries) leaves Builds at 2. If no album record has the
        // old name, such as "Unsorted", nothing happens.
        recountAlbum(entry.album());
        // Update cover if first in album
        if (album.coverPath() == null) {
            albums.put(albumId, album.withCover(entry.filePath()));
        }
        // Update count
        albums.put(albumId, albums.get(albumId).withCount(
                (int) entries.values().stream().filter(e -> e.album().equals(album.name())).count()));
        save();
    }

    /**
     * The screenshot goes back to "Unsorted" and its old album is recounted. The album cover is
     * left as it was, even if it points at this screenshot.
     */
    public void removeFromAlbum(UUID screenshotId) {
        ScreenshotEntry entry = entries.get(screenshotId);
        if (entry == null) throw new IllegalArgumentException("Screenshot not found: " + screenshotId);
        String oldAlbum = entry.album();
        entries.put(screenshotId, entry.withAlbum("Unsorted"));
        albums.values().stream().filter(a -> a.name().equals(oldAlbum)).findFirst()
                .ifPresent(album -> {
                    int count = (int) entries.values().stream()
                            .filter(e -> e.album().equals(oldAlbum)).count();
                    albums.put(album.id(), album.withCount(count));
                });
        save();
    }

    public boolean deleteScreenshot(UUID id) {
        // The entry is removed first so the recount below no longer includes it.
        ScreenshotEntry entry = entries.remove(id);
        if (entry != null) {
            // Decrement album count
            String albumName = entry.album();
            albums.values().stream().filter(a -> a.name().equals(albumName)).findFirst()
                    .ifPresent(album -> {
                        int count = (int) entries.values().stream()
                                .filter(e -> e.album().equals(albumName)).count();
                        albums.put(album.id(), album.withCount(count));
                    });
            try {
                Path filePath = Path.of(entry.filePath());
                // The image file on disk is deleted too; if deletion fails, the entry is still
                // gone from the gallery.
                Files.deleteIfExists(filePath);
            } catch (IOException ignored) {}
            save();
            return true;
        }
        return false;
    }

    public List<Album> getAlbums() {
        // Returns an immutable snapshot, not a live view.
        return List.copyOf(albums.values());
    }

    public Optional<Album> getAlbum(UUID id) {
        return Optional.ofNullable(albums.get(id));
    }

    /**
     * Resolves the album id to its name and filters entries by that name; an unknown id gives an
     * empty list.
     */
    public List<ScreenshotEntry> getByAlbum(UUID albumId) {
        Album album = albums.get(albumId);
        if (album == null) return List.of();
        return entries.values().stream()
                .filter(e -> e.album().equals(album.name()))
                .collect(Collectors.toList());
    }

    public List<ScreenshotEntry> getFavorites() {
        return entries.values().stream()
                .filter(ScreenshotEntry::favorite)
                .collect(Collectors.toList());
    }

    /**
     * Exact, case-sensitive tag match, unlike the substring matching in search.
     */
    public List<ScreenshotEntry> getByTag(String tag) {
        return entries.values().stream()
                .filter(e -> e.tags().contains(tag))
                .collect(Collectors.toList());
    }

    // ==================== Modification ====================

    public void addTag(UUID id, String tag) {
        ScreenshotEntry entry = entries.get(id);
        // The setters below all follow this pattern: look the entry up, throw
        // IllegalArgumentException for an unknown id, store a replacement record and save.
        if (entry == null) throw new IllegalArgumentException("Screenshot not found: " + id);
        entries.put(id, entry.addTag(tag));
        save();
    }

    public void removeTag(UUID id, String tag) {
        ScreenshotEntry entry = entries.get(id);
        if (entry == null) throw new IllegalArgumentException("Screenshot not found: " + id);
        entries.put(id, entry.removeTag(tag));
        save();
    }

    public void setRating(UUID id, int rating) {
        ScreenshotEntry entry = entries.get(id);
        if (entry == null) throw new IllegalArgumentException("Screenshot not found: " + id);
        // The rating is clamped here and again in withRating, so the stored value is always 1-5,
        // and the favorite flag is kept.
        entries.put(id, entry.withRating(entry.favorite(), Math.clamp(rating, 1, 5)));
        save();
    }

    public void setFavorite(UUID id, boolean favorite) {
        ScreenshotEntry entry = entries.get(id);
        if (entry == null) throw new IllegalArgumentException("Screenshot not found: " + id);
        entries.put(id, entry.withFavorite(favorite));
        save();
    }

    public void setTitle(UUID id, String title) {
        ScreenshotEntry entry = entries.get(id);
        if (entry == null) throw new IllegalArgumentException("Screenshot not found: " + id);
        entries.put(id, entry.withTitle(title));
        save();
    }

    public void updateEntry(UUID id, ScreenshotEntry updated) {
        // The record is stored as given, and album counts are not recomputed here, unlike in
        // addEntry.
        if (!entries.containsKey(id)) throw new IllegalArgumentException("Screenshot not found: " + id);
        entries.put(id, updated);
        save();
    }

    // ==================== Statistics ====================

    public GalleryStats getStatistics() {
        // Statistics are computed from the maps on every call and are not cached.
        int total = entries.size();
        long totalSize = entries.values().stream().mapToLong(ScreenshotEntry::fileSize).sum();
        int albumCount = albums.size();
        int favCount = (int) entries.values().stream().filter(ScreenshotEntry::favorite).count();
        // Counts entries per format; three png and one jpg give {png=3, jpg=1}.
        Map<String, Integer> byFormat = entries.values().stream()
                .collect(Collectors.groupingBy(ScreenshotEntry::format, Collectors.summingInt(e -> 1)));
        // Entries whose dimensions could not be read fall under "0x0".
        Map<String, Integer> byResolution = entries.values().stream()
                .map(e -> e.width() + "x" + e.height())
                .collect(Collectors.groupingBy(r -> r, Collectors.summingInt(e -> 1)));
        return new GalleryStats(total, totalSize, albumCount, favCount, byFormat, byResolution);
    }

    // ==================== Thumbnail ====================

    public Path createThumbnail(UUID id, int thumbWidth) {
        ScreenshotEntry entry = entries.get(id);
        if (entry == null) throw new IllegalArgumentException("Screenshot not found: " + id);
        Path thumbDir = storagePath.resolve("thumbnails");
        try { Files.createDirectories(thumbDir); } catch (IOException e) {
            throw new RuntimeException("Failed to create thumbnail directory", e);
        }
        // Uses the stored dimensions, not those of the image decoded below.
        double aspectRatio = (double) entry.height() / entry.width();
        // For 1920x1080, a thumbWidth of 320 gives an aspect ratio of 0.5625 and a height of 180.
        int thumbHeight = (int) Math.round(thumbWidth * aspectRatio);
        // The file name is built from the entry id and width, so each entry and width gets its own
        // file.
        String thumbName = entry.id() + "_thumb_" + thumbWidth + ".png";
        Path thumbPath = thumbDir.resolve(thumbName);

        try {
            BufferedImage source = ImmutableImage.loader().fromPath(Path.of(entry.filePath())).awt();
            // TYPE_INT_RGB has no alpha channel, so transparent source areas are drawn over the
            // initial black pixels.
            BufferedImage thumb = new BufferedImage(thumbWidth, thumbHeight, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = thumb.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            // Scales the whole source into the thumbnail box, using the bilinear interpolation
            // hint set above.
            g.drawImage(source, 0, 0, thumbWidth, thumbHeight, null);
            g.dispose();
            // Creating a thumbnail again at the same width overwrites the earlier file.
            ImageIO.write(thumb, "png", thumbPath.toFile());
        } catch (IOException e) {
            throw new RuntimeException("Failed to write thumbnail: " + thumbPath, e);
        }

        // Store thumbnail reference in metadata
        Map<String, String> meta = new HashMap<>(entry.metadata());
        // Recorded under a key such as "thumbnail.320", in a fresh map so the old record's
        // metadata is not changed.
        meta.put("thumbnail." + thumbWidth, thumbPath.toString());
        entries.put(id, new ScreenshotEntry(entry.id(), entry.filePath(), entry.title(),
                entry.width(), entry.height(), entry.format(), entry.fileSize(), entry.captured(),
                entry.album(), entry.tags(), entry.favorite(), entry.rating(),
                entry.viewCount(), meta));
        save();
        return thumbPath;
    }

    // ==================== Sorting & Recent ====================

    public List<ScreenshotEntry> sortBy(String field, boolean ascending) {
        Stream<ScreenshotEntry> stream = entries.values().stream();
        // An unknown field name falls back to capture date. Titles and formats compare in natural
        // String order, which is case-sensitive.
        Comparator<ScreenshotEntry> comparator = switch (field) {
            case "title" -> Comparator.comparing(ScreenshotEntry::title);
            case "date" -> Comparator.comparing(ScreenshotEntry::captured);
            case "size" -> Comparator.comparingLong(ScreenshotEntry::fileSize);
            case "rating" -> Comparator.comparingInt(ScreenshotEntry::rating);
            case "views" -> Comparator.comparingInt(ScreenshotEntry::viewCount);
            case "format" -> Comparator.comparing(ScreenshotEntry::format);
            default -> Comparator.comparing(ScreenshotEntry::captured);
        };
        // A descending sort reverses the whole comparator.
        if (!ascending) comparator = comparator.reversed();
        return stream.sorted(comparator).collect(Collectors.toList());
    }

    /**
     * Newest capture first. A negative limit makes Stream.limit throw IllegalArgumentException.
     */
    public List<ScreenshotEntry> getRecent(int limit) {
        return entries.values().stream()
                .sorted(Comparator.comparing(ScreenshotEntry::captured).reversed())
                .limit(limit)
                .collect(Collectors.toList());
    }

    public void addEntry(ScreenshotEntry entry) {
        // Inserts or replaces by id. The new album is recounted and, when a record was replaced,
        // its previous album too, so a move updates both counts.
        ScreenshotEntry previous = entries.put(entry.id(), entry);
        // Update album count
        recountAlbum(entry.album());
        if (previous != null) recountAlbum(previous.album());
        save();
    }

    // ==================== Persistence ====================

    public void save() {
        // Each save serializes the full state as pretty-printed JSON with "entries" and "albums"
        // arrays. A write failure is only printed, so memory keeps the change while the file stays
        // stale.
        Path stateFile = storagePath.resolve("gallery_state.json");
        Map<String, Object> state = new HashMap<>();
        state.put("entries", new ArrayList<>(entries.values()));
        state.put("albums", new ArrayList<>(albums.values()));
        try { Files.writeString(stateFile, gson.toJson(state)); } catch (IOException e) {
            System.err.println("GalleryManager: Failed to save state: " + e.getMessage());
        }
    }

    public void load() {
        Path stateFile = storagePath.resolve("gallery_state.json");
        if (!Files.exists(stateFile)) return;
        try {
            String content = Files.readString(stateFile);
            // The first parse into Map<String, Object> turns nested values into Gson's generic
            // maps and lists. Each part is therefore turned back into JSON and parsed again with
            // its typed token.
            Type mapType = new TypeToken<Map<String, Object>>() {}.getType();
            Map<String, Object> state = gson.fromJson(content, mapType);
            // Gson returns null for an empty file, which leaves the maps unchanged.
            if (state == null) return;
            // Deserialize entries - need to re-parse
            List<ScreenshotEntry> loadedEntries = gson.fromJson(
                    gson.toJson(state.get("entries")),
                    new TypeToken<List<ScreenshotEntry>>() {}.getType());
            if (loadedEntries != null) {
                // Loaded records overwrite any with the same id.
                for (ScreenshotEntry e : loadedEntries) entries.put(e.id(), e);
            }
            List<Album> loadedAlbums = gson.fromJson(
                    gson.toJson(state.get("albums")),
                    new TypeToken<List<Album>>() {}.getType());
            if (loadedAlbums != null) {
                for (Album a : loadedAlbums) albums.put(a.id(), a);
            }
        } catch (IOException | JsonParseException e) {
            System.err.println("GalleryManager: Failed to load state: " + e.getMessage());
        }
    }

    // ==================== Helpers ====================

    private void recountAlbum(String albumName) {
        // Counts entries whose album string equals the name and stores the result on the first
        // album with that name; if no album has that name, nothing changes.
        albums.values().stream().filter(a -> a.name().equals(albumName)).findFirst()
                .ifPresent(album -> albums.put(album.id(), album.withCount((int) entries.values().stream()
                        .filter(e -> e.album().equals(albumName)).count())));
    }

    /**
     * Each keyword test is a substring check on the lowercased title, several can apply, and
     * addTag skips duplicates. "castle_battle" gets build, architecture, combat and action, and
     * "weekend_build" also gets dimension because "weekend" contains "end".
     */
    private void autoTagScanned(List<ScreenshotEntry> scanned) {
        for (ScreenshotEntry entry : scanned) {
            String title = entry.title().toLowerCase();
            List<String> autoTags = new ArrayList<>();
            if (title.contains("sunset") || title.contains("sunrise")) { autoTags.add("landscape"); autoTags.add("lighting"); }
            if (title.contains("build") || title.contains("house") || title.contains("castle")) { autoTags.add("build"); autoTags.add("architecture"); }
            if (title.contains("pvp") || title.contains("fight") || title.contains("battle")) { autoTags.add("combat"); autoTags.add("action"); }
            if (title.contains("farm") || title.contains("crop") || title.contains("animal")) { autoTags.add("farm"); }
            if (title.contains("nether") || title.contains("end") || title.contains("portal")) { autoTags.add("dimension"); }
            ScreenshotEntry updated = entry;
            for (String tag : autoTags) updated = updated.addTag(tag);
            // Replaces the stored entry under its id with the tagged copy.
            entries.put(updated.id(), updated);
        }
    }
}
