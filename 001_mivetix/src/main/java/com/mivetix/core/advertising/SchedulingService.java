package com.mivetix.core.advertising;

import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Time windows in which a campaign runs, by schedule id. A campaign with an empty schedule id runs
 * at any time.
 */
public class SchedulingService {

    private record Window(Instant start, Instant end) {}

    private final Map<String, Window> schedules = new ConcurrentHashMap<>();

    public String schedule(Instant start, Instant end) {
        if (!end.isAfter(start)) {
            throw new IllegalArgumentException("Schedule must end after it starts");
        }
        String scheduleId = UUID.randomUUID().toString();
        schedules.put(scheduleId, new Window(start, end));
        return scheduleId;
    }

    /**
     * Running from the start instant up to, but not including, the end instant.
     */
    public boolean isRunning(String scheduleId, Instant at) {
        if (scheduleId == null || scheduleId.isEmpty()) {
            return true;
        }
        Window window = schedules.get(scheduleId);
        return window != null && !at.isBefore(window.start()) && at.isBefore(window.end());
    }
}
