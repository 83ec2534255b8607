/*
 * Keeps a FIFO of pending jobs and a separate list of failed ones. Callers take jobs with dequeue
 * and hand back jobs that did not go through with markFailed. retryFailed then requeues every
 * failed job as a new job with retryCount one higher and status "pending". The pending queue is a
 * lock-free ConcurrentLinkedQueue, and the failed list is guarded by synchronizing on the list
 * itself.
 */
package com.mivetix.core.notificationservice;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DeliveryQueue {
    private static final Logger log = LoggerFactory.getLogger(DeliveryQueue.class);

    private final Queue<DeliveryJob> pending = new ConcurrentLinkedQueue<>();
    private final List<DeliveryJob> failed = new ArrayList<>();

    public boolean enqueue(DeliveryJob job) {
        if (job == null) {
            log.warn("Cannot enqueue null job");
            return false;
        }
        pending.offer(job);
        log.info("Enqueued delivery job {}", job.id());
        return true;
    }

    public DeliveryJob dequeue() {
        // Returns null when the queue is empty.
        DeliveryJob job = pending.poll();
        if (job != null) {
            log.info("Dequeued delivery job {}", job.id());
        }
        return job;
    }

    public DeliveryJob peek() {
        return pending.peek();
    }

    public int size() {
        return pending.size();
    }

    public boolean isEmpty() {
        return pending.isEmpty();
    }

    public List<DeliveryJob> getPendingJobs() {
        // An immutable snapshot. Jobs added or taken while it is copied may or may not appear in
        // it.
        return List.copyOf(new ArrayList<>(pending));
    }

    public List<DeliveryJob> getFailedJobs() {
        synchronized (failed) {
            return List.copyOf(failed);
        }
    }

    public void retryFailed() {
        List<DeliveryJob> toRetry;
        synchronized (failed) {
            // Copying and clearing under one lock means a job marked failed during the requeue
            // below waits for the next retry instead of being lost.
            toRetry = new ArrayList<>(failed);
            failed.clear();
        }
        for (DeliveryJob job : toRetry) {
            // No retry limit is applied here. A job failed three times comes back with retryCount
            // three above its first value.
            DeliveryJob retried = new DeliveryJob(
                    job.id(),
                    job.notificationId(),
                    job.channel(),
                    job.recipient(),
                    job.content(),
                    job.retryCount() + 1,
                    "pending"
            );
            pending.offer(retried);
            log.info("Retrying failed delivery job {}", job.id());
        }
    }

    public void markFailed(DeliveryJob job) {
        if (job == null) return;
        synchronized (failed) {
            // There is no check for duplicates, so a job marked failed twice is requeued twice.
            failed.add(job);
        }
    }
}
