/*
 * Stores circuits in memory under a generated id and keeps every stored version for each id.
 * createCircuit and updateCircuit both write the current map and append to the version list.
 * removeCircuit clears only the current entry, so the history of a removed id can still be read.
 */
package com.mivetix.core.airedstone;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CircuitManager {

    private static final Logger log = LoggerFactory.getLogger(CircuitManager.class);

    public record Circuit(String id, String name, String type, int width, int height,
                           List<String> components, int tickDelay, long createdAt) {}

    private final Map<String, Circuit> circuits = new ConcurrentHashMap<>();
    private final Map<String, List<Circuit>> versionHistory = new ConcurrentHashMap<>();

    public Circuit createCircuit(String name, String type, int width, int height) {
        String id = UUID.randomUUID().toString();
        // A new circuit starts with no components and a tick delay of 0, so CircuitValidator
        // rejects it until components are added through updateCircuit.
        Circuit circuit = new Circuit(id, name, type, width, height,
                List.of(), 0, System.currentTimeMillis());
        circuits.put(id, circuit);
        versionHistory.computeIfAbsent(id, k -> new ArrayList<>()).add(circuit);
        log.info("Created circuit: {} ({})", name, id);
        return circuit;
    }

    public Circuit getCircuit(String id) {
        return circuits.get(id);
    }

    public Circuit updateCircuit(String id, Circuit updated) {
        // The id argument is used as the key and is not compared with updated.id(); an unknown id
        // simply creates a new entry and a new history.
        circuits.put(id, updated);
        versionHistory.computeIfAbsent(id, k -> new ArrayList<>()).add(updated);
        log.info("Updated circuit: {}", id);
        return updated;
    }

    public List<Circuit> history(String id) {
        // Returns a copy of the versions, oldest first; an unknown id gives an empty list.
        return List.copyOf(versionHistory.getOrDefault(id, List.of()));
    }

    public boolean removeCircuit(String id) {
        return circuits.remove(id) != null;
    }

    public Map<String, Circuit> allCircuits() {
        return Map.copyOf(circuits);
    }
}
