package com.mivetix.modules.redstone.graph;

import com.mivetix.modules.redstone.circuit.Circuit;
import com.mivetix.modules.redstone.circuit.Component;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Represents a redstone circuit as a directed graph of components and connections.
 * <p>
 * The graph supports adjacency list representation, reverse lookup, topological
 * sorting, BFS/DFS traversal, path finding, and sub-graph extraction.
 */
public final class CircuitGraph {

    /**
     * Represents a node in the circuit graph.
     *
     * @param id            unique identifier
     * @param component     the underlying component
     * @param connections   edges touching this node (outgoing and incoming)
     * @param inDegree      number of incoming connections
     * @param outDegree     number of outgoing connections
     * @param topologicalOrder position in topological sort (0 = first)
     */
    public record CircuitNode(
            String id,
            Component component,
            List<CircuitEdge> connections,
            int inDegree,
            int outDegree,
            int topologicalOrder
    ) {
        /**
         * topologicalOrder starts at -1, meaning not ordered. Nodes on or downstream of a cycle
         * are never dequeued in computeTopologicalOrder, so they keep -1.
         */
        public CircuitNode(String id, Component component) {
            this(id, component, new ArrayList<>(), 0, 0, -1);
        }
    }

    /**
     * Represents a directed edge between two circuit nodes.
     *
     * @param from  source node ID
     * @param to    destination node ID
     * @param type  how the source drives the destination
     * @param delay the delay (in ticks) of this edge
     * @param label optional label describing the connection
     */
    public record CircuitEdge(
            String from,
            String to,
            EdgeType type,
            int delay,
            String label
    ) {
        public enum EdgeType {
            WIRE, POWER, ACTIVATION, LOCK, QUASI
        }
    }

    /**
     * The LinkedHashMap keeps insertion order, so getNodes, detectCycles and tie-breaking follow
     * it. CircuitNode is an immutable record, so updates replace the map entry.
     */
    private final Map<String, CircuitNode> nodes;
    private final Map<String, List<CircuitEdge>> adjacencyList;
    private final Map<String, List<CircuitEdge>> reverseAdjacencyList;
    private int totalEdges;

    public CircuitGraph() {
        this.nodes = new LinkedHashMap<>();
        this.adjacencyList = new HashMap<>();
        this.reverseAdjacencyList = new HashMap<>();
        this.totalEdges = 0;
    }

    /**
     * Builds a CircuitGraph from a Circuit.
     *
     * @param circuit the circuit to represent
     * @return a new CircuitGraph
     */
    public static CircuitGraph buildFromCircuit(Circuit circuit) {
        CircuitGraph graph = new CircuitGraph();

        // Create nodes for all components
        Map<String, CircuitNode> nodeMap = new HashMap<>();
        // nodeMap is a HashMap, so edge lists fill in hash order, not in circuit order.
        for (var entry : circuit.getComponents().entrySet()) {
            String id = entry.getKey();
            Component comp = entry.getValue();
            CircuitNode node = new CircuitNode(id, comp);
            nodeMap.put(id, node);
            graph.addNode(node);
        }

        // Build edges based on connections
        for (var entry : nodeMap.entrySet()) {
            String id = entry.getKey();
            CircuitNode node = entry.getValue();
            Component comp = node.component();

            // Wire adjacency
            if (comp instanceof Component.Wire wire) {
                // Neighbor ids that are not components in the circuit are skipped. Each listed
                // neighbor adds one directed edge. If two wires list each other, they form a
                // two-node cycle: detectCycles reports it, and topological ordering never reaches
                // either wire.
                for (String neighborId : wire.neighbors()) {
                    if (nodeMap.containsKey(neighborId)) {
                        graph.addEdge(id, neighborId, CircuitEdge.EdgeType.WIRE, 1, "wire");
                    }
                }
            }

            // Repeater source -> target edges (directional)
            if (comp instanceof Component.Repeater repeater) {
                // The rear cell is one step against the facing and the front cell is one step
                // along it. The edge from the rear component into the repeater and the edge from
                // the repeater out to a front wire both carry the repeater's delay. A non-wire
                // front component gets its one edge from the direct pass below.
                int rearX = repeater.x() + repeater.facing().opposite().dx();
                int rearY = repeater.y() + repeater.facing().opposite().dy();
                int rearZ = repeater.z() + repeater.facing().opposite().dz();
                int frontX = repeater.x() + repeater.facing().dx();
                int frontY = repeater.y() + repeater.facing().dy();
                int frontZ = repeater.z() + repeater.facing().dz();

                // Every repeater, comparator and torch scans all nodes, so building the graph is
                // quadratic in the component count.
                for (CircuitNode other : nodeMap.values()) {
                    Component otherComp = other.component();
                    if (otherComp.x() == rearX && otherComp.y() == rearY && otherComp.z() == rearZ) {
                        graph.addEdge(other.id(), id, CircuitEdge.EdgeType.POWER, repeater.delay().ticks(), "repeater_input");
                    }
                    if (otherComp.x() == frontX && otherComp.y() == frontY && otherComp.z() == frontZ
                            && otherComp.type() == Component.ComponentType.WIRE) {
                        graph.addEdge(id, other.id(), CircuitEdge.EdgeType.POWER, repeater.delay().ticks(), "repeater_output");
                    }
                }
            }

            // Comparator connections
            if (comp instanceof Component.Comparator comparator) {
                // Comparators drive the component in front of them
                int frontX = comparator.x() + comparator.facing().dx();
                int frontY = comparator.y() + comparator.facing().dy();
                int frontZ = comparator.z() + comparator.facing().dz();

                for (CircuitNode other : nodeMap.values()) {
                    Component otherComp = other.component();
                    if (otherComp.x() == frontX && otherComp.y() == frontY && otherComp.z() == frontZ) {
                        graph.addEdge(id, other.id(), CircuitEdge.EdgeType.POWER, 1, "comparator_output");
                    }
                }
            }

            // Torch connections to all directly adjacent components
            if (comp instanceof Component.Torch) {
                for (CircuitNode other : nodeMap.values()) {
                    Component otherComp = other.component();
                    int dx = Math.abs(otherComp.x() - comp.x());
                    int dy = Math.abs(otherComp.y() - comp.y());
                    int dz = Math.abs(otherComp.z() - comp.z());
                    // A Manhattan distance of exactly 1 selects the six face-adjacent cells and
                    // excludes diagonals. Any component there becomes a target, regardless of
                    // direction.
                    if (dx + dy + dz == 1) {
                        graph.addEdge(id, other.id(), CircuitEdge.EdgeType.POWER, 1, "torch");
                    }
                }
            }

            // Direct repeater output into non-wire components in front of a repeater
            for (CircuitNode other : nodeMap.values()) {
                if (other.id().equals(id)) continue;
                Component otherComp = other.component();

                if (otherComp instanceof Component.Repeater otherRepeater) {
                    int ox = otherRepeater.x();
                    int oy = otherRepeater.y();
                    int oz = otherRepeater.z();

                    // Check if this comp is directly in front of the other repeater
                    boolean isFacing = (comp.x() == ox + otherRepeater.facing().dx() &&
                            comp.y() == oy + otherRepeater.facing().dy() &&
                            comp.z() == oz + otherRepeater.facing().dz());
                    if (isFacing && comp.type() != Component.ComponentType.WIRE) {
                        graph.addEdge(otherRepeater.id(), id, CircuitEdge.EdgeType.POWER,
                                otherRepeater.delay().ticks(), "repeater_direct");
                    }
                }
            }
        }

        graph.computeDegrees();
        graph.computeTopologicalOrder();
        return graph;
    }

    private void addNode(CircuitNode node) {
        nodes.put(node.id(), node);
        // putIfAbsent keeps any edge lists already stored for this id when a node is re-added.
        adjacencyList.putIfAbsent(node.id(), new ArrayList<>());
        reverseAdjacencyList.putIfAbsent(node.id(), new ArrayList<>());
    }

    /**
     * Edges are never deduplicated, and either endpoint may be missing from nodes. totalEdges
     * counts every call.
     */
    private void addEdge(String from, String to, CircuitEdge.EdgeType type, int delay, String label) {
        CircuitEdge edge = new CircuitEdge(from, to, type, delay, label);
        adjacencyList.computeIfAbsent(from, k -> new ArrayList<>()).add(edge);
        reverseAdjacencyList.computeIfAbsent(to, k -> new ArrayList<>()).add(edge);
        totalEdges++;
    }

    private void computeDegrees() {
        Map<String, Integer> inDeg = new HashMap<>();
        Map<String, Integer> outDeg = new HashMap<>();

        for (String id : nodes.keySet()) {
            inDeg.put(id, 0);
            outDeg.put(id, 0);
        }

        for (var entries : adjacencyList.values()) {
            for (CircuitEdge edge : entries) {
                outDeg.merge(edge.from(), 1, Integer::sum);
                inDeg.merge(edge.to(), 1, Integer::sum);
            }
        }

        for (var entry : nodes.entrySet()) {
            String id = entry.getKey();
            CircuitNode node = entry.getValue();
            // Rebuild the node with its incident edges and computed degrees
            List<CircuitEdge> allEdges = new ArrayList<>();
            allEdges.addAll(adjacencyList.getOrDefault(id, List.of()));
            allEdges.addAll(reverseAdjacencyList.getOrDefault(id, List.of()));
            // setValue on an entry is allowed while iterating the entry set, because it is not a
            // structural change. Connections list outgoing edges first, then incoming ones.
            entry.setValue(new CircuitNode(id, node.component(), List.copyOf(allEdges),
                    inDeg.getOrDefault(id, 0), outDeg.getOrDefault(id, 0), node.topologicalOrder()));
        }
    }

    /**
     * Kahn's algorithm. The queue is seeded in HashMap order, so the numbering among independent
     * roots is not stable across runs.
     */
    private void computeTopologicalOrder() {
        Map<String, Integer> inDegree = new HashMap<>();
        for (String id : nodes.keySet()) {
            inDegree.put(id, 0);
        }
        for (var edges : adjacencyList.values()) {
            for (CircuitEdge edge : edges) {
                inDegree.merge(edge.to(), 1, Integer::sum);
            }
        }

        Deque<String> queue = new ArrayDeque<>();
        for (var entry : inDegree.entrySet()) {
            if (entry.getValue() == 0) {
                queue.add(entry.getKey());
            }
        }

        int order = 0;
        while (!queue.isEmpty()) {
            String current = queue.poll();
            CircuitNode oldNode = nodes.get(current);
            // The queue can hold ids that appear only as edge targets and are not nodes. They
            // advance the order counter but get no record.
            if (oldNode != null) {
                nodes.put(current, new CircuitNode(oldNode.id(), oldNode.component(),
                        List.copyOf(oldNode.connections()), oldNode.inDegree(), oldNode.outDegree(), order));
            }
            order++;

            for (CircuitEdge edge : adjacencyList.getOrDefault(current, List.of())) {
                int newDeg = inDegree.merge(edge.to(), -1, Integer::sum);
                if (newDeg == 0) {
                    queue.add(edge.to());
                }
            }
        }
    }

    /**
     * Returns all nodes in the graph.
     */
    public List<CircuitNode> getNodes() {
        return List.copyOf(nodes.values());
    }

    /**
     * Returns a node by its ID.
     */
    public Optional<CircuitNode> getNode(String id) {
        return Optional.ofNullable(nodes.get(id));
    }

    /**
     * Performs breadth-first traversal from a starting node.
     *
     * @param startId ID of the starting node
     * @return ordered list of visited nodes
     */
    public List<CircuitNode> bfs(String startId) {
        CircuitNode start = nodes.get(startId);
        if (start == null) return List.of();

        List<CircuitNode> result = new ArrayList<>();
        Set<String> visited = new HashSet<>();
        Deque<String> queue = new ArrayDeque<>();
        // A node is marked visited when it is enqueued, so each node is added once, even with
        // parallel edges. Only outgoing edges are followed.
        queue.add(startId);
        visited.add(startId);

        while (!queue.isEmpty()) {
            String current = queue.poll();
            CircuitNode node = nodes.get(current);
            if (node != null) {
                result.add(node);
            }

            for (CircuitEdge edge : adjacencyList.getOrDefault(current, List.of())) {
                if (visited.add(edge.to())) {
                    queue.add(edge.to());
                }
            }
        }

        return Collections.unmodifiableList(result);
    }

    /**
     * Returns nodes in topological order (sorted by topologicalOrder).
     *
     * @return topologically sorted list of nodes
     */
    public List<CircuitNode> topologicalSort() {
        // Unordered nodes keep -1 and therefore sort ahead of every ordered node (0 and up). Ties
        // keep the insertion order of the nodes map, because List.sort is stable.
        List<CircuitNode> sorted = new ArrayList<>(nodes.values());
        sorted.sort(Comparator.comparingInt(CircuitNode::topologicalOrder));
        return Collections.unmodifiableList(sorted);
    }

    /**
     * Finds all simple paths from a source to a target node.
     *
     * @param fromId source node ID
     * @param toId   target node ID
     * @return list of paths (each path is a list of nodes)
     */
    public List<List<CircuitNode>> findPaths(String fromId, String toId) {
        List<List<CircuitNode>> allPaths = new ArrayList<>();
        // Both endpoints must be nodes. If they are the same, the result is one single-node path.
        // The number of paths can grow exponentially with graph size.
        if (!nodes.containsKey(fromId) || !nodes.containsKey(toId)) {
            return allPaths;
        }

        List<CircuitNode> currentPath = new ArrayList<>();
        Set<String> visited = new HashSet<>();
        dfsPaths(fromId, toId, visited, currentPath, allPaths);
        return allPaths;
    }

    private void dfsPaths(String currentId, String targetId, Set<String> visited,
                          List<CircuitNode> currentPath, List<List<CircuitNode>> allPaths) {
        CircuitNode node = nodes.get(currentId);
        if (node == null) return;

        visited.add(currentId);
        currentPath.add(node);

        if (currentId.equals(targetId)) {
            allPaths.add(new ArrayList<>(currentPath));
        } else {
            for (CircuitEdge edge : adjacencyList.getOrDefault(currentId, List.of())) {
                if (!visited.contains(edge.to())) {
                    dfsPaths(edge.to(), targetId, visited, currentPath, allPaths);
                }
            }
        }

        // Backtracking un-marks the node, so later paths may reuse it. Only the current path stays
        // simple.
        currentPath.remove(currentPath.size() - 1);
        visited.remove(currentId);
    }

    /**
     * Extracts a sub-graph containing only the specified nodes and the edges between them.
     *
     * @param componentIds IDs of nodes to include
     * @return a new CircuitGraph with the filtered nodes
     */
    public CircuitGraph getSubGraph(String... componentIds) {
        // Duplicate ids collapse, and unknown ids are ignored.
        Set<String> idSet = new HashSet<>(Arrays.asList(componentIds));
        CircuitGraph subGraph = new CircuitGraph();

        // Add nodes
        for (String id : idSet) {
            CircuitNode node = nodes.get(id);
            if (node != null) {
                subGraph.addNode(node);
            }
        }

        // Add edges within the sub-graph
        for (String id : idSet) {
            for (CircuitEdge edge : adjacencyList.getOrDefault(id, List.of())) {
                if (idSet.contains(edge.to())) {
                    subGraph.addEdge(edge.from(), edge.to(), edge.type(), edge.delay(), edge.label());
                }
            }
        }

        // Nodes come in with the parent graph's connections and degrees. These calls rebuild them
        // from sub-graph edges only. A node left unordered here keeps the order value it had in
        // the parent graph.
        subGraph.computeDegrees();
        subGraph.computeTopologicalOrder();
        return subGraph;
    }

    /**
     * Detects cycles in the graph.
     *
     * @return list of cycles (each cycle is a list of nodes)
     */
    public List<List<CircuitNode>> detectCycles() {
        List<List<CircuitNode>> allCycles = new ArrayList<>();
        Set<String> visited = new HashSet<>();
        Set<String> recStack = new HashSet<>();
        Map<String, String> parent = new HashMap<>();

        for (String id : nodes.keySet()) {
            if (!visited.contains(id)) {
                detectCyclesDfs(id, visited, recStack, parent, allCycles);
            }
        }

        return allCycles;
    }

    private void detectCyclesDfs(String current, Set<String> visited, Set<String> recStack,
                                 Map<String, String> parent, List<List<CircuitNode>> cycles) {
        visited.add(current);
        recStack.add(current);

        for (CircuitEdge edge : adjacencyList.getOrDefault(current, List.of())) {
            String neighbor = edge.to();
            if (!visited.contains(neighbor)) {
                parent.put(neighbor, current);
                detectCyclesDfs(neighbor, visited, recStack, parent, cycles);
            } else if (recStack.contains(neighbor)) {
                // Found a cycle
                List<CircuitNode> cycle = new ArrayList<>();
                // The cycle is built by walking parent links from the current node back to the
                // back-edge target. Nodes are therefore listed against the edge direction, ending
                // with the target. One cycle is recorded per back edge, so overlapping cycles can
                // share nodes.
                String node = current;
                while (node != null && !node.equals(neighbor)) {
                    CircuitNode cn = nodes.get(node);
                    if (cn != null) cycle.add(cn);
                    node = parent.get(node);
                }
                CircuitNode cn = nodes.get(neighbor);
                if (cn != null) cycle.add(cn);
                if (!cycle.isEmpty()) {
                    cycles.add(cycle);
                }
            }
        }

        recStack.remove(current);
    }

    /**
     * Returns all nodes that directly feed into the given node.
     *
     * @param node the target node
     * @return list of predecessor nodes
     */
    public List<CircuitNode> getFanIn(CircuitNode node) {
        List<CircuitNode> result = new ArrayList<>();
        // One entry per incoming edge, so parallel edges repeat the same source. Only node.id() is
        // used for the lookup.
        for (CircuitEdge edge : reverseAdjacencyList.getOrDefault(node.id(), List.of())) {
            CircuitNode sourceNode = nodes.get(edge.from());
            if (sourceNode != null) {
                result.add(sourceNode);
            }
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Returns all nodes directly driven by the given node.
     *
     * @param node the source node
     * @return list of successor nodes
     */
    public List<CircuitNode> getFanOut(CircuitNode node) {
        List<CircuitNode> result = new ArrayList<>();
        for (CircuitEdge edge : adjacencyList.getOrDefault(node.id(), List.of())) {
            CircuitNode targetNode = nodes.get(edge.to());
            if (targetNode != null) {
                result.add(targetNode);
            }
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Returns the total number of nodes.
     */
    public int getTotalNodes() {
        return nodes.size();
    }

    /**
     * Returns the total number of edges.
     */
    public int getTotalEdges() {
        // This counts every added edge, including parallel and duplicate ones.
        return totalEdges;
    }
}
