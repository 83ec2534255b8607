/*
 * Queues telemetry events in memory while the user is opted in. Events are only queued and logged
 * by type, and flush discards the queue. Opt-in starts true, and turning it off stops new events
 * without dropping those already queued.
 */
package com.mivetix.core.androidlauncher;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class TelemetryBridge {
    private static final Logger log = LoggerFactory.getLogger(TelemetryBridge.class);
    private final ConcurrentLinkedQueue<TelemetryEvent> pendingEvents = new ConcurrentLinkedQueue<>();
    private final AtomicBoolean optedIn = new AtomicBoolean(true);

    public void sendEvent(String eventType, Map<String, String> data) {
        if (eventType == null || !optedIn.get()) {
            return;
        }
        // A null data map is stored as an empty map, so readers of an event never see null data.
        TelemetryEvent event = new TelemetryEvent(eventType, data != null ? data : Map.of(),
                System.currentTimeMillis());
        pendingEvents.add(event);
        log.info("Telemetry event sent: {}", eventType);
    }

    public void sendCrashReport(String report) {
        if (report == null || !optedIn.get()) {
            return;
        }
        // Goes through sendEvent, so the crash becomes an ordinary event of type crash, with the
        // report under the key report.
        sendEvent("crash", Map.of("report", report));
        log.info("Crash report sent");
    }

    public List<TelemetryEvent> getPendingEvents() {
        return Collections.unmodifiableList(new ArrayList<>(pendingEvents));
    }

    public void flush() {
        // The count is taken before clearing, and that is the figure logged.
        int count = pendingEvents.size();
        pendingEvents.clear();
        log.info("Flushed {} telemetry events", count);
    }

    public void setOptIn(boolean optedIn) {
        this.optedIn.set(optedIn);
        log.info("Telemetry opt-in set to: {}", optedIn);
    }

    public boolean isOptedIn() {
        return optedIn.get();
    }
}
