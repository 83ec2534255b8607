/*
 * Turns a circuit into one of three text forms and remembers the most recent export per circuit.
 * Each export method builds its data string from the circuit's fields, adds the format name and
 * the current time, and stores the result under the circuit id. An export in any format therefore
 * replaces the earlier one that getExport returns.
 */
package com.mivetix.core.airedstone;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BlueprintExporter {

    private static final Logger log = LoggerFactory.getLogger(BlueprintExporter.class);

    public record ExportedBlueprint(String circuitId, String format, String data,
                                     long exportedAt) {}

    private final Map<String, ExportedBlueprint> exports = new ConcurrentHashMap<>();

    public ExportedBlueprint exportHero(CircuitManager.Circuit circuit) {
        // The fields are joined with colons and not escaped; only the JSON form escapes its
        // values.
        String data = "HERO_CIRCUIT:" + circuit.id() + ":" + circuit.name();
        ExportedBlueprint bp = new ExportedBlueprint(
                circuit.id(), "hero", data, System.currentTimeMillis());
        exports.put(circuit.id(), bp);
        log.info("Exported circuit {} as Hero Blueprint", circuit.id());
        return bp;
    }

    public ExportedBlueprint exportJson(CircuitManager.Circuit circuit) {
        // The closing delimiter sits on the content line, so the text block has no trailing
        // newline.
        String data = """
                {"id":"%s","name":"%s","type":"%s"}"""
                .formatted(escapeJson(circuit.id()), escapeJson(circuit.name()), escapeJson(circuit.type()));
        ExportedBlueprint bp = new ExportedBlueprint(
                circuit.id(), "json", data, System.currentTimeMillis());
        exports.put(circuit.id(), bp);
        log.info("Exported circuit {} as JSON", circuit.id());
        return bp;
    }

    public ExportedBlueprint exportLitematica(CircuitManager.Circuit circuit) {
        // Only the id and the dimensions are written; for example, a circuit 16 wide and 8 high
        // gives data ending in :16x8.
        String data = "LITEMATICA:" + circuit.id() + ":" + circuit.width() + "x" + circuit.height();
        ExportedBlueprint bp = new ExportedBlueprint(
                circuit.id(), "litematica", data, System.currentTimeMillis());
        exports.put(circuit.id(), bp);
        return bp;
    }

    public ExportedBlueprint getExport(String circuitId) {
        return exports.get(circuitId);
    }

    /** Escapes backslashes and quotes so the value stays inside its JSON string. */
    private static String escapeJson(String value) {
        // Backslashes are doubled before quotes are escaped, because otherwise the backslash added
        // for each quote would be doubled as well. For example, a"b becomes a\"b, and a null value
        // becomes the text null.
        return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
