/*
 * Keeps an in-memory registry of named edge nodes and, for each asset id, the list of nodes the
 * asset has been recorded on. replicate and replicateToAll accept only registered nodes and add a
 * node to an asset's list at most once. removeFromEdge drops a node from that list again, and
 * getReplicatedEdges returns an immutable snapshot of it. Both maps are concurrent and each
 * asset's list is copy-on-write, so calls may come from several threads.
 */
package com.mivetix.core.cdn;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class EdgeReplicator {

    private static final Logger log = LoggerFactory.getLogger(EdgeReplicator.class);

    /**
     * Maps node name to endpoint; the constructor seeds three nodes and addEdgeNode adds or
     * overwrites entries.
     */
    private final ConcurrentHashMap<String, String> edgeNodes = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, List<String>> assetReplications = new ConcurrentHashMap<>();

    public EdgeReplicator() {
        edgeNodes.put("edge-us-east", "https://us-east.edge-cdn.example");
        edgeNodes.put("edge-us-west", "https://us-west.edge-cdn.example");
        edgeNodes.put("edge-eu-west", "https://eu-west.edge-cdn.example");
    }

    public boolean replicate(String assetId, String edgeNode) {
        if (assetId == null || edgeNode == null) {
            return false;
        }
        if (!edgeNodes.containsKey(edgeNode)) {
            log.warn("Edge node {} not found", edgeNode);
            return false;
        }

        // The cast below holds because this computeIfAbsent is the only place an asset's list is
        // created. addIfAbsent makes a repeat call idempotent: it still returns true but logs only
        // the first time.
        List<String> edges = assetReplications.computeIfAbsent(assetId, k -> new CopyOnWriteArrayList<>());
        if (((CopyOnWriteArrayList<String>) edges).addIfAbsent(edgeNode)) {
            log.info("Replicated {} to {}", assetId, edgeNode);
        }
        return true;
    }

    public List<ReplicationResult> replicateToAll(String assetId) {
        if (assetId == null) {
            return List.of();
        }

        var results = new ArrayList<ReplicationResult>();
        // Results follow the map's iteration order, not registration order; each duration is
        // wall-clock milliseconds measured around one replicate call.
        for (String node : edgeNodes.keySet()) {
            long start = Instant.now().toEpochMilli();
            boolean success = replicate(assetId, node);
            long duration = Instant.now().toEpochMilli() - start;
            results.add(new ReplicationResult(assetId, node, success, duration));
        }
        return List.copyOf(results);
    }

    public List<String> getReplicatedEdges(String assetId) {
        if (assetId == null) {
            return List.of();
        }
        List<String> edges = assetReplications.get(assetId);
        return edges == null ? List.of() : List.copyOf(edges);
    }

    public boolean checkEdgeHealth(String edgeNode) {
        // Only registration is checked, so any registered node counts as healthy.
        if (edgeNode == null || !edgeNodes.containsKey(edgeNode)) {
            return false;
        }
        return true;
    }

    public void removeFromEdge(String assetId, String edgeNode) {
        if (assetId == null || edgeNode == null) {
            return;
        }
        List<String> edges = assetReplications.get(assetId);
        if (edges != null) {
            // An asset whose last node is removed keeps an empty list, which getReplicatedEdges
            // reports as empty, just like an unknown asset.
            edges.remove(edgeNode);
            log.info("Removed {} from edge {}", assetId, edgeNode);
        }
    }

    public void addEdgeNode(String nodeName, String endpoint) {
        if (nodeName == null || endpoint == null) {
            return;
        }
        // An existing name has its endpoint replaced, and assets already recorded on that node
        // keep their record.
        edgeNodes.put(nodeName, endpoint);
        log.info("Added edge node {} -> {}", nodeName, endpoint);
    }
}
