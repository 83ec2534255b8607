package com.mivetix.core.apigateway;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One span per upstream call. The trace id travels to the upstream service in a request header.
 */
public class DistributedTracer {

    public static final String TRACE_HEADER = "X-Trace-Id";

    /** statusCode is 0 and durationMs -1 while the span is open. */
    public record Span(String traceId, String serviceName, String operation, long startedAtMs, long durationMs,
                       int statusCode) {}

    private final Map<String, Span> spans = new ConcurrentHashMap<>();

    public String startTrace(String serviceName, String operation) {
        String traceId = UUID.randomUUID().toString().replace("-", "");
        spans.put(traceId, new Span(traceId, serviceName, operation, System.currentTimeMillis(), -1, 0));
        return traceId;
    }

    public void endTrace(String traceId, int statusCode) {
        spans.computeIfPresent(traceId, (id, s) -> new Span(id, s.serviceName(), s.operation(), s.startedAtMs(),
                System.currentTimeMillis() - s.startedAtMs(), statusCode));
    }

    public Span getTrace(String traceId) {
        return spans.get(traceId);
    }

    public List<Span> getTraces() {
        return List.copyOf(spans.values());
    }
}
