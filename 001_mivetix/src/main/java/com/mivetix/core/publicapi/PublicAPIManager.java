/*
 * Passes each request through its own registry, version manager, auth handler and rate limiter,
 * and records every outcome in its diagnostics. handleRequest checks in this order: route (404),
 * scopes (401), rate limit (429), then success (200). Any exception gives 500. The same registry
 * feeds the OpenAPI text, the status summary and the metrics, and the getters hand out these live
 * instances.
 */
package com.mivetix.core.publicapi;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.Map;

public class PublicAPIManager {
    private static final Logger log = LoggerFactory.getLogger(PublicAPIManager.class);
    private final EndpointRegistry registry = new EndpointRegistry();
    private final ApiVersionManager versionManager = new ApiVersionManager();
    private final AuthHandler authHandler = new AuthHandler();
    private final RateLimitHandler rateLimitHandler = new RateLimitHandler();
    private final PublicAPIDiagnostics diagnostics = new PublicAPIDiagnostics();

    public void registerEndpoint(String method, String path, ApiEndpoint endpoint) {
        registry.register(method, path, endpoint);
        log.info("Registered endpoint: " + method + " " + path);
    }

    public ApiResponse handleRequest(String method, String path, Map<String, String> params, String body) {
        long start = System.currentTimeMillis();
        try {
            // A null result means no endpoint matches this method and path, so the request stops
            // before any auth or rate-limit work.
            ResolvedEndpoint resolved = registry.resolve(method, path);
            if (resolved == null) {
                long dur = System.currentTimeMillis() - start;
                diagnostics.recordRequest(method, 404, dur);
                return new ApiResponse(404, Map.of("Content-Type", "application/json"), "{\"error\":\"Not found\"}", dur);
            }

            // The version check only logs deprecated versions; it never rejects a request.
            VersionInfo versionInfo = versionManager.resolveVersion(path);
            if (versionInfo != null && versionInfo.deprecated()) {
                log.warn("Deprecated version accessed: " + versionInfo.version());
            }

            String token = params != null ? params.get("token") : null;
            List<String> scopes = resolved.endpoint().requiredScopes();
            if (scopes != null && !scopes.isEmpty()) {
                // A missing token fails without calling the auth handler. Otherwise every scope
                // must authenticate, and allMatch stops at the first that fails. With null params,
                // any endpoint with scopes gets a 401.
                boolean authenticated = token != null
                        && scopes.stream().allMatch(scope -> authHandler.authenticate(token, scope).authenticated());
                if (!authenticated) {
                    diagnostics.recordAuthFailure();
                    long dur = System.currentTimeMillis() - start;
                    diagnostics.recordRequest(method, 401, dur);
                    return new ApiResponse(401, Map.of("Content-Type", "application/json"), "{\"error\":\"Unauthorized\"}", dur);
                }
            }

            String apiKey = params != null ? params.get("apiKey") : null;
            // Requests without an apiKey skip rate limiting, and requests already refused with 401
            // never get here.
            if (apiKey != null) {
                RateLimitStatus limitStatus = rateLimitHandler.checkLimit(apiKey, path);
                if (!limitStatus.allowed()) {
                    diagnostics.recordRateLimitHit();
                    long dur = System.currentTimeMillis() - start;
                    diagnostics.recordRequest(method, 429, dur);
                    // Retry-After is the time left, rounded up to whole seconds: 1500 ms gives 2,
                    // and exactly 1000 ms gives 1.
                    return new ApiResponse(429, Map.of("Content-Type", "application/json", "Retry-After", String.valueOf(Math.ceilDiv(limitStatus.resetAtMs() - System.currentTimeMillis(), 1000))), "{\"error\":\"Rate limit exceeded\"}", dur);
                }
            }

            // A null or empty body is replaced by a default status object. Otherwise the request
            // body is sent back as is.
            if (body == null || body.isEmpty()) {
                body = "{\"status\":\"ok\"}";
            }
            long dur = System.currentTimeMillis() - start;
            diagnostics.recordRequest(method, 200, dur);
            return new ApiResponse(200, Map.of("Content-Type", "application/json"), body, dur);
        } catch (Exception e) {
            diagnostics.recordError("PublicAPIManager", e.getMessage());
            long dur = System.currentTimeMillis() - start;
            diagnostics.recordRequest(method, 500, dur);
            return new ApiResponse(500, Map.of("Content-Type", "application/json"), "{\"error\":\"Internal server error\"}", dur);
        }
    }

    public String getOpenAPISpec() {
        StringBuilder sb = new StringBuilder();
        sb.append("{\n  \"openapi\": \"3.0.0\",\n  \"info\": {\n    \"title\": \"Hero Client Public API\",\n    \"version\": \"1.0.0\"\n  },\n  \"paths\": {\n");
        List<ResolvedEndpoint> endpoints = registry.getAllEndpoints();
        // Commas depend on position. A method object ends with "}," unless it is last for its
        // path, where it closes both the method and the path object. A comma follows that path
        // block unless it is the final endpoint. For GET /a, POST /a and GET /b this gives /a with
        // get and post, a comma, then /b. With no endpoints, paths is empty.
        for (int i = 0; i < endpoints.size(); i++) {
            ResolvedEndpoint re = endpoints.get(i);
            // Endpoints are sorted by path, so each path's methods are next to each other.
            boolean firstOfPath = i == 0 || !endpoints.get(i - 1).path().equals(re.path());
            boolean lastOfPath = i == endpoints.size() - 1 || !endpoints.get(i + 1).path().equals(re.path());
            if (firstOfPath) sb.append("    \"").append(re.path()).append("\": {\n");
            sb.append("      \"").append(re.method().toLowerCase()).append("\": {\n");
            sb.append("        \"description\": \"").append(re.endpoint().description()).append("\",\n");
            sb.append("        \"deprecated\": ").append(re.deprecated()).append("\n");
            sb.append(lastOfPath ? "      }\n    }" : "      },\n");
            if (lastOfPath && i < endpoints.size() - 1) sb.append(",");
            if (lastOfPath) sb.append("\n");
        }
        sb.append("  }\n}");
        return sb.toString();
    }

    public EndpointStatus getEndpointStatus() {
        List<ResolvedEndpoint> all = registry.getAllEndpoints();
        int total = all.size();
        int deprecated = (int) all.stream().filter(ResolvedEndpoint::deprecated).count();
        // Every endpoint that is not deprecated counts as healthy, so 5 endpoints with 2
        // deprecated give 3. The last field is always 0.
        int healthy = total - deprecated;
        return new EndpointStatus(total, deprecated, healthy, 0);
    }

    public void deprecateEndpoint(String path, String migrationGuide) {
        registry.deprecate(path, migrationGuide);
        log.info("Deprecated endpoint: " + path);
    }

    public ApiMetrics getEndpointMetrics() {
        // Auth failures and rate-limit hits are narrowed from long to int.
        return new ApiMetrics(diagnostics.totalRequests(), diagnostics.averageLatencyMs(), registry.endpointCount(), (int) diagnostics.authFailures(), (int) diagnostics.rateLimitHits());
    }

    public EndpointRegistry getRegistry() { return registry; }
    public ApiVersionManager getVersionManager() { return versionManager; }
    public AuthHandler getAuthHandler() { return authHandler; }
    public RateLimitHandler getRateLimitHandler() { return rateLimitHandler; }
    public PublicAPIDiagnostics getDiagnostics() { return diagnostics; }
}
