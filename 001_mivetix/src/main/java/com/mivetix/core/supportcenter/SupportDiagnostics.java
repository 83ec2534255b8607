package com.mivetix.core.supportcenter;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Activity counters of the support center, kept in atomics so concurrent callers lose no
 * increments.
 */
public class SupportDiagnostics {
    private final AtomicLong ticketsCreated = new AtomicLong();
    private final AtomicLong ticketsResolved = new AtomicLong();
    private final AtomicLong articleViews = new AtomicLong();

    public void recordTicketCreated() { ticketsCreated.incrementAndGet(); }
    public void recordTicketResolved() { ticketsResolved.incrementAndGet(); }
    public void recordArticleViewed() { articleViews.incrementAndGet(); }
}
