package com.mivetix.modules.accessibility.reader;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Screen reader / text-to-speech system for accessibility.
 *
 * <p>Queues text and processes it on a background thread
 * with configurable rate and volume.
 *
 * <p>Stand-in for the speech engine, which can't be had here: each text is printed and the reader
 * waits as long as speaking it at the set rate would take.
 */
public class ScreenReader {

    private static final int WORDS_PER_MINUTE_DEFAULT = 180;
    private static final float RATE_DEFAULT = 1.0f;
    private static final float VOLUME_DEFAULT = 1.0f;
    private static final int CHARS_PER_SECOND_AT_RATE_1 = 15; // ~180 WPM = 15 chars/sec

    private final Queue<String> speechQueue = new ConcurrentLinkedQueue<>();
    /**
     * One daemon worker consumes the queue in order and does not keep the JVM alive.
     */
    private final ExecutorService speechThread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "hero-screen-reader");
        t.setDaemon(true);
        return t;
    });

    private final AtomicBoolean enabled = new AtomicBoolean(false);
    private final AtomicBoolean speaking = new AtomicBoolean(false);
    private final AtomicReference<Float> rate = new AtomicReference<>(RATE_DEFAULT);
    private final AtomicReference<Float> volume = new AtomicReference<>(VOLUME_DEFAULT);
    /**
     * Kept separately because ConcurrentLinkedQueue.size() walks the whole queue.
     */
    private final AtomicInteger queueSize = new AtomicInteger(0);

    private volatile boolean running = true;

    public ScreenReader() {
        // Each instance starts its own worker immediately, which runs until shutdown().
        speechThread.submit(this::processQueue);
    }

    // ========== Speech API ==========

    /**
     * Queues text to be spoken.
     *
     * @param text text to speak
     */
    public void speak(String text) {
        // Text is queued even while disabled; the worker then dequeues and discards it.
        if (text == null || text.isBlank()) return;

        queueSize.incrementAndGet();
        speechQueue.offer(text);
    }

    /**
     * Clears the queue and resets the speaking flag.
     */
    public void stop() {
        // Does not cut short an item already being waited on; that wait ends only by its duration
        // or by shutdown.
        clearQueue();
        speaking.set(false);
    }

    /**
     * Sets the speech rate (0.1 to 5.0).
     *
     * @param rate speed multiplier
     */
    public void setRate(float rate) {
        this.rate.set(Math.max(0.1f, Math.min(5.0f, rate)));
    }

    /**
     * Sets the volume level (0.0 to 1.0).
     *
     * @param volume volume level
     */
    public void setVolume(float volume) {
        this.volume.set(Math.max(0.0f, Math.min(1.0f, volume)));
    }

    // ========== State API ==========

    public boolean isEnabled() {
        return enabled.get();
    }

    public void setEnabled(boolean enabled) {
        this.enabled.set(enabled);
        // Disabling also discards everything still queued.
        if (!enabled) {
            stop();
        }
    }

    public boolean isSpeaking() {
        return speaking.get();
    }

    public int getQueueSize() {
        return queueSize.get();
    }

    public float getRate() {
        return rate.get();
    }

    public float getVolume() {
        return volume.get();
    }

    // ========== Lifecycle ==========

    public void shutdown() {
        // running is cleared first so the worker loop and any current wait end within about 100
        // ms; shutdownNow interrupts the worker if 5 seconds pass.
        running = false;
        stop();
        speechThread.shutdown();
        try {
            if (!speechThread.awaitTermination(5, TimeUnit.SECONDS)) {
                speechThread.shutdownNow();
            }
        } catch (InterruptedException e) {
            speechThread.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    // ========== Internal Processing ==========

    private void processQueue() {
        while (running) {
            try {
                String text = speechQueue.poll();
                // An empty queue clears the speaking flag and polls again after 50 ms.
                if (text == null) {
                    speaking.set(false);
                    Thread.sleep(50); // Poll interval
                    continue;
                }

                queueSize.decrementAndGet();
                speaking.set(true);

                // While disabled the item is consumed without output or delay.
                if (enabled.get()) {
                    // Simulate speech duration based on rate
                    float currentRate = rate.get();
                    float currentVolume = volume.get();

                    // Calculate speech duration in milliseconds
                    double charsPerSec = CHARS_PER_SECOND_AT_RATE_1 * currentRate;
                    // At rate 1.0 a 30-char text gives 30 / 15 * 1000 = 2000 ms. The 20 ms per
                    // char floor below wins above about rate 3.33: at 5.0 the formula gives 400 ms
                    // but the floor gives 600 ms.
                    long durationMs = (long) ((text.length() / charsPerSec) * 1000);

                    // Minimum duration for short text
                    durationMs = Math.max(durationMs, text.length() * 20L);

                    // Log the spoken text
                    System.out.printf("[SCREEN_READER] (vol=%.1f rate=%.1fx) %s%n",
                        currentVolume, currentRate, text);

                    // At volume 0 the text is still logged but no wait happens, so the next item
                    // follows at once.
                    if (currentVolume > 0.0f) {
                        // Only actually "speak" if volume > 0
                        simulateSpeechDuration(durationMs);
                    }
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag and exits the loop; shutdownNow leads here.
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                // Any other failure is logged and the loop moves on to the next item.
                System.err.println("[SCREEN_READER] Error: " + e.getMessage());
            }
        }
        speaking.set(false);
    }

    /**
     * Waits for the estimated duration of speech.
     */
    private void simulateSpeechDuration(long durationMs) throws InterruptedException {
        long startTime = System.currentTimeMillis();
        while (running && (System.currentTimeMillis() - startTime) < durationMs) {
            // Sleeps in steps of at most 100 ms so a shutdown is noticed promptly.
            Thread.sleep(Math.min(100, durationMs));
        }
    }

    /**
     * Clears the speech queue without resetting the speaking flag.
     */
    public void clearQueue() {
        // Unlike stop(), leaves the speaking flag as it is.
        while (speechQueue.poll() != null) {
            queueSize.decrementAndGet();
        }
    }

    /**
     * Gets pending speech items.
     */
    public String[] getPendingSpeech() {
        // Returns a snapshot; items queued or taken afterwards are not reflected.
        return speechQueue.toArray(new String[0]);
    }
}
