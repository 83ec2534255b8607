package com.mivetix.core.sharedcore;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * NetworkingLayer - Client networking abstraction for the MiveTix platform.
 *
 * <p>Stub HTTP client that logs requests and returns fixed responses, with
 * timeout and retry settings, base URL resolution, and default header management.</p>
 */
public class NetworkingLayer {

    /**
     * The headers here are the merged request headers, not anything returned by a server.
     */
    public record HttpResponse(
            int statusCode,
            String body,
            Map<String, String> headers
    ) {}

    private static final Logger log = LoggerFactory.getLogger(NetworkingLayer.class);

    private volatile String baseUrl = "";
    /**
     * Volatile so setter writes are seen by other threads. maxRetries and backoffMs are written
     * separately, so a reader can briefly see a new count with an old backoff.
     */
    private volatile int timeoutMs = 30000;
    private volatile int maxRetries = 0;
    private volatile long backoffMs = 1000;
    private final Map<String, String> defaultHeaders = new ConcurrentHashMap<>();

    /**
     * Creates a new NetworkingLayer instance with default configuration.
     */
    public NetworkingLayer() {
    }

    /**
     * Logs an HTTP GET request without sending it.
     *
     * @param url     the request URL (relative to base URL if configured)
     * @param headers additional request headers
     * @return a stub HTTP response
     */
    public HttpResponse get(String url, Map<String, String> headers) {
        String resolvedUrl = resolveUrl(url);
        log.info("GET {}", resolvedUrl);
        // Fixed replies: 200 for GET and PUT, 201 for POST, 204 with an empty body for DELETE. The
        // body is always "{}" otherwise.
        return new HttpResponse(200, "{}", mergeHeaders(headers));
    }

    /**
     * Logs an HTTP POST request without sending it.
     *
     * @param url     the request URL (relative to base URL if configured)
     * @param body    the request body
     * @param headers additional request headers
     * @return a stub HTTP response
     */
    public HttpResponse post(String url, String body, Map<String, String> headers) {
        String resolvedUrl = resolveUrl(url);
        // The full request body goes to the log.
        log.info("POST {} body={}", resolvedUrl, body);
        return new HttpResponse(201, "{}", mergeHeaders(headers));
    }

    /**
     * Logs an HTTP PUT request without sending it.
     *
     * @param url     the request URL (relative to base URL if configured)
     * @param body    the request body
     * @param headers additional request headers
     * @return a stub HTTP response
     */
    public HttpResponse put(String url, String body, Map<String, String> headers) {
        String resolvedUrl = resolveUrl(url);
        log.info("PUT {} body={}", resolvedUrl, body);
        return new HttpResponse(200, "{}", mergeHeaders(headers));
    }

    /**
     * Logs an HTTP DELETE request without sending it.
     *
     * @param url     the request URL (relative to base URL if configured)
     * @param headers additional request headers
     * @return a stub HTTP response
     */
    public HttpResponse delete(String url, Map<String, String> headers) {
        String resolvedUrl = resolveUrl(url);
        log.info("DELETE {}", resolvedUrl);
        return new HttpResponse(204, "", mergeHeaders(headers));
    }

    /**
     * Sets the base URL for resolving relative request URLs.
     *
     * @param url the base URL
     */
    public void setBaseUrl(String url) {
        this.baseUrl = url;
        log.info("Base URL set to: {}", url);
    }

    /**
     * Sets the request timeout in milliseconds.
     *
     * @param ms timeout in milliseconds
     */
    public void setTimeout(int ms) {
        this.timeoutMs = ms;
        log.info("Timeout set to: {}ms", ms);
    }

    /**
     * Sets the retry policy values.
     *
     * @param maxRetries maximum number of retries
     * @param backoffMs  backoff delay between retries in milliseconds
     */
    public void setRetryPolicy(int maxRetries, long backoffMs) {
        this.maxRetries = maxRetries;
        this.backoffMs = backoffMs;
        log.info("Retry policy set: maxRetries={}, backoffMs={}", maxRetries, backoffMs);
    }

    private String resolveUrl(String url) {
        // Any url starting with "http", including "https", is taken as absolute and the base URL
        // is ignored.
        if (url != null && url.startsWith("http")) {
            return url;
        }
        // Plain concatenation with no separator: base "/v1" plus "items" gives "/v1items", so one
        // side must supply the slash. A null url resolves to the base URL alone.
        return baseUrl + (url != null ? url : "");
    }

    private Map<String, String> mergeHeaders(Map<String, String> headers) {
        // Per-call headers override defaults with the same key. The new map leaves both sources
        // unchanged.
        Map<String, String> merged = new HashMap<>(defaultHeaders);
        if (headers != null) {
            merged.putAll(headers);
        }
        return merged;
    }
}
