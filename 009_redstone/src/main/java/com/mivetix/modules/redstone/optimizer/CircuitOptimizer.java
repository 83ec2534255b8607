/*
 * Runs a redstone Circuit through three passes in a fixed order, each starting from snapshot() of
 * the previous pass's result. reduceComponents drops wires and repeaters that share a position
 * with an earlier one, plus idle delay-1 repeaters with nothing behind them. improveTiming raises
 * repeater delays to the highest delay among repeaters at the same breadth-first distance from
 * levers, buttons and redstone blocks. simplifyLayout removes same-type components sharing a
 * position, unless it first finds a three-torch chain. estimateLag prices a circuit by per-type
 * constants, and the report and item methods each call optimize once and compare the original
 * circuit with the result.
 */
package com.mivetix.modules.redstone.optimizer;

import com.mivetix.modules.redstone.circuit.Circuit;
import com.mivetix.modules.redstone.circuit.Component;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Optimizes redstone circuits for performance and simplicity.
 */
public final class CircuitOptimizer {

    /**
     * Multi-step optimization pipeline.
     */
    public Circuit optimize(Circuit circuit) {
        // Each pass takes the previous pass's output, so the rank groups in improveTiming and the
        // torch-chain check in simplifyLayout see a circuit whose duplicate wires and repeaters
        // are already gone.
        Circuit optimized = circuit.snapshot();
        optimized = reduceComponents(optimized);
        optimized = improveTiming(optimized);
        optimized = simplifyLayout(optimized);
        return optimized;
    }

    /**
     * Remove redundant components: duplicate wires, duplicate repeaters,
     * and unpowered delay-1 repeaters with nothing behind them.
     */
    public Circuit reduceComponents(Circuit circuit) {
        Circuit result = circuit.snapshot();

        // Remove duplicate wires at the same position
        List<Component.Wire> wires = new ArrayList<>(result.getWires());
        // Ids are collected into a set first so the pairwise scan reads an unchanged list; when
        // three wires share a position the second and third are both marked, once each, and the
        // first in list order stays.
        Set<String> redundantWireIds = new HashSet<>();
        for (int i = 0; i < wires.size(); i++) {
            for (int j = i + 1; j < wires.size(); j++) {
                Component.Wire a = wires.get(i);
                Component.Wire b = wires.get(j);
                // Only exact x, y and z are compared, so a later wire with different connections
                // at the same spot still counts as a duplicate.
                if (a.x() == b.x() && a.y() == b.y() && a.z() == b.z()) {
                    redundantWireIds.add(b.id());
                }
            }
        }
        for (String id : redundantWireIds) {
            result.remove(id);
        }

        // Remove duplicate repeaters at the same position
        List<Component.Repeater> repeaters = new ArrayList<>(result.getRepeaters());
        // Removal happens during the scan against the list copied above, so indices stay stable;
        // with three repeaters at one spot, the third is passed to remove() when paired with the
        // first and again when paired with the second, and the first is kept.
        for (int i = 0; i < repeaters.size(); i++) {
            for (int j = i + 1; j < repeaters.size(); j++) {
                Component.Repeater a = repeaters.get(i);
                Component.Repeater b = repeaters.get(j);
                if (a.x() == b.x() && a.y() == b.y() && a.z() == b.z()) {
                    result.remove(b.id());
                }
            }
        }

        // Remove unnecessary repeaters (delay 1, unpowered, nothing behind them)
        for (Component.Repeater repeater : result.getRepeaters()) {
            // Only a delay-1 repeater at power level 0 is a candidate. The input spot is one step
            // against facing(): a repeater at (5,64,5) whose facing().opposite() has dx -1, dy 0,
            // dz 0 is checked at (4,64,5).
            if (repeater.delay().ticks() == 1 && repeater.powerLevel() == 0) {
                // Check the block behind the repeater for an input
                Component.Position inputPos = new Component.Position(
                        repeater.x() + repeater.facing().opposite().dx(),
                        repeater.y() + repeater.facing().opposite().dy(),
                        repeater.z() + repeater.facing().opposite().dz());
                // Any component at that spot counts as input, whatever its type or power.
                boolean hasInput = !result.getComponentsAt(inputPos).isEmpty();
                if (!hasInput) {
                    result.remove(repeater.id());
                }
            }
        }

        return result;
    }

    /**
     * Adjust repeater timing for correct signal pathways.
     */
    public Circuit improveTiming(Circuit circuit) {
        Circuit result = circuit.snapshot();
        List<Component.Repeater> repeaters = result.getRepeaters();

        // Fewer than two repeaters can form no group of two, so the circuit is returned without
        // ranking.
        if (repeaters.size() < 2) return result;

        // Rank components by their distance from the power sources
        Map<String, Integer> pathRanks = computePathRanks(result);

        // Group repeaters by rank
        Map<Integer, List<Component.Repeater>> rankGroups = new HashMap<>();
        for (Component.Repeater r : repeaters) {
            // Repeaters no search reaches default to rank 0, the rank only sources are given, so
            // all unreached repeaters fall into one group.
            int rank = pathRanks.getOrDefault(r.id(), 0);
            rankGroups.computeIfAbsent(rank, k -> new ArrayList<>()).add(r);
        }

        // Within each rank group, ensure consistent delays
        for (Map.Entry<Integer, List<Component.Repeater>> entry : rankGroups.entrySet()) {
            List<Component.Repeater> group = entry.getValue();
            // A repeater alone at its rank is left as is.
            if (group.size() < 2) continue;

            // Use the maximum delay in the group
            int maxDelay = group.stream()
                    .mapToInt(r -> r.delay().ticks())
                    .max()
                    .orElse(1);

            // Example: a rank group with delays 1, 3 and 2 gets maxDelay 3; the 1- and 2-tick
            // repeaters are replaced by DELAY_3 copies that keep id, position, facing, power and
            // lock fields, and the 3-tick one is untouched.
            for (Component.Repeater r : group) {
                if (r.delay().ticks() < maxDelay) {
                    // delayFromInt has its own constants only for 2 to 4, so a maximum outside
                    // that range is written as DELAY_1.
                    Component.RepeaterDelay newDelay = delayFromInt(maxDelay);
                    result.updateComponent(new Component.Repeater(
                            r.id(), r.x(), r.y(), r.z(), r.facing(),
                            newDelay, r.powerLevel(), r.locked(), r.lockSourceId()));
                }
            }
        }

        return result;
    }

    /**
     * Compact wire layout and reduce visual complexity.
     */
    public Circuit simplifyLayout(Circuit circuit) {
        Circuit result = circuit.snapshot();

        // Look for chains of adjacent torches
        List<Component.Torch> torches = result.getTorches();
        // The chain search needs three torches, so smaller sets go straight to duplicate removal.
        if (torches.size() >= 3) {
            List<int[]> torchPatterns = new ArrayList<>();
            for (Component.Torch t : torches) {
                torchPatterns.add(new int[]{t.x(), t.y(), t.z()});
            }

            for (int i = 0; i < torchPatterns.size(); i++) {
                int[] a = torchPatterns.get(i);
                for (int j = i + 1; j < torchPatterns.size(); j++) {
                    int[] b = torchPatterns.get(j);
                    int dx = Math.abs(a[0] - b[0]);
                    int dz = Math.abs(a[2] - b[2]);
                    // a and b count as neighbours when they share y and differ by one step in x or
                    // z; diagonal and vertical pairs don't count.
                    if (a[1] == b[1] && dx + dz == 1) {
                        // Adjacent torches at same Y level
                        for (int k = j + 1; k < torchPatterns.size(); k++) {
                            int[] c = torchPatterns.get(k);
                            // c must share y with a and sit one horizontal step from b, and only
                            // torches later in the list than b are tried as c.
                            if (a[1] == c[1]) {
                                int dx2 = Math.abs(b[0] - c[0]);
                                int dz2 = Math.abs(b[2] - c[2]);
                                // Example: torches at (0,0,0), (1,0,0) and (2,0,0) give an a-b
                                // distance of 1 and a b-c distance of 1, so the method returns
                                // here and skips duplicate removal entirely.
                                if (dx2 + dz2 == 1) {
                                    // Three torches in a chain: leave the layout unchanged
                                    return result;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Remove duplicate components of the same type at the same position
        Map<Component.Position, List<Component>> posGroups = new HashMap<>();
        // Duplicates are searched per position bucket, so only components sharing a position are
        // ever compared with each other.
        for (Component comp : result.getComponents().values()) {
            posGroups.computeIfAbsent(comp.position(), k -> new ArrayList<>()).add(comp);
        }

        for (Map.Entry<Component.Position, List<Component>> entry : posGroups.entrySet()) {
            List<Component> comps = entry.getValue();
            Set<String> duplicateIds = new HashSet<>();
            for (int i = 0; i < comps.size(); i++) {
                for (int j = i + 1; j < comps.size(); j++) {
                    // Same type at the same position marks the later one, while a wire and a torch
                    // at one spot both stay; three same-type entries mark the second and third,
                    // and the set keeps each id once.
                    if (comps.get(i).type() == comps.get(j).type()) {
                        duplicateIds.add(comps.get(j).id());
                    }
                }
            }
            for (String id : duplicateIds) {
                result.remove(id);
            }
        }

        return result;
    }

    /**
     * Estimate the lag potential of a circuit based on component count
     * (ms per tick estimate).
     */
    public double estimateLag(Circuit circuit) {
        // The result is a sum of fixed per-component costs, and each loop only counts its list.
        // Example: 120 wires and 2 torches give 0.120 + 0.010, plus 20 × 0.0005 = 0.010 for the
        // wires over 100, so 0.140.
        double lagMs = 0.0;

        // Base costs per component type
        for (Component.Wire wire : circuit.getWires()) {
            lagMs += 0.001; // 1µs per wire
        }
        for (Component.Repeater repeater : circuit.getRepeaters()) {
            lagMs += 0.002; // 2µs per repeater
        }
        for (Component.Comparator comp : circuit.getComparators()) {
            lagMs += 0.003; // 3µs per comparator
        }
        for (Component.Torch torch : circuit.getTorches()) {
            lagMs += 0.005; // 5µs per torch
        }
        for (Component.Piston piston : circuit.getPistons()) {
            lagMs += 0.01; // 10µs per piston
        }
        for (Component.Observer observer : circuit.getObservers()) {
            lagMs += 0.004; // 4µs per observer
        }
        for (Component.Hopper hopper : circuit.getHoppers()) {
            lagMs += 0.008; // 8µs per hopper
        }
        for (Component.Dropper d : circuit.getDroppers()) {
            lagMs += 0.006; // 6µs per dropper
        }
        for (Component.Dispenser d : circuit.getDispensers()) {
            lagMs += 0.006; // 6µs per dispenser
        }
        for (Component.RedstoneLamp lamp : circuit.getRedstoneLamps()) {
            lagMs += 0.002; // 2µs per lamp
        }

        // Extra cost for large wire networks
        double wireCount = circuit.getWires().size();
        // Only wires past the hundredth add the surcharge; exactly 100 wires add nothing.
        if (wireCount > 100) {
            lagMs += (wireCount - 100) * 0.0005;
        }

        // Scaling by 1000, rounding to a long and dividing back keeps three decimals, e.g. 0.0124
        // becomes 0.012.
        return Math.round(lagMs * 1000.0) / 1000.0; // round to 3 decimal places
    }

    /**
     * Generates an optimization report string.
     */
    public String getOptimizationReport(Circuit originalCircuit) {
        // The circuit is optimized once here; counts come from size() and lag from estimateLag, on
        // both the original and the optimized circuit.
        Circuit optimized = optimize(originalCircuit);
        int originalCount = originalCircuit.size();
        int optimizedCount = optimized.size();
        // savings is zero when nothing was removed, and the else branch below covers zero as well
        // as any negative value.
        int savings = originalCount - optimizedCount;
        double originalLag = estimateLag(originalCircuit);
        double optimizedLag = estimateLag(optimized);

        StringBuilder report = new StringBuilder();
        report.append("=== Optimization Report ===\n");
        report.append("Original components: ").append(originalCount).append("\n");
        report.append("Optimized components: ").append(optimizedCount).append("\n");
        report.append("Components saved: ").append(savings).append("\n");
        report.append("Original estimated lag: ").append(String.format("%.3f", originalLag)).append(" ms/tick\n");
        report.append("Optimized estimated lag: ").append(String.format("%.3f", optimizedLag)).append(" ms/tick\n");
        report.append("Lag reduction: ").append(String.format("%.3f", originalLag - optimizedLag)).append(" ms/tick\n");

        if (savings > 0) {
            // The plural s is added only for more than one component.
            report.append("Optimization savings: Removed ").append(savings)
                    .append(" redundant component").append(savings > 1 ? "s" : "").append("\n");
        } else {
            report.append("No redundant components found.\n");
        }

        return report.toString();
    }

    /**
     * Returns a list of optimization items from the original circuit.
     */
    public List<OptimizationItem> getOptimizationItems(Circuit originalCircuit) {
        Circuit optimized = optimize(originalCircuit);
        List<OptimizationItem> items = new ArrayList<>();

        // Only wires, repeaters and torches get their own item, each added only when that type's
        // count went down.
        int wireDiff = originalCircuit.getWires().size() - optimized.getWires().size();
        if (wireDiff > 0) {
            items.add(new OptimizationItem(originalCircuit.getWires().size(),
                    optimized.getWires().size(),
                    "Removed " + wireDiff + " redundant wires"));
        }

        int repeaterDiff = originalCircuit.getRepeaters().size() - optimized.getRepeaters().size();
        if (repeaterDiff > 0) {
            items.add(new OptimizationItem(originalCircuit.getRepeaters().size(),
                    optimized.getRepeaters().size(),
                    "Removed " + repeaterDiff + " unnecessary repeaters"));
        }

        // Torches can drop only through the same-position duplicate removal in simplifyLayout,
        // which runs only when no three-torch chain exists.
        int torchDiff = originalCircuit.getTorches().size() - optimized.getTorches().size();
        if (torchDiff > 0) {
            items.add(new OptimizationItem(originalCircuit.getTorches().size(),
                    optimized.getTorches().size(),
                    "Consolidated " + torchDiff + " redundant torches"));
        }

        // When none of the three types shrank, one item with the total sizes is added instead, so
        // the list is never empty.
        if (items.isEmpty()) {
            items.add(new OptimizationItem(originalCircuit.size(),
                    optimized.size(), "No improvements possible"));
        }

        // Callers get a read-only view and cannot add items.
        return Collections.unmodifiableList(items);
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private Map<String, Integer> computePathRanks(Circuit circuit) {
        // Each Lever, RedstoneBlock or Button starts its own search at rank 0, and all searches
        // write into one shared map; a component reached from several sources keeps the distance
        // from whichever source is searched last, in the order getComponents() yields them.
        Map<String, Integer> ranks = new HashMap<>();

        for (Map.Entry<String, Component> entry : circuit.getComponents().entrySet()) {
            String id = entry.getKey();
            Component comp = entry.getValue();
            if (comp instanceof Component.Lever || comp instanceof Component.RedstoneBlock
                    || comp instanceof Component.Button) {
                computeRanksBfs(id, 0, circuit, ranks);
            }
        }
        return ranks;
    }

    private void computeRanksBfs(String startId, int startRank, Circuit circuit,
                                  Map<String, Integer> ranks) {
        // visited is local to this call, so each source's search is independent of earlier ones
        // and may overwrite ranks they wrote, including an earlier source's rank 0.
        Set<String> visited = new HashSet<>();
        Deque<String> queue = new ArrayDeque<>();
        queue.add(startId);
        visited.add(startId);
        ranks.put(startId, startRank);

        while (!queue.isEmpty()) {
            String current = queue.poll();
            // Every queued id had its rank put before it was queued, so the default is not used
            // for ids from this search.
            int currentRank = ranks.getOrDefault(current, 0);
            Component comp = circuit.get(current);
            // An id listed by a wire's neighbors() that is not in the circuit still gets a rank,
            // but it is not expanded.
            if (comp == null) continue;

            List<String> neighbors = new ArrayList<>();
            // Neighbours are the union of a wire's own neighbor ids and whatever sits one step
            // away in each Direction, so the search follows adjacency in every direction rather
            // than signal flow.
            if (comp instanceof Component.Wire wire) {
                neighbors.addAll(wire.neighbors());
            }
            for (Component.Direction dir : Component.Direction.values()) {
                Component.Position np = new Component.Position(
                        comp.x() + dir.dx(), comp.y() + dir.dy(), comp.z() + dir.dz());
                for (Component c : circuit.getComponentsAt(np)) {
                    neighbors.add(c.id());
                }
            }

            for (String neighbor : neighbors) {
                // visited.add returns false for an id already seen, which gives each component the
                // rank of its first, shortest path in this search; a wire two steps from a lever
                // gets rank 2.
                if (visited.add(neighbor)) {
                    int newRank = currentRank + 1;
                    ranks.put(neighbor, newRank);
                    queue.add(neighbor);
                }
            }
        }
    }

    /**
     * Example: 3 maps to DELAY_3, while 0, 1, 5 or any other value not listed maps to DELAY_1.
     */
    private Component.RepeaterDelay delayFromInt(int ticks) {
        return switch (ticks) {
            case 2 -> Component.RepeaterDelay.DELAY_2;
            case 3 -> Component.RepeaterDelay.DELAY_3;
            case 4 -> Component.RepeaterDelay.DELAY_4;
            default -> Component.RepeaterDelay.DELAY_1;
        };
    }

    // ── Inner Records ─────────────────────────────────────────────────────────

    /**
     * Represents a single optimization item with original count, improved count, and description.
     */
    public record OptimizationItem(int original, int improved, String savings) {
    }
}
