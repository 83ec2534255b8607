/*
 * Tracks progress of a build split into phases, where each task covers an inclusive block box and
 * carries an expected block count. BuildTask keeps its own placed count, capped at that estimate,
 * and marks itself completed once the cap is reached. Phase owns a mutable task list plus start
 * and finish timestamps. The outer class holds no state: its methods take a Phase, hand changes to
 * it, and recompute percentages, remaining counts, a time estimate and the next task by summing
 * over phase.tasks() on every call.
 */
package com.mivetix.modules.builder.planner;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * BuildPhase — Phase-based build system with progress tracking and estimation.
 */
public final class BuildPhase {

    /**
     * A task within a build phase.
     */
    public static final class BuildTask {
        private final String id;
        private final String description;
        private final String blockType;
        private final int x1, y1, z1;
        private final int x2, y2, z2;
        private final long estimatedCount;
        private long placedCount;
        private boolean completed;

        public BuildTask(String id, String description, String blockType,
                         int x1, int y1, int z1, int x2, int y2, int z2,
                         long estimatedCount) {
            this.id = id;
            this.description = description;
            this.blockType = blockType;
            // Corners are normalized so the first triple is the minimum and the second the
            // maximum; passing x1=5, x2=2 stores x1=2, x2=5, which contains() and volume() depend
            // on.
            this.x1 = Math.min(x1, x2);
            this.y1 = Math.min(y1, y2);
            this.z1 = Math.min(z1, z2);
            this.x2 = Math.max(x1, x2);
            this.y2 = Math.max(y1, y2);
            this.z2 = Math.max(z1, z2);
            // A negative estimate becomes 0, which sends the task down the zero-estimate path of
            // completionPercentage().
            this.estimatedCount = Math.max(0, estimatedCount);
            this.placedCount = 0;
            this.completed = false;
        }

        public BuildTask(String description, String blockType,
                         int x1, int y1, int z1, int x2, int y2, int z2,
                         long estimatedCount) {
            // Each call draws a fresh random UUID, and equals/hashCode look only at the id, so two
            // tasks with identical boxes stay distinct.
            this(UUID.randomUUID().toString(), description, blockType,
                 x1, y1, z1, x2, y2, z2, estimatedCount);
        }

        public String id() { return id; }
        public String description() { return description; }
        public String blockType() { return blockType; }
        public int x1() { return x1; }
        public int y1() { return y1; }
        public int z1() { return z1; }
        public int x2() { return x2; }
        public int y2() { return y2; }
        public int z2() { return z2; }
        public long estimatedCount() { return estimatedCount; }
        public long placedCount() { return placedCount; }
        public boolean completed() { return completed; }

        public void addPlaced(long count) {
            // The sum is capped at the estimate: with estimate 100, placed 90 and addPlaced(25),
            // placedCount becomes 100 and the task completes. With estimate 0, any call completes
            // it at once, and nothing here ever clears completed.
            this.placedCount = Math.min(estimatedCount, this.placedCount + count);
            if (placedCount >= estimatedCount) {
                completed = true;
            }
        }

        public void markCompleted() {
            this.placedCount = estimatedCount;
            this.completed = true;
        }

        /** Get completion percentage (0-100). */
        public double completionPercentage() {
            // Avoids dividing by zero: a zero-estimate task reads 100 only after it is marked
            // completed.
            if (estimatedCount == 0) return completed ? 100.0 : 0.0;
            return (placedCount * 100.0) / estimatedCount;
        }

        /** Get remaining blocks. */
        public long remainingCount() {
            return Math.max(0, estimatedCount - placedCount);
        }

        /** Check if a position is within this task's region. */
        public boolean contains(int x, int y, int z) {
            return x >= x1 && x <= x2 &&
                   y >= y1 && y <= y2 &&
                   z >= z1 && z <= z2;
        }

        /** Get the volume of this task's region. */
        public long volume() {
            // Bounds are inclusive, hence the +1 on each axis, so a single-block box has volume 1;
            // the first factor is cast to long so the multiplications run in long.
            return (long) (x2 - x1 + 1) * (y2 - y1 + 1) * (z2 - z1 + 1);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Identity is the id alone, so the region, counts and block type play no part in
            // equality.
            if (!(o instanceof BuildTask t)) return false;
            return Objects.equals(id, t.id);
        }

        @Override
        public int hashCode() {
            return Objects.hash(id);
        }
    }

    /**
     * A phase of the build consisting of multiple tasks.
     */
    public static final class Phase {
        private final String id;
        private final String name;
        private final int order;
        private final List<BuildTask> tasks;
        private long estimatedBlocks;
        private long completedBlocks;
        private Instant started;
        private Instant completed;

        public Phase(String id, String name, int order, List<BuildTask> tasks) {
            this.id = id;
            this.name = name;
            this.order = order;
            // The caller's list is copied, with null treated as empty, so later changes to the
            // argument do not reach the phase.
            this.tasks = new ArrayList<>(Objects.requireNonNullElse(tasks, List.of()));
            recalculateStats();
        }

        public Phase(String name, int order) {
            this(UUID.randomUUID().toString(), name, order, new ArrayList<>());
        }

        public String id() { return id; }
        public String name() { return name; }
        public int order() { return order; }
        /**
         * The view is read-only, so tasks are added or removed through addTask/removeTask, which
         * refresh the summed totals.
         */
        public List<BuildTask> tasks() { return Collections.unmodifiableList(tasks); }
        public Instant started() { return started; }
        public Instant completed() { return completed; }
        public boolean isStarted() { return started != null; }
        public boolean isCompleted() { return completed != null; }

        /** Add a task to this phase. */
        public void addTask(BuildTask task) {
            tasks.add(task);
            recalculateStats();
        }

        /** Remove a task by ID. */
        public boolean removeTask(String taskId) {
            // Removes every task whose id matches, including duplicates, and only recalculates
            // when something was removed.
            boolean removed = tasks.removeIf(t -> t.id().equals(taskId));
            if (removed) recalculateStats();
            return removed;
        }

        /** Mark the phase as started. */
        public void start() {
            // Calling this again resets the start time and clears any completion time, so a
            // finished phase reads as in progress again.
            started = Instant.now();
            completed = null;
        }

        /** Mark the phase as completed. */
        public void complete() {
            // Every task is forced to its estimate before completion is stamped, so percentages
            // afterwards read 100, or read 100 through the completed check when all estimates are
            // zero.
            for (BuildTask task : tasks) {
                task.markCompleted();
            }
            completed = Instant.now();
            // A phase completed without ever being started still gets a start time, so isStarted()
            // and isCompleted() are both true afterwards.
            started = started != null ? started : Instant.now();
            recalculateStats();
        }

        private void recalculateStats() {
            estimatedBlocks = tasks.stream().mapToLong(BuildTask::estimatedCount).sum();
            completedBlocks = tasks.stream().mapToLong(BuildTask::placedCount).sum();
        }
    }

    /**
     * Create a new phase.
     */
    public Phase createPhase(String name, int order) {
        return new Phase(name, order);
    }

    /**
     * Add a task to a phase.
     */
    public Phase addTask(Phase phase, BuildTask task) {
        phase.addTask(task);
        return phase;
    }

    /**
     * Start a phase.
     */
    public Phase startPhase(Phase phase) {
        // Starts only once, so repeated calls keep the first start time; Phase.start() by itself
        // would reset it.
        if (!phase.isStarted()) {
            phase.start();
        }
        return phase;
    }

    /**
     * Complete a phase.
     */
    public Phase completePhase(Phase phase) {
        phase.complete();
        return phase;
    }

    /**
     * Get completion percentage for a phase.
     */
    public double getCompletionPercentage(Phase phase) {
        long total = phase.tasks().stream().mapToLong(BuildTask::estimatedCount).sum();
        // An empty or all-zero phase reads 100 only once completed. For example, estimates 100 and
        // 300 with 50 and 150 placed give 200*100/400 = 50.0.
        if (total == 0) return phase.isCompleted() ? 100.0 : 0.0;
        long placed = phase.tasks().stream().mapToLong(BuildTask::placedCount).sum();
        return (placed * 100.0) / total;
    }

    /**
     * Estimate time remaining based on average build speed.
     *
     * @param phase           The build phase.
     * @param blocksPerHour   Average blocks placed per hour.
     * @return Formatted time string (e.g., "2h 15m 0s").
     */
    public String getEstimatedTime(Phase phase, double blocksPerHour) {
        // A non-positive speed returns "unknown" instead of dividing by zero or yielding a
        // negative time.
        if (blocksPerHour <= 0) return "unknown";
        long remaining = phase.tasks().stream().mapToLong(BuildTask::remainingCount).sum();
        if (remaining <= 0) return "0h 0m 0s";
        double hours = remaining / blocksPerHour;
        // Fractional seconds are truncated. For example, 450 remaining blocks at 200 per hour is
        // 2.25 h = 8100 s, printed as "2h 15m 0s".
        long totalSeconds = (long) (hours * 3600);
        Duration d = Duration.ofSeconds(totalSeconds);
        // toHours() gives total hours without wrapping into days, so 30 hours prints as "30h",
        // while minutes and seconds are the 0-59 parts.
        long h = d.toHours();
        long m = d.toMinutesPart();
        long s = d.toSecondsPart();
        return h + "h " + m + "m " + s + "s";
    }

    /**
     * Get the next task to build (smallest estimated count first).
     */
    public Optional<BuildTask> getNextTask(Phase phase) {
        // Returns empty when there are no tasks or all are completed; otherwise it returns the
        // incomplete task with the smallest estimate.
        return phase.tasks().stream()
            .filter(t -> !t.completed())
            .min(Comparator.comparing(BuildTask::estimatedCount));
    }

    /**
     * Get total estimated blocks.
     */
    public long getTotalEstimatedBlocks(Phase phase) {
        return phase.tasks().stream().mapToLong(BuildTask::estimatedCount).sum();
    }

    /**
     * Get total placed blocks.
     */
    public long getTotalPlacedBlocks(Phase phase) {
        return phase.tasks().stream().mapToLong(BuildTask::placedCount).sum();
    }

    /**
     * Get total remaining blocks.
     */
    public long getTotalRemainingBlocks(Phase phase) {
        // Each task's remaining count is already clamped at zero, so the sum never goes negative.
        return phase.tasks().stream().mapToLong(BuildTask::remainingCount).sum();
    }

    /**
     * Get all completed tasks.
     */
    public List<BuildTask> getCompletedTasks(Phase phase) {
        // Stream.toList() returns an unmodifiable list, although the tasks inside it are the live,
        // mutable objects.
        return phase.tasks().stream().filter(BuildTask::completed).toList();
    }

    /**
     * Get all pending tasks.
     */
    public List<BuildTask> getPendingTasks(Phase phase) {
        return phase.tasks().stream().filter(t -> !t.completed()).toList();
    }
}
