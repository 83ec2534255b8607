/*
 * Accumulates timing samples for each named section while profiling is switched on, and turns the
 * totals into call counts and millisecond figures. recordSample merges each duration into a
 * running total and count in a concurrent map. getResult and getAllResults derive totals and
 * averages from that map, and reset clears it without changing the active flag.
 */
package com.mivetix.core.developer;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 性能分析服务实现。
 *
 * 提供性能数据采集、分析结果统计功能。
 *
 */
public class ProfilerService {

    private static final Logger log = LoggerFactory.getLogger(ProfilerService.class);

    private final Map<String, ProfileSample> samples = new ConcurrentHashMap<>();
    private volatile boolean active = false;

    public void startProfiling() {
        this.active = true;
        log.info("Profiler started");
    }

    public void stopProfiling() {
        this.active = false;
        log.info("Profiler stopped");
    }

    public boolean isActive() { return active; }

    public void recordSample(String section, long durationNanos) {
        // Samples recorded before startProfiling or after stopProfiling are dropped.
        if (!active) return;
        // merge combines atomically for each key: a first sample of 2,000,000 ns stores (2000000,
        // 1), and a second of 4,000,000 ns gives (6000000, 2).
        samples.merge(section, new ProfileSample(durationNanos, 1),
                (existing, added) -> new ProfileSample(
                        existing.totalDurationNanos() + added.totalDurationNanos(),
                        existing.count() + added.count()));
    }

    /** 获取性能结果 */
    public ProfileResult getResult(String section) {
        ProfileSample sample = samples.get(section);
        // A section that was never sampled yields zero count and times rather than null.
        if (sample == null) return new ProfileResult(section, 0, 0, 0);

        // Continuing that example, a total of 6 ms over 2 calls gives avgMs 3.0. count is at least
        // 1 here, so there is no division by zero.
        double avgMs = (sample.totalDurationNanos() / 1_000_000.0) / sample.count();
        double totalMs = sample.totalDurationNanos() / 1_000_000.0;
        return new ProfileResult(section, sample.count(), totalMs, avgMs);
    }

    /** 获取所有分析结果 */
    public Map<String, ProfileResult> getAllResults() {
        Map<String, ProfileResult> results = new ConcurrentHashMap<>();
        // getResult looks each key up again, so a reset during iteration gives that section a zero
        // result.
        samples.forEach((key, value) -> results.put(key, getResult(key)));
        return Map.copyOf(results);
    }

    /** 重置分析数据 */
    public void reset() {
        samples.clear();
        log.info("Profiler data reset");
    }

    private record ProfileSample(long totalDurationNanos, long count) {}

    /** 性能分析结果 */
    public record ProfileResult(
            String section,
            long callCount,
            double totalMs,
            double avgMs) {}
}
