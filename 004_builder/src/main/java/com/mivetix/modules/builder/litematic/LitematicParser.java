/*
 * Converts between .litematic schematic files and Blueprint objects through an in-memory tree of
 * NbtTag records. Loading reads the whole file and gunzips it when it starts with the gzip magic
 * bytes. readCompound and readTagPayload then turn the bytes into an NbtCompound, and
 * parseLitematica and parseRegion build a StructurePlanner.Structure from the first region. Saving
 * runs the other way: buildLitematicaNbt lays the blueprint out as one region, and writeCompound
 * and writeTagPayload serialize it into a gzip stream. Reader and writer share the bits-per-block
 * rule and the y, then z, then x cell order, and the writer puts air at palette index 0, which the
 * reader skips as air.
 */
package com.mivetix.modules.builder.litematic;

import com.mivetix.modules.builder.blueprint.Blueprint;
import com.mivetix.modules.builder.planner.StructurePlanner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Разбор и сохранение .litematic файлов.
 *
 * Формат Litematica: gzip-сжатый NBT.
 *
 * Структура:
 * {
 *   "Metadata": { "Name", "Author", "Description", "TimeCreated", "TimeModified",
 *                  "EnclosingSize": {x, y, z}, "TotalBlocks", "RegionCount" },
 *   "MinecraftDataVersion": int,
 *   "Version": int,
 *   "Regions": {
 *     "RegionName": {
 *       "Position": {x, y, z},
 *       "Size": {x, y, z},
 *       "BlockStatePalette": [ { "Name": "minecraft:stone", ... }, ... ],
 *       "BlockStates": [long array с закодированными индексами палитры],
 *       "TileEntities": [...],
 *       "Entities": [...],
 *       "PendingBlockTicks": [...],
 *       "PendingFluidTicks": [...]
 *     }
 *   }
 * }
 *
 * Палитра блоков в NBT кодируется как TAG_List из TAG_Compound.
 * Данные блоков (BlockStates) — массив long, где каждые N бит кодируют индекс в палитре.
 *   N = ceil(log2(palette.size())), минимум 2 бита (1 бит, если в палитре не больше одного элемента).
 */
public final class LitematicParser {

    /**
     * NBT tag type ids; getTagType maps each record to one of these on write and readTagPayload
     * switches on them on read, so the two must stay in step.
     */
    private static final byte TAG_END = 0;
    private static final byte TAG_BYTE = 1;
    private static final byte TAG_SHORT = 2;
    private static final byte TAG_INT = 3;
    private static final byte TAG_LONG = 4;
    private static final byte TAG_FLOAT = 5;
    private static final byte TAG_DOUBLE = 6;
    private static final byte TAG_BYTE_ARRAY = 7;
    private static final byte TAG_STRING = 8;
    private static final byte TAG_LIST = 9;
    private static final byte TAG_COMPOUND = 10;
    private static final byte TAG_INT_ARRAY = 11;
    private static final byte TAG_LONG_ARRAY = 12;

    /**
     * Представление NBT тега.
     */
    sealed interface NbtTag permits NbtByte, NbtShort, NbtInt, NbtLong, NbtFloat, NbtDouble,
            NbtString, NbtByteArray, NbtIntArray, NbtLongArray, NbtList, NbtCompound {}

    record NbtByte(byte value) implements NbtTag {}
    record NbtShort(short value) implements NbtTag {}
    record NbtInt(int value) implements NbtTag {}
    record NbtLong(long value) implements NbtTag {}
    record NbtFloat(float value) implements NbtTag {}
    record NbtDouble(double value) implements NbtTag {}
    record NbtString(String value) implements NbtTag {}
    /**
     * Like any record with array components, these compare arrays by reference in equals and
     * hashCode, so two tags with equal contents are not equal.
     */
    record NbtByteArray(byte[] value) implements NbtTag {}
    record NbtIntArray(int[] value) implements NbtTag {}
    record NbtLongArray(long[] value) implements NbtTag {}
    /**
     * The element type id is kept apart from the elements so an empty list still has a type to
     * write; writeTagPayload writes it as stored without checking it against the elements.
     */
    record NbtList(byte elementTypeId, List<NbtTag> elements) implements NbtTag {
        public int size() { return elements.size(); }
        public NbtTag get(int index) { return elements.get(index); }
    }
    /**
     * Entry order is the order writeCompound emits; every map built in this class is a
     * LinkedHashMap, so file order on read and insertion order on build are kept.
     */
    record NbtCompound(Map<String, NbtTag> entries) implements NbtTag {
        public NbtTag get(String key) { return entries.get(key); }
        public boolean containsKey(String key) { return entries.containsKey(key); }
    }

    /**
     * Загрузить .litematic файл как Blueprint.
     */
    public Blueprint load(Path file) throws IOException {
        // The whole file is held in memory so isGzip can check its first two bytes before the
        // stream is chosen; a file without the gzip header is read as raw NBT.
        byte[] data = Files.readAllBytes(file);

        // Определяем gzip или нет
        try (InputStream is = new ByteArrayInputStream(data);
             InputStream decompressed = isGzip(data) ? new GZIPInputStream(is) : is;
             DataInputStream dis = new DataInputStream(decompressed)) {

            // Parsing starts at the first byte, which is taken as the type of the first entry, so
            // no separate root type byte or root name is expected. Reading stops at the first
            // TAG_END, its trailing name is not read, and any bytes after it are ignored; this is
            // the layout save writes.
            NbtCompound root = readCompound(dis, true);
            return parseLitematica(root);
        }
    }

    /**
     * Сохранить Blueprint как .litematic файл.
     */
    public void save(Blueprint blueprint, Path outputFile) throws IOException {
        NbtCompound root = buildLitematicaNbt(blueprint);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (GZIPOutputStream gzos = new GZIPOutputStream(baos);
             DataOutputStream dos = new DataOutputStream(gzos)) {
            writeCompound(dos, root, "");
        }

        // The bytes are taken only after the try block has closed the streams, because closing
        // GZIPOutputStream writes the final compressed block and trailer; reading the buffer
        // inside the block would give a truncated archive.
        Files.write(outputFile, baos.toByteArray());
    }

    /**
     * Определить, поддерживается ли файл.
     */
    public boolean supportsFile(Path file) {
        // Lower-casing lets names such as HOUSE.LITEMATIC match; only the extension is checked,
        // not the content.
        String name = file.getFileName().toString().toLowerCase();
        return name.endsWith(".litematic") || name.endsWith(".litematica");
    }

    // ==================== Parsing ====================

    private Blueprint parseLitematica(NbtCompound root) {
        // Metadata
        String name = "Unnamed";
        String author = "";
        String description = "";

        // Each value is cast to the expected record, so a Metadata or Name of another tag type
        // throws ClassCastException; only a missing key gets the default.
        if (root.containsKey("Metadata")) {
            NbtCompound meta = (NbtCompound) root.get("Metadata");
            name = meta.containsKey("Name") ? ((NbtString) meta.get("Name")).value() : "Unnamed";
            author = meta.containsKey("Author") ? ((NbtString) meta.get("Author")).value() : "";
            description = meta.containsKey("Description") ? ((NbtString) meta.get("Description")).value() : "";
        }

        // Регионы
        StructurePlanner.Structure structure = null;
        // Only the first compound entry of Regions, in file order, becomes the structure;
        // non-compound entries before it are passed over and later regions are ignored.
        if (root.containsKey("Regions") && root.get("Regions") instanceof NbtCompound regions) {
            // Берём первый регион
            for (var regionEntry : regions.entries().entrySet()) {
                if (regionEntry.getValue() instanceof NbtCompound region) {
                    structure = parseRegion(region, name);
                    // When no metadata name was found, the blueprint takes the region key instead,
                    // e.g. a lone region Tower gives a blueprint named Tower, while the structure
                    // keeps the name Unnamed that parseRegion was given.
                    if (structure != null && name.equals("Unnamed")) {
                        name = regionEntry.getKey();
                    }
                    break;  // Берём первый регион
                }
            }
        }

        // A file with no usable region still yields a blueprint, built around a 1x1x1 structure,
        // so Blueprint never gets a null structure here.
        if (structure == null) {
            // Нет регионов — файл может быть пустым
            structure = new StructurePlanner.Structure(name, 1, 1, 1);
        }

        Blueprint blueprint = new Blueprint(name, structure);
        blueprint.setAuthor(author);
        blueprint.setDescription(description);
        return blueprint;
    }

    /**
     * Decodes one region compound into a Structure: reads its size, flattens the palette into
     * strings of the form name[key=value,...], unpacks the packed palette indices, turns each
     * non-air cell back into a block type and property map, and groups the blocks into layers by
     * y.
     */
    private StructurePlanner.Structure parseRegion(NbtCompound region, String fallbackName) {
        // Позиция
        int posX = 0, posY = 0, posZ = 0;
        if (region.containsKey("Position")) {
            NbtCompound pos = (NbtCompound) region.get("Position");
            posX = pos.containsKey("x") ? ((NbtInt) pos.get("x")).value() : 0;
            posY = pos.containsKey("y") ? ((NbtInt) pos.get("y")).value() : 0;
            posZ = pos.containsKey("z") ? ((NbtInt) pos.get("z")).value() : 0;
        }

        // Размеры
        int sizeX = 1, sizeY = 1, sizeZ = 1;
        // Each missing axis defaults to 1; a zero or negative axis makes the cell count below 0
        // and leaves the placement loops with nothing to visit.
        if (region.containsKey("Size")) {
            NbtCompound size = (NbtCompound) region.get("Size");
            sizeX = size.containsKey("x") ? ((NbtInt) size.get("x")).value() : 1;
            sizeY = size.containsKey("y") ? ((NbtInt) size.get("y")).value() : 1;
            sizeZ = size.containsKey("z") ? ((NbtInt) size.get("z")).value() : 1;
        }

        // Палитра блоков
        List<String> palette = new ArrayList<>();
        if (region.containsKey("BlockStatePalette") && region.get("BlockStatePalette") instanceof NbtList palList) {
            for (int i = 0; i < palList.size(); i++) {
                if (palList.get(i) instanceof NbtCompound blockEntry) {
                    // A palette entry without Name is taken as minecraft:air.
                    String blockName = blockEntry.containsKey("Name")
                        ? ((NbtString) blockEntry.get("Name")).value()
                        : "minecraft:air";

                    // Свойства блока
                    if (blockEntry.containsKey("Properties") && blockEntry.get("Properties") instanceof NbtCompound props) {
                        // Properties are folded into the block string in the compound's entry
                        // order, e.g. minecraft:oak_stairs with facing=east and half=top becomes
                        // minecraft:oak_stairs[facing=east,half=top]; the placement loop below
                        // splits this string back apart.
                        StringBuilder sb = new StringBuilder(blockName);
                        sb.append("[");
                        boolean first = true;
                        for (var prop : props.entries().entrySet()) {
                            if (!first) sb.append(",");
                            first = false;
                            // A non-string property value is written with the record's toString,
                            // e.g. an NbtInt of 3 becomes NbtInt[value=3].
                            String val = prop.getValue() instanceof NbtString s ? s.value() : prop.getValue().toString();
                            sb.append(prop.getKey()).append("=").append(val);
                        }
                        sb.append("]");
                        blockName = sb.toString();
                    }

                    palette.add(blockName);
                }
            }
        }

        // Данные блоков — long array
        int[] blockIndices = new int[0];

        if (region.containsKey("BlockStates") && region.get("BlockStates") instanceof NbtLongArray la) {
            long[] longArray = la.value();
            // An empty palette counts as a one-entry palette so the bit width is never computed
            // from zero.
            int paletteSize = palette.isEmpty() ? 1 : palette.size();
            // The width is the bit count of the highest index, at least 2 unless one entry
            // suffices: size 2 gives 2 bits, size 5 gives 32 - numberOfLeadingZeros(4) = 3 bits,
            // size 17 gives 5 bits. buildLitematicaNbt uses the same formula, so saved files
            // decode with the width they were written with.
            int bitsPerBlock = paletteSize <= 1 ? 1 : Math.max(2, 32 - Integer.numberOfLeadingZeros(paletteSize - 1));
            // Indices never straddle two longs: with 3 bits, 21 fit in a long and its top bit
            // stays unused, so index i sits in long i / 21 at bit (i % 21) * 3.
            int blocksPerLong = 64 / bitsPerBlock;
            long mask = (1L << bitsPerBlock) - 1;

            // Clamping x*y to Long.MAX_VALUE / z keeps the product from overflowing long; any
            // non-positive axis means zero cells.
            long cellCount = sizeX <= 0 || sizeY <= 0 || sizeZ <= 0
                ? 0
                : Math.min((long) sizeX * sizeY, Long.MAX_VALUE / sizeZ) * sizeZ;
            long storedCount = (long) longArray.length * blocksPerLong;
            // Only as many indices are decoded as both the region size and the array hold, capped
            // at the int array limit; e.g. a 4x3x5 region with 3-bit indices in 3 longs decodes
            // min(60, 63) = 60. Cells beyond a short array are never decoded and the placement
            // loop treats them as air.
            int totalBlocks = (int) Math.min(Math.min(cellCount, storedCount), Integer.MAX_VALUE);
            blockIndices = new int[totalBlocks];

            for (int i = 0; i < totalBlocks; i++) {
                int longIndex = i / blocksPerLong;
                int bitOffset = (i % blocksPerLong) * bitsPerBlock;
                if (longIndex < longArray.length) {
                    // The unsigned shift and mask extract exactly bitsPerBlock bits, so a set sign
                    // bit in the long does not leak into the index.
                    blockIndices[i] = (int) ((longArray[longIndex] >>> bitOffset) & mask);
                }
            }
        }

        // Строим структуру
        List<StructurePlanner.PlacedBlock> placedBlocks = new ArrayList<>();
        // The label lets one out-of-data cell end all three loops at once; cells are visited in
        // the same y, z, x order the indices were packed in.
        cells:
        for (int y = 0; y < sizeY; y++) {
            for (int z = 0; z < sizeZ; z++) {
                for (int x = 0; x < sizeX; x++) {
                    // x varies fastest, then z, then y: in a region 4 wide and 5 deep, cell x=2,
                    // y=1, z=3 is (1*5+3)*4+2 = 34. Long arithmetic keeps the product from
                    // overflowing int before the bounds check.
                    long index = ((long) y * sizeZ + z) * sizeX + x;
                    if (index >= blockIndices.length) break cells;  // дальше только air
                    int paletteIdx = blockIndices[(int) index];

                    // Index 0 is taken as air without looking at the palette, matching the writer,
                    // which always puts minecraft:air first; no PlacedBlock is created for it.
                    if (paletteIdx == 0) continue;  // air

                    // An index beyond the palette is placed as minecraft:stone rather than
                    // dropped.
                    String fullBlockString = paletteIdx < palette.size() ? palette.get(paletteIdx) : "minecraft:stone";

                    // Парсим блок и свойства
                    Map<String, String> blockState = new HashMap<>();
                    String blockType;
                    int bracketIdx = fullBlockString.indexOf('[');
                    // bracketIdx > 0 requires a non-empty name before the bracket and a closing
                    // bracket at the end; otherwise the whole string is the block type with an
                    // empty state map.
                    if (bracketIdx > 0 && fullBlockString.endsWith("]")) {
                        blockType = fullBlockString.substring(0, bracketIdx);
                        String propsStr = fullBlockString.substring(bracketIdx + 1, fullBlockString.length() - 1);
                        for (String prop : propsStr.split(",")) {
                            // Splitting at the first = keeps any later = inside the value; pieces
                            // without = are dropped, and keys and values are trimmed.
                            String[] kv = prop.split("=", 2);
                            if (kv.length == 2) {
                                blockState.put(kv[0].trim(), kv[1].trim());
                            }
                        }
                    } else {
                        blockType = fullBlockString;
                    }

                    placedBlocks.add(new StructurePlanner.PlacedBlock(x, y, z, blockType, blockState, Map.of()));
                }
            }
        }

        // Группируем по слоям
        Map<Integer, List<StructurePlanner.PlacedBlock>> blocksByLayer = new LinkedHashMap<>();
        // Blocks were added in ascending y, so the LinkedHashMap yields layers in ascending y; a y
        // with no non-air block gets no layer.
        for (var b : placedBlocks) {
            blocksByLayer.computeIfAbsent(b.y(), k -> new ArrayList<>()).add(b);
        }

        List<StructurePlanner.Layer> layers = new ArrayList<>();
        for (var entry : blocksByLayer.entrySet()) {
            layers.add(new StructurePlanner.Layer(entry.getKey(), entry.getValue()));
        }

        // The structure takes the passed name, not the region key, and its size is the raw Size
        // values, defaults of 1 included.
        return new StructurePlanner.Structure(fallbackName, sizeX, sizeY, sizeZ)
            .withLayers(layers);
    }

    // ==================== Building ====================

    private NbtCompound buildLitematicaNbt(Blueprint blueprint) {
        // Builds a root with Metadata, two fixed version ints and, when the blueprint has a
        // structure, a Regions compound holding one region at position 0,0,0 whose palette and
        // packed BlockStates come from a dense grid over the structure's bounds.
        Map<String, NbtTag> rootEntries = new LinkedHashMap<>();

        // Metadata
        Map<String, NbtTag> metaEntries = new LinkedHashMap<>();
        metaEntries.put("Name", new NbtString(blueprint.name()));
        metaEntries.put("Author", new NbtString(blueprint.author()));
        metaEntries.put("Description", new NbtString(blueprint.description()));
        metaEntries.put("TimeCreated", new NbtLong(blueprint.created().toEpochMilli()));
        metaEntries.put("TimeModified", new NbtLong(blueprint.modified().toEpochMilli()));

        Map<String, NbtTag> enclosingSize = new LinkedHashMap<>();
        enclosingSize.put("x", new NbtInt(blueprint.width()));
        enclosingSize.put("y", new NbtInt(blueprint.height()));
        enclosingSize.put("z", new NbtInt(blueprint.depth()));
        metaEntries.put("EnclosingSize", new NbtCompound(enclosingSize));
        metaEntries.put("TotalBlocks", new NbtInt((int) blueprint.totalBlocks()));

        // RegionCount is 1 exactly when the Regions compound below is written.
        StructurePlanner.Structure structure = blueprint.structure();
        if (structure != null) {
            metaEntries.put("RegionCount", new NbtInt(1));
        } else {
            metaEntries.put("RegionCount", new NbtInt(0));
        }

        rootEntries.put("Metadata", new NbtCompound(metaEntries));
        // Both version values are fixed constants written on every save; load never reads them.
        rootEntries.put("MinecraftDataVersion", new NbtInt(3465));
        rootEntries.put("Version", new NbtInt(6));  // Litematica format version

        // Regions
        if (structure != null) {
            Map<String, NbtTag> regionsEntries = new LinkedHashMap<>();
            Map<String, NbtTag> regionEntries = new LinkedHashMap<>();

            // Position (0,0,0 — структура строится с нуля)
            Map<String, NbtTag> positionEntries = new LinkedHashMap<>();
            positionEntries.put("x", new NbtInt(0));
            positionEntries.put("y", new NbtInt(0));
            positionEntries.put("z", new NbtInt(0));
            regionEntries.put("Position", new NbtCompound(positionEntries));

            // Size
            Map<String, NbtTag> sizeEntries = new LinkedHashMap<>();
            sizeEntries.put("x", new NbtInt(structure.width()));
            sizeEntries.put("y", new NbtInt(structure.height()));
            sizeEntries.put("z", new NbtInt(structure.depth()));
            regionEntries.put("Size", new NbtCompound(sizeEntries));

            // Palette
            // Собираем уникальные блоки
            int w = structure.width(), h = structure.height(), d = structure.depth();
            // The grid is indexed [x][y][z] with null for air; a later block at the same
            // coordinates overwrites an earlier one, and blocks outside the width, height and
            // depth are left out of the file.
            StructurePlanner.PlacedBlock[][][] grid = new StructurePlanner.PlacedBlock[w][h][d];
            for (var layer : structure.layers()) {
                if (layer.y() >= h) continue;
                for (var b : layer.blocks()) {
                    if (b.x() >= 0 && b.x() < w && b.y() >= 0 && b.y() < h && b.z() >= 0 && b.z() < d) {
                        grid[b.x()][b.y()][b.z()] = b;
                    }
                }
            }

            // Палитра
            Map<String, Integer> paletteMap = new LinkedHashMap<>();
            // Air goes to index 0 in both map and list before the scan, so the reader's
            // index-0-is-air rule holds and the palette size is at least 1.
            paletteMap.put("minecraft:air", 0);
            List<NbtTag> paletteList = new ArrayList<>();

            Map<String, NbtTag> airEntry = new LinkedHashMap<>();
            airEntry.put("Name", new NbtString("minecraft:air"));
            paletteList.add(new NbtCompound(airEntry));

            // This pass only collects palette keys, in the same y, z, x order used for packing, so
            // indices follow first appearance.
            for (int y = 0; y < h; y++) {
                for (int z = 0; z < d; z++) {
                    for (int x = 0; x < w; x++) {
                        var b = grid[x][y][z];
                        String key = b == null ? "minecraft:air" : b.toFullBlockString();
                        // The list grows only when a key is new, so returning size - 1 keeps each
                        // map value equal to that key's position in paletteList.
                        paletteMap.computeIfAbsent(key, k -> {
                            Map<String, NbtTag> blockEntry = new LinkedHashMap<>();
                            blockEntry.put("Name", new NbtString(k.contains("[") ? k.substring(0, k.indexOf('[')) : k));
                            // Block states go in "Properties", which parseRegion reads back.
                            if (k.contains("[")) {
                                Map<String, NbtTag> props = new LinkedHashMap<>();
                                // The text between the first [ and the final character is split on
                                // commas and each piece at its first =, e.g.
                                // minecraft:lever[face=wall,powered=true] gives Name
                                // minecraft:lever and Properties face=wall, powered=true as
                                // NbtString values.
                                for (String prop : k.substring(k.indexOf('[') + 1, k.length() - 1).split(",")) {
                                    String[] kv = prop.split("=", 2);
                                    props.put(kv[0], new NbtString(kv[1]));
                                }
                                blockEntry.put("Properties", new NbtCompound(props));
                            }
                            paletteList.add(new NbtCompound(blockEntry));
                            return paletteList.size() - 1;
                        });
                    }
                }
            }

            regionEntries.put("BlockStatePalette", new NbtList(TAG_COMPOUND, paletteList));

            // BlockStates — long array
            int totalCells = w * h * d;
            // The palette size counts air, so an all-air structure has size 1, giving 1 bit and 64
            // cells per long.
            int paletteSize = paletteMap.size();
            int bitsPerBlock = paletteSize <= 1 ? 1 : Math.max(2, 32 - Integer.numberOfLeadingZeros(paletteSize - 1));
            int blocksPerLong = 64 / bitsPerBlock;
            // Rounded-up division allocates a partial last long: 60 cells at 21 per long need (60
            // + 20) / 21 = 3 longs.
            int longCount = (totalCells + blocksPerLong - 1) / blocksPerLong;
            long[] blockStateArray = new long[longCount];
            long mask = (1L << bitsPerBlock) - 1;

            int cellIndex = 0;
            for (int y = 0; y < h; y++) {
                for (int z = 0; z < d; z++) {
                    for (int x = 0; x < w; x++) {
                        var b = grid[x][y][z];
                        String key = b == null ? "minecraft:air" : b.toFullBlockString();
                        int paletteIdx = paletteMap.getOrDefault(key, 0);

                        int longIndex = cellIndex / blocksPerLong;
                        int bitOffset = (cellIndex % blocksPerLong) * bitsPerBlock;
                        // The array starts zeroed, so OR drops the index into its slot; the mask
                        // keeps an index from spilling into the next slot.
                        blockStateArray[longIndex] |= ((long) paletteIdx & mask) << bitOffset;

                        cellIndex++;
                    }
                }
            }

            regionEntries.put("BlockStates", new NbtLongArray(blockStateArray));
            // Tile entities, entities and pending ticks are written as empty compound-typed lists,
            // so none of them is saved.
            regionEntries.put("TileEntities", new NbtList(TAG_COMPOUND, List.of()));
            regionEntries.put("Entities", new NbtList(TAG_COMPOUND, List.of()));
            regionEntries.put("PendingBlockTicks", new NbtList(TAG_COMPOUND, List.of()));
            regionEntries.put("PendingFluidTicks", new NbtList(TAG_COMPOUND, List.of()));

            // Имя региона
            String regionName = sanitizeRegionName(blueprint.name());
            // Characters other than letters, digits, dot, underscore and hyphen become
            // underscores, and the result keys the only region.
            regionsEntries.put(regionName, new NbtCompound(regionEntries));

            rootEntries.put("Regions", new NbtCompound(regionsEntries));
        }

        return new NbtCompound(rootEntries);
    }

    // ==================== NBT I/O ====================

    private NbtCompound readCompound(DataInputStream dis, boolean isRootNamed) throws IOException {
        // Reads named entries until TAG_END. With isRootNamed false it also consumes the
        // length-prefixed name that writeCompound puts after TAG_END; with true that name is left
        // unread. Names here are decoded as standard UTF-8 by readNbtString.
        Map<String, NbtTag> entries = new LinkedHashMap<>();

        while (true) {
            // A truncated stream ends with EOFException from readByte rather than a partial
            // result.
            byte typeId = dis.readByte();
            if (typeId == TAG_END) {
                // У вложенного compound после TAG_END записано имя
                if (!isRootNamed) {
                    readNbtString(dis);
                }
                break;
            }

            String tagName = readNbtString(dis);

            NbtTag tag = readTagPayload(dis, typeId);
            entries.put(tagName, tag);
        }

        return new NbtCompound(entries);
    }

    /**
     * Reads one tag body of the given type, recursing into lists and compounds; nesting depth is
     * bounded only by the input.
     */
    private NbtTag readTagPayload(DataInputStream dis, byte typeId) throws IOException {
        return switch (typeId) {
            case TAG_BYTE -> new NbtByte(dis.readByte());
            case TAG_SHORT -> new NbtShort(dis.readShort());
            case TAG_INT -> new NbtInt(dis.readInt());
            case TAG_LONG -> new NbtLong(dis.readLong());
            case TAG_FLOAT -> new NbtFloat(dis.readFloat());
            case TAG_DOUBLE -> new NbtDouble(dis.readDouble());
            case TAG_STRING -> new NbtString(readNbtString(dis));
            case TAG_BYTE_ARRAY -> {
                int len = dis.readInt();
                // readArrayBytes checks the length and reads the raw block before any typed array
                // is allocated.
                byte[] arr = readArrayBytes(dis, len, Byte.BYTES);
                yield new NbtByteArray(arr);
            }
            case TAG_INT_ARRAY -> {
                int len = dis.readInt();
                byte[] bytes = readArrayBytes(dis, len, Integer.BYTES);
                int[] arr = new int[len];
                // ByteBuffer is big-endian by default, the same order DataOutputStream uses when
                // writeTagPayload writes each value, so numbers round-trip unchanged.
                ByteBuffer.wrap(bytes).asIntBuffer().get(arr);
                yield new NbtIntArray(arr);
            }
            case TAG_LONG_ARRAY -> {
                int len = dis.readInt();
                byte[] bytes = readArrayBytes(dis, len, Long.BYTES);
                long[] arr = new long[len];
                ByteBuffer.wrap(bytes).asLongBuffer().get(arr);
                yield new NbtLongArray(arr);
            }
            case TAG_LIST -> {
                byte elementType = dis.readByte();
                int length = dis.readInt();
                if (length < 0) {
                    throw new IOException("Negative NBT list length: " + length);
                }
                // A list typed TAG_END with length 0 is accepted, but one with elements reaches
                // the default branch and throws, since 0 has no case.
                List<NbtTag> elements = new ArrayList<>();
                for (int i = 0; i < length; i++) {
                    elements.add(readTagPayload(dis, elementType));
                }
                yield new NbtList(elementType, elements);
            }
            case TAG_COMPOUND -> {
                Map<String, NbtTag> compoundEntries = new LinkedHashMap<>();
                while (true) {
                    // Nested compounds use the writer's layout: type byte, name, payload, and
                    // after TAG_END a name that is read and discarded. Names here go through
                    // readUTF, which reads the same 2-byte length prefix but decodes Java's
                    // modified UTF-8 instead of standard UTF-8.
                    int innerType = dis.readByte();
                    if (innerType == TAG_END) {
                        dis.readUTF();
                        break;
                    }
                    String innerName = dis.readUTF();
                    compoundEntries.put(innerName, readTagPayload(dis, (byte) innerType));
                }
                yield new NbtCompound(compoundEntries);
            }
            default -> throw new IOException("Unknown NBT tag type: " + typeId);
        };
    }

    /**
     * Reads count elements of elementSize bytes as one raw block. The size is computed in long so
     * 300,000,000 longs (2.4 billion bytes) is rejected instead of overflowing int, and a stream
     * that ends early gives a short array from readNBytes, turned here into EOFException.
     */
    private static byte[] readArrayBytes(DataInputStream dis, int count, int elementSize) throws IOException {
        if (count < 0) {
            throw new IOException("Negative NBT array length: " + count);
        }
        long byteCount = (long) count * elementSize;
        if (byteCount > Integer.MAX_VALUE) {
            throw new IOException("NBT array too large: " + count);
        }
        byte[] bytes = dis.readNBytes((int) byteCount);
        if (bytes.length != byteCount) {
            throw new EOFException();
        }
        return bytes;
    }

    private String readNbtString(DataInputStream dis) throws IOException {
        // The prefix is unsigned, so strings of up to 65,535 encoded bytes can be read.
        int length = dis.readUnsignedShort();
        byte[] bytes = new byte[length];
        dis.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Writes each entry as type byte, name and payload, then TAG_END and the given name, empty
     * when null. save calls it for the root with an empty name and no leading type byte, the
     * layout readCompound with isRootNamed true reads back.
     */
    private void writeCompound(DataOutputStream dos, NbtCompound compound, String name) throws IOException {
        for (var entry : compound.entries().entrySet()) {
            String entryName = entry.getKey();
            NbtTag tag = entry.getValue();
            byte tagType = getTagType(tag);

            dos.writeByte(tagType);
            writeNbtString(dos, entryName);
            writeTagPayload(dos, tag);
        }
        dos.writeByte(TAG_END);
        writeNbtString(dos, name != null ? name : "");
    }

    /**
     * Writes only a tag's body; the enclosing compound writes the type byte and name, and list
     * elements get neither.
     */
    private void writeTagPayload(DataOutputStream dos, NbtTag tag) throws IOException {
        switch (tag) {
            case NbtByte b -> dos.writeByte(b.value());
            case NbtShort s -> dos.writeShort(s.value());
            case NbtInt i -> dos.writeInt(i.value());
            case NbtLong l -> dos.writeLong(l.value());
            case NbtFloat f -> dos.writeFloat(f.value());
            case NbtDouble d -> dos.writeDouble(d.value());
            case NbtString s -> writeNbtString(dos, s.value());
            case NbtByteArray ba -> {
                dos.writeInt(ba.value().length);
                dos.write(ba.value());
            }
            case NbtIntArray ia -> {
                dos.writeInt(ia.value().length);
                for (int v : ia.value()) dos.writeInt(v);
            }
            case NbtLongArray la -> {
                dos.writeInt(la.value().length);
                for (long v : la.value()) dos.writeLong(v);
            }
            case NbtList list -> {
                dos.writeByte(list.elementTypeId());
                dos.writeInt(list.elements().size());
                for (NbtTag el : list.elements()) {
                    writeTagPayload(dos, el);
                }
            }
            // Nested compounds are written inline with the same entry layout and an empty name
            // after TAG_END, which readTagPayload consumes with readUTF.
            case NbtCompound compound -> {
                for (var entry : compound.entries().entrySet()) {
                    dos.writeByte(getTagType(entry.getValue()));
                    writeNbtString(dos, entry.getKey());
                    writeTagPayload(dos, entry.getValue());
                }
                dos.writeByte(TAG_END);
                writeNbtString(dos, "");
            }
            default -> throw new IOException("Unsupported NBT tag type: " + tag.getClass().getSimpleName());
        }
    }

    /**
     * Gives the type byte written before every compound entry; the order of checks does not matter
     * because each record implements only NbtTag.
     */
    private byte getTagType(NbtTag tag) {
        if (tag instanceof NbtByte) return TAG_BYTE;
        if (tag instanceof NbtShort) return TAG_SHORT;
        if (tag instanceof NbtInt) return TAG_INT;
        if (tag instanceof NbtLong) return TAG_LONG;
        if (tag instanceof NbtFloat) return TAG_FLOAT;
        if (tag instanceof NbtDouble) return TAG_DOUBLE;
        if (tag instanceof NbtByteArray) return TAG_BYTE_ARRAY;
        if (tag instanceof NbtString) return TAG_STRING;
        if (tag instanceof NbtList) return TAG_LIST;
        if (tag instanceof NbtCompound) return TAG_COMPOUND;
        if (tag instanceof NbtIntArray) return TAG_INT_ARRAY;
        if (tag instanceof NbtLongArray) return TAG_LONG_ARRAY;
        throw new IllegalArgumentException("Unknown tag type: " + tag.getClass());
    }

    /**
     * The prefix is the UTF-8 byte count, not the char count, so readNbtString reads exactly these
     * bytes back.
     */
    private void writeNbtString(DataOutputStream dos, String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        dos.writeShort(bytes.length);
        dos.write(bytes);
    }

    // ==================== Utilities ====================

    private static boolean isGzip(byte[] data) {
        // 0x1F 0x8B is the gzip magic number; data shorter than two bytes counts as uncompressed.
        return data.length >= 2 && data[0] == 0x1F && data[1] == (byte) 0x8B;
    }

    private static String sanitizeRegionName(String name) {
        // e.g. My House! becomes My_House_.
        return name.replaceAll("[^a-zA-Z0-9._-]", "_");
    }
}
