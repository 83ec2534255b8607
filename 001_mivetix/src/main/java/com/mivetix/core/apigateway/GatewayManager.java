/*
 * Runs each gateway request through a fixed chain of subsystems and forwards it over HTTP to an
 * upstream service. handleRequest checks the optional Authorization token, the per-path rate
 * limit, the route and the response cache, and can return early with 400, 401, 429, 404 or a
 * cached response. Only a request that passes those checks opens a trace and calls forward inside
 * the circuit breaker. forward looks the target up in service discovery and sends the request on
 * the shared HTTP client. The subsystems are shared state: accessors expose them, and getMetrics
 * reads diagnostics, router, discovery and cache together.
 */
package com.mivetix.core.apigateway;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Central orchestration point for the API Gateway layer.
 * Composes all gateway subsystems and provides unified request handling,
 * lifecycle management, and metrics collection.
 */
public class GatewayManager {

    private static final Logger log = LoggerFactory.getLogger(GatewayManager.class);
    /**
     * One client is shared by every instance. Its 5 second limit covers only connecting; forward
     * sets a separate 10 second limit on each whole request.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .build();

    private final Authenticator authenticator;
    private final Router router;
    private final RateLimiter rateLimiter;
    private final RequestLogger requestLogger;
    private final DistributedTracer distributedTracer;
    private final ServiceDiscovery serviceDiscovery;
    private final ResponseCacher responseCacher;
    private final CircuitBreaker circuitBreaker;
    private final GatewayDiagnostics diagnostics;
    /**
     * Set only by start and shutdown and read by isHealthy; handleRequest does not read it, so
     * requests are served whether or not start was called.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);

    /**
     * Constructs a GatewayManager with all default subsystem instances.
     */
    public GatewayManager() {
        this.authenticator = new Authenticator();
        this.router = new Router();
        this.rateLimiter = new RateLimiter();
        this.requestLogger = new RequestLogger();
        this.distributedTracer = new DistributedTracer();
        this.serviceDiscovery = new ServiceDiscovery();
        this.responseCacher = new ResponseCacher();
        this.circuitBreaker = new CircuitBreaker();
        this.diagnostics = new GatewayDiagnostics();
    }

    /**
     * Constructs a GatewayManager with custom subsystem instances.
     */
    public GatewayManager(Authenticator authenticator, Router router, RateLimiter rateLimiter,
                          RequestLogger requestLogger, DistributedTracer distributedTracer,
                          ServiceDiscovery serviceDiscovery, ResponseCacher responseCacher,
                          CircuitBreaker circuitBreaker, GatewayDiagnostics diagnostics) {
        // Arguments are stored without null checks, so a null subsystem only fails when a request
        // or getMetrics first uses it.
        this.authenticator = authenticator;
        this.router = router;
        this.rateLimiter = rateLimiter;
        this.requestLogger = requestLogger;
        this.distributedTracer = distributedTracer;
        this.serviceDiscovery = serviceDiscovery;
        this.responseCacher = responseCacher;
        this.circuitBreaker = circuitBreaker;
        this.diagnostics = diagnostics;
    }

    public Authenticator authenticator() {
        return authenticator;
    }

    public Router router() {
        return router;
    }

    public RateLimiter rateLimiter() {
        return rateLimiter;
    }

    public RequestLogger requestLogger() {
        return requestLogger;
    }

    public DistributedTracer distributedTracer() {
        return distributedTracer;
    }

    public ServiceDiscovery serviceDiscovery() {
        return serviceDiscovery;
    }

    public ResponseCacher responseCacher() {
        return responseCacher;
    }

    public CircuitBreaker circuitBreaker() {
        return circuitBreaker;
    }

    public GatewayDiagnostics diagnostics() {
        return diagnostics;
    }

    /**
     * Handles an incoming request through the gateway pipeline:
     * 1. Authentication (if Authorization header present)
     * 2. Rate limiting check
     * 3. Route resolution
     * 4. Response caching lookup
     * 5. Circuit breaker protection
     * 6. Response caching store
     * 7. Logging and diagnostics
     */
    public GatewayResponse handleRequest(String method, String path,
                                          Map<String, String> headers, String body) {
        // Taken before validation so that the reported duration covers every later step, including
        // the cache lookup and the upstream call.
        long start = System.nanoTime();

        if (method == null || path == null) {
            diagnostics.recordError("GatewayManager", "Null method or path");
            return new GatewayResponse(400, Map.of("Content-Type", "application/json"),
                    "{\"error\":\"Method and path are required\"}", 0);
        }

        // Step 1: Authentication
        String token = headers != null ? headers.get("Authorization") : null;
        // A request with no Authorization header, or with null headers, skips authentication and
        // goes straight on to rate limiting.
        if (token != null) {
            Authenticator.AuthResult authResult = authenticator.authenticate(token);
            if (!authResult.authenticated()) {
                diagnostics.recordAuthFailure();
                requestLogger.logRequest(method, path, 401, 0);
                return new GatewayResponse(401, Map.of("Content-Type", "application/json"),
                        "{\"error\":\"Unauthorized\"}", 0);
            }
        }

        // Step 2: Rate limiting
        RateLimiter.RateLimitStatus limit = rateLimiter.checkLimit(path);
        // Only the path is passed to the limiter, not the method or the token, so GET and POST on
        // the same path are checked under the same key.
        if (!limit.allowed()) {
            diagnostics.recordRateLimitHit();
            requestLogger.logRequest(method, path, 429, 0);
            return new GatewayResponse(429, Map.of("Content-Type", "application/json"),
                    "{\"error\":\"Rate limit exceeded\"}", 0);
        }

        // Step 3: Route resolution
        Router.RouteTarget route = router.resolveRoute(method, path);
        // Routes match on the upper-cased method and the exact path, so a path with a query string
        // or a trailing slash falls through to 404 here.
        if (route == null) {
            requestLogger.logRequest(method, path, 404, 0);
            return new GatewayResponse(404, Map.of("Content-Type", "application/json"),
                    "{\"error\":\"Not found\"}", 0);
        }

        // Step 4: Check cache
        String cacheKey = method + ":" + path;
        // The key keeps the method as given, so "get:/health" and "GET:/health" are separate
        // entries; headers and body are not part of the key.
        GatewayResponse cached = responseCacher.getCachedResponse(cacheKey);
        // The stored response is returned unchanged, so its duration field keeps the value it was
        // cached with rather than this request's time.
        if (cached != null) {
            long duration = (System.nanoTime() - start) / 1_000_000;
            diagnostics.recordRequest(method, 200, duration);
            requestLogger.logRequest(method, path, 200, duration);
            return cached;
        }

        // Step 5: Circuit breaker protection around the traced upstream call
        String traceId = distributedTracer.startTrace(route.targetService(), method + " " + path);
        // If the breaker is open, forward is not run and a 503 comes back; if forward throws, the
        // breaker counts a failure and returns 502. An upstream status such as 500 is returned
        // normally and counts as a success to the breaker.
        GatewayResponse response = circuitBreaker.call(
                route.targetService(),
                () -> forward(route.targetService(), method, path, body, traceId)
        );
        // The trace is ended even when the breaker short-circuits, so a 503 from an open circuit
        // is still recorded against the trace.
        distributedTracer.endTrace(traceId, response.statusCode());

        // Any status of 500 or more counts here, whether it came from the upstream itself, a 502
        // for a failed call or a 503 from an open circuit.
        if (response.statusCode() >= 500) {
            diagnostics.recordCircuitBreak(route.targetService());
        }

        // Step 6: Cache the response
        if ("GET".equalsIgnoreCase(method)) {
            // Every GET response is stored regardless of status, 5xx results included, with a
            // lifetime of 5_000 as the cacher interprets it.
            responseCacher.cacheResponse(cacheKey, response, 5_000);
        }

        // Integer division truncates to whole milliseconds; for example 2_499_999 ns becomes 2 ms.
        long duration = (System.nanoTime() - start) / 1_000_000;
        // A new response is built because the one from forward, or from the breaker's own error
        // paths, carries a duration of 0.
        GatewayResponse result = new GatewayResponse(response.statusCode(),
                response.headers(), response.body(), duration);

        diagnostics.recordRequest(method, response.statusCode(), duration);
        requestLogger.logRequest(method, path, response.statusCode(), duration);

        return result;
    }

    /**
     * Sends the request to the URL that service discovery holds for the service. A missing service
     * or a transport failure throws, which the circuit breaker counts as a failure.
     */
    private GatewayResponse forward(String serviceName, String method, String path, String body, String traceId) {
        // A missing service throws instead of returning a response, so the breaker counts it as a
        // failure and the caller sees 502.
        ServiceDiscovery.ServiceEndpoint endpoint = serviceDiscovery.discoverService(serviceName);
        if (endpoint == null) {
            throw new IllegalStateException("Service not registered: " + serviceName);
        }
        // The request path is appended to the registered base URL as plain text, so the base must
        // not end with a slash if paths start with one; the trace id travels in the tracer's
        // header.
        HttpRequest request = HttpRequest.newBuilder(URI.create(endpoint.url() + path))
                .timeout(Duration.ofSeconds(10))
                .header(DistributedTracer.TRACE_HEADER, traceId)
                .method(method.toUpperCase(), body == null ? HttpRequest.BodyPublishers.noBody()
                        : HttpRequest.BodyPublishers.ofString(body))
                .build();
        try {
            HttpResponse<String> upstream = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
            // Only the first Content-Type value is copied back; all other upstream headers are
            // dropped.
            Map<String, String> headers = upstream.headers().firstValue("Content-Type")
                    .map(type -> Map.of("Content-Type", type)).orElse(Map.of());
            return new GatewayResponse(upstream.statusCode(), headers, upstream.body(), 0);
        } catch (IOException e) {
            // Wrapped unchecked because a Supplier cannot throw IOException; the breaker catches
            // it as an Exception and returns 502.
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            // Restores the interrupt status that catching the exception cleared, before turning
            // the interruption into a failure for the breaker.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted calling " + serviceName, e);
        }
    }

    /**
     * Starts the gateway. Marks it as running and logs the event.
     */
    public void start() {
        running.set(true);
        log.info("Gateway started");
    }

    /**
     * Shuts down the gateway. Marks it as not running and logs the event.
     */
    public void shutdown() {
        running.set(false);
        log.info("Gateway shut down");
    }

    /**
     * Returns true if the gateway is currently running.
     */
    public boolean isHealthy() {
        return running.get();
    }

    /**
     * Returns aggregated metrics across all gateway subsystems.
     */
    public GatewayMetrics getMetrics() {
        long totalReqs = diagnostics.totalRequests();
        double avgLatency = diagnostics.averageResponseTimeMs();
        int activeRoutes = router.routeCount();

        // Counts services whose healthy flag is set; registerService always sets it to true when
        // it creates an endpoint.
        int healthyServices = 0;
        for (ServiceDiscovery.ServiceEndpoint service : serviceDiscovery.getAllServices()) {
            if (service.healthy()) {
                healthyServices++;
            }
        }

        // Scales the cacher's rate by 100 and truncates, so a rate of 0.876 becomes 87.
        int cacheHitRate = (int) (responseCacher.hitRate() * 100);

        return new GatewayMetrics(totalReqs, avgLatency, activeRoutes, healthyServices, cacheHitRate);
    }
}
