package com.mivetix.modules.performance.network;

import java.util.ArrayList;
import java.util.List;

/**
 * Monitors network statistics for Minecraft — ping, packet loss, bandwidth, and server statistics.
 *
 * <h3>Features:</h3>
 * <ul>
 *     <li>Current ping measurement and history</li>
 *     <li>Packet loss tracking</li>
 *     <li>Upload/download bandwidth monitoring</li>
 *     <li>Server connection statistics</li>
 *     <li>Circular buffer for historical data</li>
 * </ul>
 */
public final class NetworkMonitor {

    /**
     * Ring capacity. Once 1000 samples are stored, each new sample overwrites the oldest one.
     */
    private static final int MAX_SAMPLES = 1000;

    /**
     * Ring buffer written at head. Slots below size hold data and the rest are null until first
     * written.
     */
    private final NetworkSample[] buffer;
    /**
     * Index of the next slot to write. Once the buffer is full this is also the oldest sample.
     */
    private int head;
    /**
     * Number of stored samples. It grows to MAX_SAMPLES and then stays there.
     */
    private int size;

    // Server stats
    private long reconnectCount;
    private long sessionStartMs;
    private double peakBandwidthDownKbps;
    private double peakBandwidthUpKbps;
    private long totalUptimeMs;
    private long lastDisconnectMs;

    public NetworkMonitor() {
        this.buffer = new NetworkSample[MAX_SAMPLES];
        this.head = 0;
        this.size = 0;
        this.reconnectCount = 0;
        this.sessionStartMs = System.currentTimeMillis();
        this.peakBandwidthDownKbps = 0;
        this.peakBandwidthUpKbps = 0;
        this.totalUptimeMs = 0;
        this.lastDisconnectMs = 0;
    }

    /**
     * Record a network sample using a NetworkSample object.
     *
     * @param sample the network sample to record
     */
    public void recordSample(NetworkSample sample) {
        // Store first, then advance. After 1001 samples, slot 0 holds the newest and head is 1.
        buffer[head] = sample;
        head = (head + 1) % MAX_SAMPLES;
        if (size < MAX_SAMPLES) size++;

        // Update peak bandwidth
        if (sample.bandwidthDownKbps() > peakBandwidthDownKbps) {
            peakBandwidthDownKbps = sample.bandwidthDownKbps();
        }
        if (sample.bandwidthUpKbps() > peakBandwidthUpKbps) {
            peakBandwidthUpKbps = sample.bandwidthUpKbps();
        }

        // Track reconnects (detect when ping goes from very high to normal)
        if (sample.pingMs() > 5000) {
            // Only the first high-ping sample sets the start time, so a run of high pings keeps
            // the earliest time.
            if (lastDisconnectMs == 0) {
                lastDisconnectMs = System.currentTimeMillis();
                totalUptimeMs += lastDisconnectMs - sessionStartMs;
            }
        } else if (lastDisconnectMs > 0) {
            // Connected time counts again from the reconnect.
            sessionStartMs = System.currentTimeMillis();
            lastDisconnectMs = 0;
            reconnectCount++;
        }
    }

    /**
     * Record a network sample using individual parameters.
     *
     * @param timestamp       epoch millis
     * @param pingMs          ping in milliseconds
     * @param packetLoss      packet loss ratio [0.0, 1.0]
     * @param packetsSent     cumulative packets sent
     * @param packetsReceived cumulative packets received
     * @param bytesSent       cumulative bytes sent
     * @param bytesReceived   cumulative bytes received
     * @param bandwidthDownKbps current downstream bandwidth in kbps
     * @param bandwidthUpKbps   current upstream bandwidth in kbps
     * @param serverAddress   current server address
     */
    public void recordSample(long timestamp, int pingMs, float packetLoss,
                              long packetsSent, long packetsReceived,
                              long bytesSent, long bytesReceived,
                              double bandwidthDownKbps, double bandwidthUpKbps,
                              String serverAddress) {
        recordSample(new NetworkSample(timestamp, pingMs, packetLoss,
                packetsSent, packetsReceived, bytesSent, bytesReceived,
                bandwidthDownKbps, bandwidthUpKbps, serverAddress));
    }

    /**
     * Get the most recent ping.
     *
     * @return current ping in milliseconds
     */
    public int getCurrentPing() {
        NetworkSample latest = getLatestSample();
        return latest != null ? latest.pingMs() : 0;
    }

    /**
     * Get average ping over the last N seconds.
     *
     * @param lastSeconds how many seconds back to consider
     * @return average ping in milliseconds
     */
    public int getAvgPing(int lastSeconds) {
        if (size == 0) return 0;

        long now = System.currentTimeMillis();
        // The 1000L forces long arithmetic, so a large lastSeconds cannot overflow int. For
        // example, 60 gives a window of 60000 ms.
        long cutoff = now - (lastSeconds * 1000L);

        long sum = 0;
        int count = 0;

        // Walks from newest to oldest. The early exit assumes timestamps never decrease in
        // recording order.
        for (int i = 0; i < size; i++) {
            // Slot of the i-th newest sample. Adding MAX_SAMPLES keeps the value non-negative
            // before the modulo, so head 0 and i 0 gives 999.
            int idx = (head - 1 - i + MAX_SAMPLES) % MAX_SAMPLES;
            NetworkSample s = buffer[idx];
            if (s == null) continue;
            if (s.timestamp() >= cutoff) {
                sum += s.pingMs();
                count++;
            } else if (count > 0) {
                break; // Samples are ordered, no need to continue
            }
        }

        // Integer division truncates, so 101 ms over 2 samples gives 50. Returns 0 when no sample
        // falls in the window.
        return count > 0 ? (int) (sum / count) : 0;
    }

    /**
     * Get the current packet loss ratio.
     *
     * @return packet loss [0.0, 1.0]
     */
    public float getPacketLoss() {
        NetworkSample latest = getLatestSample();
        return latest != null ? latest.packetLoss() : 0f;
    }

    /**
     * Get the current bandwidth download speed in kbps (average of last 10 samples).
     *
     * @return download bandwidth in Kbps
     */
    public double getBandwidthDown() {
        if (size == 0) return 0;
        // Averages at most the 10 newest samples. With 3 stored it divides by 3.
        int recent = Math.min(size, 10);
        double sum = 0;
        for (int i = 0; i < recent; i++) {
            int idx = (head - 1 - i + MAX_SAMPLES) % MAX_SAMPLES;
            sum += buffer[idx].bandwidthDownKbps();
        }
        return sum / recent;
    }

    /**
     * Get the current bandwidth upload speed in kbps (average of last 10 samples).
     *
     * @return upload bandwidth in Kbps
     */
    public double getBandwidthUp() {
        if (size == 0) return 0;
        int recent = Math.min(size, 10);
        double sum = 0;
        for (int i = 0; i < recent; i++) {
            int idx = (head - 1 - i + MAX_SAMPLES) % MAX_SAMPLES;
            sum += buffer[idx].bandwidthUpKbps();
        }
        return sum / recent;
    }

    /**
     * Get the ping history for graphing.
     *
     * @param samples number of samples to retrieve
     * @return array of ping values (oldest to newest)
     */
    public double[] getPingHistory(int samples) {
        // Capped at the stored count. A negative request gives a negative array size, which
        // throws.
        int count = Math.min(samples, size);
        double[] result = new double[count];

        for (int i = 0; i < count; i++) {
            int idx = (head - 1 - i + MAX_SAMPLES) % MAX_SAMPLES;
            // Filled from the end, so index 0 is the oldest. With count 3, the newest lands at
            // index 2.
            result[count - 1 - i] = buffer[idx].pingMs(); // Reverse to oldest-first
        }

        return result;
    }

    /**
     * Get the packet loss history for graphing.
     *
     * @param samples number of samples to retrieve
     * @return array of packet loss values (oldest to newest)
     */
    public double[] getPacketHistory(int samples) {
        int count = Math.min(samples, size);
        double[] result = new double[count];

        for (int i = 0; i < count; i++) {
            int idx = (head - 1 - i + MAX_SAMPLES) % MAX_SAMPLES;
            result[count - 1 - i] = buffer[idx].packetLoss();
        }

        return result;
    }

    /**
     * Get the overall network health rating.
     *
     * @return NetworkHealth rating
     */
    public NetworkHealth getNetworkHealth() {
        float loss = getPacketLoss();
        int ping = getCurrentPing();

        // Checked in order and the first match wins. Both ping and loss must pass, so 40 ms with
        // 0.03 loss is FAIR. With no samples both read 0, which gives GOOD.
        if (ping < 50 && loss < 0.01f) return NetworkHealth.GOOD;
        if (ping < 100 && loss < 0.05f) return NetworkHealth.FAIR;
        if (ping < 200 && loss < 0.10f) return NetworkHealth.POOR;
        return NetworkHealth.CRITICAL;
    }

    /**
     * Get recent samples for HUD or display.
     *
     * @param count number of samples to retrieve
     * @return list of samples (newest first)
     */
    public List<NetworkSample> getSamples(int count) {
        // A negative count gives a negative initial capacity, which throws.
        int limit = Math.min(count, size);
        List<NetworkSample> result = new ArrayList<>(limit);

        for (int i = 0; i < limit; i++) {
            int idx = (head - 1 - i + MAX_SAMPLES) % MAX_SAMPLES;
            result.add(buffer[idx]);
        }

        return result;
    }

    /**
     * Clear all stored network history.
     */
    public void clearHistory() {
        // Restores the same state as the constructor, including a new session start time.
        for (int i = 0; i < MAX_SAMPLES; i++) {
            buffer[i] = null;
        }
        head = 0;
        size = 0;
        reconnectCount = 0;
        sessionStartMs = System.currentTimeMillis();
        peakBandwidthDownKbps = 0;
        peakBandwidthUpKbps = 0;
        totalUptimeMs = 0;
        lastDisconnectMs = 0;
    }

    /**
     * Get server connection statistics.
     *
     * @return server stats record
     */
    public ServerStats getServerStats() {
        long now = System.currentTimeMillis();
        long uptime = now - sessionStartMs;

        // While currently disconnected, only the accumulated time is reported
        if (lastDisconnectMs > 0) {
            uptime = totalUptimeMs;
        } else {
            // Here lastDisconnectMs is 0, so time is counted from sessionStartMs. For example, a
            // 5000 ms total plus a session started 60000 ms ago gives 65000.
            uptime = totalUptimeMs + (now - (lastDisconnectMs > 0 ? lastDisconnectMs : sessionStartMs));
        }

        long avgPing = 0;
        float packetLoss = 0;

        if (size > 0) {
            long pingSum = 0;
            float lossSum = 0;
            for (int i = 0; i < size; i++) {
                int idx = (head - 1 - i + MAX_SAMPLES) % MAX_SAMPLES;
                if (buffer[idx] != null) {
                    pingSum += buffer[idx].pingMs();
                    lossSum += buffer[idx].packetLoss();
                }
            }
            // Averages over every stored sample. Ping uses integer division.
            avgPing = pingSum / size;
            packetLoss = lossSum / size;
        }

        // The peak reported is the downstream peak only.
        return new ServerStats(avgPing, packetLoss, uptime, reconnectCount, peakBandwidthDownKbps);
    }

    /**
     * Get total number of samples collected.
     */
    public int getSampleCount() {
        return size;
    }

    private NetworkSample getLatestSample() {
        if (size == 0) return null;
        // Newest slot, one before head and wrapping to 999 when head is 0. Returns null when
        // empty, and callers then report 0.
        int idx = (head - 1 + MAX_SAMPLES) % MAX_SAMPLES;
        return buffer[idx];
    }

    /**
     * Overall network health rating.
     */
    public enum NetworkHealth {
        GOOD, FAIR, POOR, CRITICAL
    }

    /**
     * Network sample record.
     */
    public record NetworkSample(
            long timestamp,
            int pingMs,
            float packetLoss,
            long packetsSent,
            long packetsReceived,
            long bytesSent,
            long bytesReceived,
            double bandwidthDownKbps,
            double bandwidthUpKbps,
            String serverAddress
    ) {}

    /**
     * Server statistics record.
     */
    public record ServerStats(
            long avgPing,
            float packetLoss,
            long uptime,
            long reconnects,
            double peakBandwidth
    ) {}
}
