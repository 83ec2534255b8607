/*
 * Watches named threads by the time each was last registered, and periodically logs those past a
 * timeout along with any deadlocks the JVM detects. start schedules check on a single daemon
 * thread every 5 seconds. monitor and unmonitor update the shared map that check and isThreadHung
 * read. It only logs and reports; it never interrupts or stops a thread.
 */
package com.mivetix.core.crash;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class WatchdogService {

    private static final Logger log = LoggerFactory.getLogger(WatchdogService.class);

    /**
     * Daemon, so the watchdog never keeps the JVM alive on its own.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "hero-watchdog");
        t.setDaemon(true);
        return t;
    });

    /**
     * Maps each name to the time monitor was last called for it; calling monitor again resets the
     * clock, so it acts as a heartbeat.
     */
    private final Map<String, Long> monitoredThreads = new ConcurrentHashMap<>();
    private final AtomicBoolean running = new AtomicBoolean(false);
    private volatile long timeoutMs = 30000L;
    private volatile boolean enabled = true;

    public void start() {
        // compareAndSet makes repeated start calls schedule the check only once.
        if (running.compareAndSet(false, true)) {
            scheduler.scheduleAtFixedRate(this::check, 5000, 5000, TimeUnit.MILLISECONDS);
            log.info("Watchdog service started");
        }
    }

    public void stop() {
        running.set(false);
        // The executor is shut down for good, so this instance supports one start and stop cycle;
        // a start after this would have its scheduling rejected by the executor.
        scheduler.shutdown();
        log.info("Watchdog service stopped");
    }

    public void monitor(String name, Thread thread) {
        monitoredThreads.put(name, System.currentTimeMillis());
        log.debug("Now monitoring thread: {}", name);
    }

    public void unmonitor(String name) {
        monitoredThreads.remove(name);
    }

    public void setTimeoutMs(long timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isRunning() {
        return running.get();
    }

    public boolean isThreadHung(String name) {
        Long start = monitoredThreads.get(name);
        if (start == null) return false;
        // The comparison is strict: with timeoutMs 30000, a name registered at 1000 counts as hung
        // from 31001 on. Unknown names count as not hung.
        return System.currentTimeMillis() - start > timeoutMs;
    }

    public Map<String, Long> getMonitoredThreads() {
        return Map.copyOf(monitoredThreads);
    }

    private void check() {
        // Disabling pauses the checks without cancelling the schedule.
        if (!enabled || !running.get()) return;

        ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();

        // findDeadlockedThreads returns null when there is no deadlock, hence the null check; only
        // the count is logged.
        long[] deadlockedIds = threadBean.findDeadlockedThreads();
        if (deadlockedIds != null && deadlockedIds.length > 0) {
            log.error("Deadlocked threads detected: {}", deadlockedIds.length);
        }

        long now = System.currentTimeMillis();
        // Nothing is removed here, so a hung entry is warned about every 5 seconds until it is
        // unmonitored or monitored again.
        monitoredThreads.forEach((name, startTime) -> {
            if (now - startTime > timeoutMs) {
                log.warn("Thread '{}' may be hung ({}ms)", name, now - startTime);
            }
        });
    }
}
