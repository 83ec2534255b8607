/*
 * Tests the public API manager's request pipeline: endpoint registration, token scope checks,
 * per-key rate limiting, deprecation, the OpenAPI spec and request metrics. The first test runs
 * through a bootstrapped core, and every handleRequest call there counts toward the metrics. The
 * other two tests build the manager and the version manager directly.
 */
package com.mivetix.core.publicapi;

import com.google.gson.JsonParser;
import com.mivetix.bootstrap.MiveTix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class PublicAPIManagerTest {

    @TempDir
    Path configDir;

    @Test
    void clientCallsAnEndpointWithAnIssuedToken() {
        System.setProperty("hero.client.config.dir", configDir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            PublicAPIManager api = core.services().require(PublicAPIManager.class);
            api.registerEndpoint("POST", "/v1/mods", new ApiEndpoint("Upload a mod", List.of("mods.write")));
            // Tokens are issued for a scope set. The write token carries the POST endpoint's
            // required scope; the read token does not.
            String token = api.getAuthHandler().issueToken(Set.of("mods.write"));
            String readOnly = api.getAuthHandler().issueToken(Set.of("mods.read"));

            // The method is passed in lower case, so method matching ignores case; the next call
            // shows the request body echoed back.
            assertEquals(200, api.handleRequest("post", "/v1/mods", Map.of("token", token), "{\"id\":7}").statusCode());
            assertEquals("{\"id\":7}", api.handleRequest("POST", "/v1/mods", Map.of("token", token), "{\"id\":7}").body());
            // A wrong scope and a missing token both give 401, and an unknown path with null
            // params gives 404.
            assertEquals(401, api.handleRequest("POST", "/v1/mods", Map.of("token", readOnly), null).statusCode());
            assertEquals(401, api.handleRequest("POST", "/v1/mods", Map.of(), null).statusCode());
            assertEquals(404, api.handleRequest("GET", "/v1/none", null, null).statusCode());
            // A token holding only one of this endpoint's two listed scopes is refused with 401.
            api.registerEndpoint("GET", "/v1/mods", new ApiEndpoint("List mods", List.of("mods.read", "admin")));
            assertEquals(401, api.handleRequest("GET", "/v1/mods", Map.of("token", readOnly), null).statusCode());

            // Deprecating by path marks both the GET and the POST endpoint, so the deprecated
            // count is 2.
            api.deprecateEndpoint("/v1/mods", "Use /v2/mods");
            assertEquals(2, api.getEndpointStatus().deprecated());
            // In the spec, the method keys under a path are lower-case.
            assertEquals(Set.of("get", "post"), JsonParser.parseString(api.getOpenAPISpec()).getAsJsonObject()
                    .getAsJsonObject("paths").getAsJsonObject("/v1/mods").keySet());
            ApiMetrics metrics = api.getEndpointMetrics();
            // Six handleRequest calls were made. The three 401 responses count as auth failures
            // and the 404 does not.
            assertEquals(6, metrics.totalRequests());
            assertEquals(3, metrics.authFailures());
        } finally {
            core.shutdown();
        }
    }

    @Test
    void aKeyIsRefusedPastItsLimitUntilTheWindowResets() {
        PublicAPIManager api = new PublicAPIManager();
        api.registerEndpoint("GET", "/v1/status", new ApiEndpoint("Status", List.of()));
        Map<String, String> params = Map.of("apiKey", "k1");
        // Exactly MAX_REQUESTS calls with key k1 succeed, and the next one is refused.
        for (int i = 0; i < RateLimitHandler.MAX_REQUESTS; i++) {
            assertEquals(200, api.handleRequest("GET", "/v1/status", params, null).statusCode());
        }
        ApiResponse refused = api.handleRequest("GET", "/v1/status", params, null);
        assertEquals(429, refused.statusCode());
        // Retry-After holds whole seconds and must lie above 0 and at most the window length in
        // seconds.
        long retryAfter = Long.parseLong(refused.headers().get("Retry-After"));
        assertTrue(retryAfter > 0 && retryAfter <= RateLimitHandler.WINDOW_MS / 1000);
        // Limits are per key, so k2 is still served, and only the single refused call counts as a
        // rate limit hit.
        assertEquals(200, api.handleRequest("GET", "/v1/status", Map.of("apiKey", "k2"), null).statusCode());
        assertEquals(1, api.getEndpointMetrics().rateLimitHits());
    }

    @Test
    void versionIsTheFirstPathSegment() {
        ApiVersionManager versions = new ApiVersionManager();
        versions.deprecateVersion("v1");
        // The version is taken from the first path segment. /v1/mods resolves to the deprecated
        // v1, /v2/mods to a version that is not deprecated, and /mods, whose first segment is not
        // a version, resolves to null.
        assertTrue(versions.resolveVersion("/v1/mods").deprecated());
        assertFalse(versions.resolveVersion("/v2/mods").deprecated());
        assertNull(versions.resolveVersion("/mods"));
    }
}
