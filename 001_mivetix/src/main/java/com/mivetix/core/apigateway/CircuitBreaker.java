package com.mivetix.core.apigateway;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

/**
 * Implements the circuit breaker pattern for fault tolerance.
 * States: CLOSED (normal), OPEN (failing fast), HALF_OPEN (testing recovery).
 */
public class CircuitBreaker {

    private static final Logger log = LoggerFactory.getLogger(CircuitBreaker.class);

    public record BreakerMetrics(String state, long successCount, long failureCount, long lastFailureTime) {}

    private static final String STATE_CLOSED = "CLOSED";
    private static final String STATE_OPEN = "OPEN";
    private static final String STATE_HALF_OPEN = "HALF_OPEN";

    private static class BreakerState {
        volatile String state = STATE_CLOSED;
        final AtomicInteger successCount = new AtomicInteger();
        final AtomicInteger failureCount = new AtomicInteger();
        final AtomicLong lastFailureTime = new AtomicLong();
        int failureThreshold = 5;
        long resetTimeoutMs = 30_000;
    }

    private final Map<String, BreakerState> breakers = new ConcurrentHashMap<>();

    private BreakerState getOrCreate(String serviceName) {
        return breakers.computeIfAbsent(serviceName, k -> new BreakerState());
    }

    /**
     * Executes the given operation through the circuit breaker for the named service.
     * If the circuit is open, returns a 503 response without invoking the operation.
     * A success in the half-open state closes the circuit and resets the failure count;
     * a failure increments it. When failures reach the threshold, the circuit opens.
     */
    public GatewayResponse call(String serviceName, Supplier<GatewayResponse> operation) {
        if (serviceName == null || operation == null) {
            return new GatewayResponse(500, Map.of(), "Invalid arguments", 0);
        }

        BreakerState state = getOrCreate(serviceName);

        // Check if circuit is open
        if (STATE_OPEN.equals(state.state)) {
            long now = System.currentTimeMillis();
            if (now - state.lastFailureTime.get() > state.resetTimeoutMs) {
                // Try half-open
                state.state = STATE_HALF_OPEN;
                log.debug("Circuit breaker half-open for: {}", serviceName);
            } else {
                log.warn("Circuit breaker open for: {}", serviceName);
                return new GatewayResponse(503, Map.of(), "Service " + serviceName + " is circuit-broken", 0);
            }
        }

        try {
            GatewayResponse response = operation.get();
            state.successCount.incrementAndGet();

            if (STATE_HALF_OPEN.equals(state.state)) {
                // Successful test request, close the circuit
                state.state = STATE_CLOSED;
                state.failureCount.set(0);
                log.info("Circuit breaker closed for: {}", serviceName);
            }

            return response;
        } catch (Exception e) {
            state.failureCount.incrementAndGet();
            state.lastFailureTime.set(System.currentTimeMillis());

            if (state.failureCount.get() >= state.failureThreshold) {
                state.state = STATE_OPEN;
                log.error("Circuit breaker opened for: {}", serviceName);
            }

            return new GatewayResponse(502, Map.of(), "Bad gateway: " + e.getMessage(), 0);
        }
    }

    /**
     * Returns the current state of the circuit breaker for the named service.
     */
    public String getState(String serviceName) {
        if (serviceName == null) {
            return STATE_CLOSED;
        }
        BreakerState state = breakers.get(serviceName);
        return state != null ? state.state : STATE_CLOSED;
    }

    /**
     * Resets the circuit breaker state for the named service.
     */
    public void resetBreaker(String serviceName) {
        if (serviceName == null) {
            return;
        }
        BreakerState state = breakers.get(serviceName);
        if (state != null) {
            state.state = STATE_CLOSED;
            state.successCount.set(0);
            state.failureCount.set(0);
            state.lastFailureTime.set(0);
            log.info("Circuit breaker reset for: {}", serviceName);
        }
    }

    /**
     * Returns metrics for the named service's circuit breaker.
     */
    public BreakerMetrics getMetrics(String serviceName) {
        if (serviceName == null) {
            return new BreakerMetrics(STATE_CLOSED, 0, 0, 0);
        }

        BreakerState state = breakers.get(serviceName);
        if (state == null) {
            return new BreakerMetrics(STATE_CLOSED, 0, 0, 0);
        }

        return new BreakerMetrics(
                state.state,
                state.successCount.get(),
                state.failureCount.get(),
                state.lastFailureTime.get()
        );
    }
}
