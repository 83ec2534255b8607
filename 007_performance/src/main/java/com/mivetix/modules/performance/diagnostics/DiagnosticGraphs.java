package com.mivetix.modules.performance.diagnostics;

import java.util.Arrays;

/**
 * Real-time performance diagnostic graphs using fixed-size ring buffers.
 * Tracks frame times, tick times, memory usage, CPU/GPU usage,
 * chunk loads, and packet counts.
 *
 * <p>All ring buffers have a fixed capacity (default 300 samples)
 * and automatically discard the oldest data when full.</p>
 */
public final class DiagnosticGraphs {

    /**
     * Sample count per graph when no capacity is given.
     */
    private static final int DEFAULT_CAPACITY = 300;

    private final RingBuffer frameGraph;
    private final RingBuffer tickGraph;
    private final RingBuffer memoryGraph;
    private final RingBuffer cpuGraph;
    private final RingBuffer gpuGraph;
    private final RingBuffer chunkLoadGraph;
    private final RingBuffer packetGraph;

    /**
     * Creates a new DiagnosticGraphs with the specified buffer capacity.
     *
     * @param capacity the maximum number of samples per graph
     */
    public DiagnosticGraphs(int capacity) {
        // Capacities below 1 are raised to 1. A zero capacity would give a zero-length array and a
        // division by zero in the modulo in add.
        int cap = Math.max(1, capacity);
        this.frameGraph = new RingBuffer(cap);
        this.tickGraph = new RingBuffer(cap);
        this.memoryGraph = new RingBuffer(cap);
        this.cpuGraph = new RingBuffer(cap);
        this.gpuGraph = new RingBuffer(cap);
        this.chunkLoadGraph = new RingBuffer(cap);
        this.packetGraph = new RingBuffer(cap);
    }

    /**
     * Creates a new DiagnosticGraphs with the default capacity (300).
     */
    public DiagnosticGraphs() {
        this(DEFAULT_CAPACITY);
    }

    // ===== Recording Methods =====

    /**
     * Records a frame time sample in milliseconds.
     *
     * @param timeMs the frame time in milliseconds
     */
    public void recordFrame(double timeMs) {
        frameGraph.add(timeMs);
    }

    /**
     * Records a frame time sample in milliseconds (float variant).
     *
     * @param timeMs the frame time in milliseconds
     */
    public void recordFrame(float timeMs) {
        // The float is widened to double and goes into the same buffer as the double variant.
        frameGraph.add(timeMs);
    }

    /**
     * Records a tick time sample in milliseconds.
     *
     * @param timeMs the tick duration in milliseconds
     */
    public void recordTick(double timeMs) {
        tickGraph.add(timeMs);
    }

    /**
     * Records a memory usage sample in megabytes.
     *
     * @param mb the memory usage in MB
     */
    public void recordMemory(double mb) {
        memoryGraph.add(mb);
    }

    /**
     * Records a CPU usage sample as a percentage.
     *
     * @param pct the CPU usage percentage (0-100)
     */
    public void recordCpu(double pct) {
        cpuGraph.add(pct);
    }

    /**
     * Records a GPU time sample in milliseconds.
     *
     * @param timeMs the GPU time in milliseconds
     */
    public void recordGpu(double timeMs) {
        gpuGraph.add(timeMs);
    }

    /**
     * Records a chunk load count for the current frame/period.
     *
     * @param count the number of chunks loaded
     */
    public void recordChunkLoads(int count) {
        chunkLoadGraph.add(count);
    }

    /**
     * Records a packet count for the current frame/period.
     *
     * @param count the number of packets
     */
    public void recordPackets(int count) {
        packetGraph.add(count);
    }

    // ===== Retrieval Methods =====

    /**
     * Returns the frame time graph data as an array.
     * Oldest sample is at index 0, newest at the end.
     */
    public double[] getFrameGraph() {
        return frameGraph.toArray();
    }

    /**
     * Returns the tick time graph data as an array.
     */
    public double[] getTickGraph() {
        return tickGraph.toArray();
    }

    /**
     * Returns the memory usage graph data as an array.
     */
    public double[] getMemoryGraph() {
        return memoryGraph.toArray();
    }

    /**
     * Returns the CPU usage graph data as an array.
     */
    public double[] getCpuGraph() {
        return cpuGraph.toArray();
    }

    /**
     * Returns the GPU time graph data as an array.
     */
    public double[] getGpuGraph() {
        return gpuGraph.toArray();
    }

    /**
     * Returns the chunk load graph data as an array.
     */
    public double[] getChunkLoadGraph() {
        return chunkLoadGraph.toArray();
    }

    /**
     * Returns the packet graph data as an array.
     */
    public double[] getPacketGraph() {
        return packetGraph.toArray();
    }

    // ===== Statistical Methods =====

    /**
     * Returns the average frame time in milliseconds across all samples.
     */
    public double getAverageFrameTime() {
        return frameGraph.average();
    }

    /**
     * Returns the average tick time in milliseconds across all samples.
     */
    public double getAverageTickTime() {
        return tickGraph.average();
    }

    /**
     * Returns the average memory usage in megabytes across all samples.
     */
    public double getAverageMemoryMb() {
        return memoryGraph.average();
    }

    /**
     * Returns the average CPU usage percentage across all samples.
     */
    public double getAverageCpuPct() {
        return cpuGraph.average();
    }

    /**
     * Returns the average GPU time in milliseconds across all samples.
     */
    public double getAverageGpuTime() {
        return gpuGraph.average();
    }

    /**
     * Returns the average chunk loads per frame/period across all samples.
     */
    public double getAverageChunkLoads() {
        return chunkLoadGraph.average();
    }

    /**
     * Returns the average packet count across all samples.
     */
    public double getAveragePacketCount() {
        return packetGraph.average();
    }

    /**
     * Returns the current approximate FPS based on recent frame times.
     *
     * @return frames per second
     */
    public double getCurrentFps() {
        // Only the last 10 samples are used, so FPS follows recent changes while
        // getAverageFrameTime covers the whole buffer. For example, a 16 ms average gives 62.5
        // FPS.
        double avgFrameMs = frameGraph.averageRecent(10);
        // Covers an empty buffer, where averageRecent returns 0, and non-positive frame times,
        // avoiding division by zero and negative FPS.
        if (avgFrameMs <= 0.0) return 0.0;
        return 1000.0 / avgFrameMs;
    }

    // ===== Management Methods =====

    /**
     * Resets all graphs, clearing all recorded data.
     */
    public void resetAll() {
        frameGraph.reset();
        tickGraph.reset();
        memoryGraph.reset();
        cpuGraph.reset();
        gpuGraph.reset();
        chunkLoadGraph.reset();
        packetGraph.reset();
    }

    /**
     * Returns the maximum number of samples each graph can hold.
     */
    public int getCapacity() {
        // Every graph is built with the same capacity, so the frame graph's value holds for all of
        // them.
        return frameGraph.capacity();
    }

    /**
     * Returns the number of currently recorded frame time samples.
     */
    public int getSampleCount() {
        // Counts frame samples only, and the other graphs can hold different counts.
        return frameGraph.size();
    }

    /**
     * Returns a snapshot of current averages for all graphs.
     */
    public DiagnosticSnapshot takeSnapshot() {
        return new DiagnosticSnapshot(
                getAverageFrameTime(),
                getAverageTickTime(),
                getAverageMemoryMb(),
                getAverageCpuPct(),
                getAverageGpuTime(),
                getAverageChunkLoads(),
                getAveragePacketCount(),
                getCurrentFps()
        );
    }

    /**
     * Immutable snapshot of diagnostic averages.
     */
    public static final class DiagnosticSnapshot {
        public final double avgFrameTimeMs;
        public final double avgTickTimeMs;
        public final double avgMemoryMb;
        public final double avgCpuPct;
        public final double avgGpuTimeMs;
        public final double avgChunkLoads;
        public final double avgPacketCount;
        public final double currentFps;

        DiagnosticSnapshot(double avgFrameTimeMs, double avgTickTimeMs, double avgMemoryMb,
                           double avgCpuPct, double avgGpuTimeMs, double avgChunkLoads,
                           double avgPacketCount, double currentFps) {
            this.avgFrameTimeMs = avgFrameTimeMs;
            this.avgTickTimeMs = avgTickTimeMs;
            this.avgMemoryMb = avgMemoryMb;
            this.avgCpuPct = avgCpuPct;
            this.avgGpuTimeMs = avgGpuTimeMs;
            this.avgChunkLoads = avgChunkLoads;
            this.avgPacketCount = avgPacketCount;
            this.currentFps = currentFps;
        }

        @Override
        public String toString() {
            return String.format(
                    "Diag[FPS=%.0f, frame=%.2fms, tick=%.2fms, mem=%.0fMB, cpu=%.1f%%, gpu=%.2fms, chunks=%.1f, pkts=%.1f]",
                    currentFps, avgFrameTimeMs, avgTickTimeMs, avgMemoryMb,
                    avgCpuPct, avgGpuTimeMs, avgChunkLoads, avgPacketCount
            );
        }
    }

    /**
     * Returns a formatted string of all current diagnostics.
     */
    @Override
    public String toString() {
        return takeSnapshot().toString();
    }

    // ===== Ring Buffer Implementation =====

    /**
     * A fixed-size ring buffer (circular buffer) for diagnostic samples.
     * When full, the next write overwrites the oldest sample.
     */
    private static final class RingBuffer {
        private final double[] data;
        private final int capacity;
        private int head;   // Index where next element will be written
        private int size;   // Number of valid elements

        RingBuffer(int capacity) {
            this.capacity = capacity;
            this.data = new double[capacity];
            this.head = 0;
            this.size = 0;
        }

        /**
         * Adds a value to the buffer, overwriting the oldest if full.
         */
        void add(double value) {
            data[head] = value;
            // Wraps back to slot 0 after the last slot. The constructor guarantees capacity is at
            // least 1.
            head = (head + 1) % capacity;
            // size stops growing at capacity, and from then on each add overwrites the oldest
            // sample.
            if (size < capacity) {
                size++;
            }
        }

        /**
         * Returns all valid values as an array, oldest first.
         */
        double[] toArray() {
            if (size == 0) return new double[0];
            double[] result = new double[size];
            for (int i = 0; i < size; i++) {
                // head - size is the oldest slot, and adding capacity keeps the operand
                // non-negative before the modulo. For example, with capacity 5, head 2 and size 5,
                // i=0 reads slot 2 and i=4 reads slot 1.
                int idx = (head - size + i + capacity) % capacity;
                result[i] = data[idx];
            }
            return result;
        }

        /**
         * Returns the mean of all valid values.
         */
        double average() {
            // An empty buffer returns 0.0 rather than the NaN of 0/0.
            if (size == 0) return 0.0;
            double sum = 0.0;
            // Scanning slots 0..size-1 in raw order is valid because samples fill slots from 0
            // before the first wrap and every slot holds a sample after it. Order does not matter
            // for a sum.
            for (int i = 0; i < size; i++) {
                sum += data[i];
            }
            return sum / size;
        }

        /**
         * Returns the mean of the most recent N values.
         */
        double averageRecent(int count) {
            if (size == 0) return 0.0;
            // A count larger than size averages every stored sample.
            int n = Math.min(count, size);
            double sum = 0.0;
            for (int i = 0; i < n; i++) {
                // Walks backward from the newest slot. For example, with capacity 300 and head 0
                // after a wrap, the first index read is 299.
                int idx = (head - 1 - i + capacity) % capacity;
                sum += data[idx];
            }
            return sum / n;
        }

        /**
         * Returns the maximum value in the buffer.
         */
        double max() {
            if (size == 0) return 0.0;
            // This relies on the same slot range reasoning as average, and an empty buffer returns
            // 0.0.
            double max = data[0];
            for (int i = 1; i < size; i++) {
                if (data[i] > max) max = data[i];
            }
            return max;
        }

        /**
         * Returns the minimum value in the buffer.
         */
        double min() {
            if (size == 0) return 0.0;
            // This relies on the same slot range reasoning as average, and an empty buffer returns
            // 0.0.
            double min = data[0];
            for (int i = 1; i < size; i++) {
                if (data[i] < min) min = data[i];
            }
            return min;
        }

        /**
         * Resets the buffer, clearing all data.
         */
        void reset() {
            Arrays.fill(data, 0.0);
            head = 0;
            // With size 0, reads return an empty array or 0.0 until new samples arrive.
            size = 0;
        }

        int capacity() {
            return capacity;
        }

        int size() {
            return size;
        }
    }
}
