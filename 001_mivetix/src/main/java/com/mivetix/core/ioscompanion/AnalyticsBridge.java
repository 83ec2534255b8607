/*
 * Collects analytics entries as strings in a concurrent queue until flush drops them. All three
 * track methods follow one pattern: skip when the input is null or tracking is off, otherwise
 * append an entry and bump the counter. Screens and errors get the prefixes "screen:" and "error:"
 * so they stay apart from plain events in the one queue.
 */
package com.mivetix.core.ioscompanion;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class AnalyticsBridge {
    private static final Logger log = LoggerFactory.getLogger(AnalyticsBridge.class);
    private final ConcurrentLinkedQueue<String> pendingEvents = new ConcurrentLinkedQueue<>();
    /**
     * Starts true, so entries are kept until setAnalyticsEnabled(false); turning it off stops new
     * entries but leaves queued ones in place.
     */
    private final AtomicBoolean analyticsEnabled = new AtomicBoolean(true);
    private final AtomicInteger eventCount = new AtomicInteger(0);

    public void trackEvent(String event, Map<String, String> properties) {
        if (event == null || !analyticsEnabled.get()) return;
        pendingEvents.add(event);
        eventCount.incrementAndGet();
        log.info("Event tracked: {}", event);
    }

    public void trackScreen(String screenName) {
        if (screenName == null || !analyticsEnabled.get()) return;
        pendingEvents.add("screen:" + screenName);
        eventCount.incrementAndGet();
        log.info("Screen tracked: {}", screenName);
    }

    public void trackError(String error, String context) {
        if (error == null || !analyticsEnabled.get()) return;
        pendingEvents.add("error:" + error);
        eventCount.incrementAndGet();
        log.info("Error tracked: {} in {}", error, context);
    }

    /**
     * Reports the queue size read before clearing: three tracked entries log "Flushed 3 analytics
     * events" and leave the pending count at zero.
     */
    public void flush() {
        int count = pendingEvents.size();
        pendingEvents.clear();
        log.info("Flushed {} analytics events", count);
    }

    public void setAnalyticsEnabled(boolean enabled) {
        analyticsEnabled.set(enabled);
        log.info("Analytics {}", enabled ? "enabled" : "disabled");
    }

    public int getPendingEventCount() { return pendingEvents.size(); }
}
