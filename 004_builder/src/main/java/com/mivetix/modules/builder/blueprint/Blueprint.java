/*
 * Holds a structure plus library metadata and stores both as a properties file named after the id.
 * save flattens the layers into "x y z block[state]" entries. load regroups them into layers by y,
 * rebuilds the structure from the stored size and assigns the metadata fields directly, so reading
 * does not advance modified. Each setter calls touch, so modified follows the last change.
 */
package com.mivetix.modules.builder.blueprint;

import com.mivetix.modules.builder.planner.StructurePlanner;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * A named structure with its library metadata. Saved as "&lt;id&gt;.blueprint", a properties file
 * whose "blocks" value lists "x y z block[state]" entries separated by ';'.
 */
public final class Blueprint {

    private final String id;
    private final String name;
    /**
     * May be null; the size getters then report 0 and save writes no blocks.
     */
    private final StructurePlanner.Structure structure;
    private final Instant created;
    private Instant modified;
    private String author = "";
    private String description = "";
    /**
     * Null when unset; save then omits the key, and load returns null for it.
     */
    private String category;
    /**
     * Always an unmodifiable list: List.of by default, List.copyOf in setTags and List.of in load.
     */
    private List<String> tags = List.of();
    private long worldSeed;

    public Blueprint(String name, StructurePlanner.Structure structure) {
        this(UUID.randomUUID().toString(), name, structure, Instant.now());
    }

    /**
     * A new or loaded blueprint starts with modified equal to created.
     */
    private Blueprint(String id, String name, StructurePlanner.Structure structure, Instant created) {
        this.id = id;
        this.name = name;
        this.structure = structure;
        this.created = created;
        this.modified = created;
    }

    public String id() { return id; }
    public String name() { return name; }
    public StructurePlanner.Structure structure() { return structure; }
    public Instant created() { return created; }
    public Instant modified() { return modified; }
    public String author() { return author; }
    public String description() { return description; }
    public String category() { return category; }
    public List<String> tags() { return tags; }
    public long worldSeed() { return worldSeed; }

    public int width() { return structure != null ? structure.width() : 0; }
    public int height() { return structure != null ? structure.height() : 0; }
    public int depth() { return structure != null ? structure.depth() : 0; }
    public long totalBlocks() { return structure != null ? structure.totalBlocks() : 0; }

    public void setAuthor(String author) { this.author = author != null ? author : ""; touch(); }
    public void setDescription(String description) { this.description = description != null ? description : ""; touch(); }
    public void setCategory(String category) { this.category = category; touch(); }
    /**
     * List.copyOf rejects a null list or null tags with a NullPointerException.
     */
    public void setTags(List<String> tags) { this.tags = List.copyOf(tags); touch(); }
    public void setWorldSeed(long worldSeed) { this.worldSeed = worldSeed; touch(); }

    private void touch() {
        modified = Instant.now();
    }

    /** A copy with a new id and the same structure and metadata. */
    @Override
    public Blueprint clone() {
        // The copy gets a fresh id and creation time, and it shares the structure and the
        // unmodifiable tags list with the original.
        Blueprint copy = new Blueprint(UUID.randomUUID().toString(), name, structure, Instant.now());
        copy.author = author;
        copy.description = description;
        copy.category = category;
        copy.tags = tags;
        copy.worldSeed = worldSeed;
        return copy;
    }

    public void save(Path directory) throws IOException {
        Properties p = new Properties();
        p.setProperty("id", id);
        p.setProperty("name", name);
        p.setProperty("author", author);
        p.setProperty("description", description);
        if (category != null) p.setProperty("category", category);
        p.setProperty("tags", String.join(",", tags));
        p.setProperty("created", created.toString());
        p.setProperty("modified", modified.toString());
        p.setProperty("worldSeed", Long.toString(worldSeed));
        // A null structure gives "0 0 0".
        p.setProperty("size", width() + " " + height() + " " + depth());
        List<String> blocks = new ArrayList<>();
        if (structure != null) {
            for (StructurePlanner.Layer layer : structure.layers()) {
                for (StructurePlanner.PlacedBlock b : layer.blocks()) {
                    // For example "2 1 1 minecraft:oak_stairs[facing=east,half=top]"; the state
                    // part is written sorted by key.
                    blocks.add(b.x() + " " + b.y() + " " + b.z() + " " + b.toFullBlockString());
                }
            }
        }
        p.setProperty("blocks", String.join(";", blocks));
        // The target directory must already exist; an existing file with this id is overwritten.
        try (Writer out = Files.newBufferedWriter(directory.resolve(id + ".blueprint"), StandardCharsets.UTF_8)) {
            p.store(out, "MiveTix blueprint");
        }
    }

    public static Blueprint load(Path file) throws IOException {
        Properties p = new Properties();
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            p.load(in);
        }
        try {
            // A file without a size key gives a 1x1x1 structure.
            String[] size = p.getProperty("size", "1 1 1").split(" ");
            Map<Integer, List<StructurePlanner.PlacedBlock>> byY = new LinkedHashMap<>();
            String blocks = p.getProperty("blocks", "");
            // An empty value would split into one empty entry and fail to parse, so it yields no
            // blocks.
            for (String entry : blocks.isEmpty() ? new String[0] : blocks.split(";")) {
                // The limit of 4 keeps the whole block string, brackets included, in f[3].
                String[] f = entry.split(" ", 4);
                int y = Integer.parseInt(f[1]);
                // Groups blocks by y in file order; the Structure constructor then sorts the
                // layers by y.
                byY.computeIfAbsent(y, k -> new ArrayList<>()).add(parseBlock(
                        Integer.parseInt(f[0]), y, Integer.parseInt(f[2]), f[3]));
            }
            List<StructurePlanner.Layer> layers = new ArrayList<>();
            byY.forEach((y, list) -> layers.add(new StructurePlanner.Layer(y, list)));
            String name = p.getProperty("name", "Unnamed");
            StructurePlanner.Structure structure = new StructurePlanner.Structure(name,
                    Integer.parseInt(size[0]), Integer.parseInt(size[1]), Integer.parseInt(size[2]), layers);
            // A missing id gets a new random one, and a missing created time is taken as now.
            Blueprint bp = new Blueprint(p.getProperty("id", UUID.randomUUID().toString()), name, structure,
                    Instant.parse(p.getProperty("created", Instant.now().toString())));
            bp.author = p.getProperty("author", "");
            bp.description = p.getProperty("description", "");
            bp.category = p.getProperty("category");
            String tags = p.getProperty("tags", "");
            bp.tags = tags.isEmpty() ? List.of() : List.of(tags.split(","));
            bp.worldSeed = Long.parseLong(p.getProperty("worldSeed", "0"));
            // Fields are assigned directly rather than through the setters, so touch never runs
            // during load. modified therefore comes from the file, or equals created when absent.
            bp.modified = Instant.parse(p.getProperty("modified", bp.created.toString()));
            return bp;
        } catch (RuntimeException e) {
            throw new IOException("Malformed blueprint " + file + ": " + e.getMessage(), e);
        }
    }

    /** "minecraft:oak_stairs[facing=north,half=top]" to a block with its two properties. */
    private static StructurePlanner.PlacedBlock parseBlock(int x, int y, int z, String full) {
        int bracket = full.indexOf('[');
        if (bracket < 0) return new StructurePlanner.PlacedBlock(x, y, z, full, Map.of(), Map.of());
        Map<String, String> state = new LinkedHashMap<>();
        // Drops the bracket and the final character, then splits each "key=value" at its first
        // '='. A pair without '=' throws, which load reports as a malformed file.
        Arrays.stream(full.substring(bracket + 1, full.length() - 1).split(","))
                .map(kv -> kv.split("=", 2))
                .forEach(kv -> state.put(kv[0], kv[1]));
        // The file carries no tile data, so the block comes back with an empty map.
        return new StructurePlanner.PlacedBlock(x, y, z, full.substring(0, bracket), state, Map.of());
    }
}
