package com.mivetix.core.logging;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Bounded queue between the threads that log and the dispatcher; when full, new entries are
 * refused.
 */
public class LogBuffer {

    private final BlockingQueue<LogEntry> queue;

    public LogBuffer(int capacity) {
        this.queue = new ArrayBlockingQueue<>(capacity);
    }

    public boolean offer(LogEntry entry) {
        return queue.offer(entry);
    }

    public List<LogEntry> drainBatch(int max) {
        List<LogEntry> batch = new ArrayList<>();
        queue.drainTo(batch, max);
        return batch;
    }

    public List<LogEntry> drainAll() {
        List<LogEntry> all = new ArrayList<>();
        queue.drainTo(all);
        return all;
    }
}
